/*
 * Holds picture-compression settings: a table from size thresholds in KB to ratios, a scaling
 * percentage and a compression mode. getDefault fills the table in code. jsonToBean parses JSON
 * with Gson, converts the stored mode code into the enum, and falls back to the same default table
 * when the JSON has none. toJsonString writes the bean back out with Gson.
 */
package com.caltanix.sdk.utils.compressedpicture;

import com.google.gson.Gson;

import java.util.HashMap;

public class CompressedPictureBean {
    public enum CompressionMode {
        MassCompression, //质量压缩
        SizeCompression, //尺寸压缩
        MassCompressionFirst, //先质量压缩，之后压缩尺寸
        SizeCompressionFirst;  //先尺寸压缩，之后质量压缩
    }

    public HashMap<Integer, Integer> compressMemorySize; //内存过大，就尝试压缩（单位KB），map为内存大小和压缩比例
    public int compressSizeProportion; //压缩尺寸比例,单位%，例如50%即50
    /**
     * Gson fills this string from JSON; jsonToBean then converts it to compressionModeEnum.
     */
    private String compressionMode; //存储压缩方式，因为gson解析的转换局限，这里转成String，后续再确定Mode
    public CompressionMode compressionModeEnum; //具体的压缩方式

    public String path;
    public String destPath;

    /**
     * Changes this instance and returns it; compressSizeProportion and destPath are left as they
     * were.
     */
    public CompressedPictureBean getDefault(String path, CompressionMode mode) {
        this.path = path;
        this.compressionModeEnum = mode;

        // Keys are in KB, so 2 * 1024 = 2048 KB pairs with 50, and each further MB adds 50, up to
        // 7168 KB with 300.
        compressMemorySize = new HashMap<>();
        //大于2MB就尝试压缩
        //大于3MB就尝试压缩
        //大于4MB就尝试压缩
        //大于5MB就尝试压缩
        //大于6MB就尝试压缩
        //大于7MB就尝试压缩
        compressMemorySize.put(2 * 1024, 50);
        compressMemorySize.put(3 * 1024, 100);
        compressMemorySize.put(4 * 1024, 150);
        compressMemorySize.put(5 * 1024, 200);
        compressMemorySize.put(6 * 1024, 250);
        compressMemorySize.put(7 * 1024, 300);

        return this;
    }

    /**
     * Maps "0" to "3" onto the four modes in declaration order; any other code gives null, and a
     * null string throws NullPointerException from the switch.
     */
    public static CompressionMode StringtoMode(String s) {
        CompressionMode mode = null;
        switch (s) {
            case "0":
                mode = CompressionMode.MassCompression;
                break;
            case "1":
                mode = CompressionMode.SizeCompression;
                break;
            case "2":
                mode = CompressionMode.MassCompressionFirst;
                break;
            case "3":
                mode = CompressionMode.SizeCompressionFirst;
                break;
        }
        return mode;
    }

    public static CompressedPictureBean jsonToBean(String json) {
        CompressedPictureBean bean = null;
        try {
            /**
             * demo
             * {
             * 	"compressMemorySize":{
             * 			"2048":"50",
             * 			"3072":"100",
             * 			"4096":"150",
             * 			"5120":"200",
             * 			"6144":"250"
             *        },
             * 	"compressSizeProportion": "60",
             * 	"compressionMode": "3"
             * }
             */
            Gson gson = new Gson();
            // fromJson returns null for empty input, so the next line throws and the catch turns
            // that into a null result.
            bean = gson.fromJson(json, CompressedPictureBean.class);

            // A JSON without compressionMode leaves the string null, so StringtoMode throws and
            // the whole parse yields null.
            bean.compressionModeEnum = StringtoMode(bean.compressionMode);
            // Uses the same default table as getDefault when the JSON has an empty or absent
            // table.
            if(bean.compressMemorySize == null || bean.compressMemorySize.size() == 0){
                bean.compressMemorySize = new HashMap<>();
                bean.compressMemorySize.put(2 * 1024, 50);
                bean.compressMemorySize.put(3 * 1024, 100);
                bean.compressMemorySize.put(4 * 1024, 150);
                bean.compressMemorySize.put(5 * 1024, 200);
                bean.compressMemorySize.put(6 * 1024, 250);
                bean.compressMemorySize.put(7 * 1024, 300);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Callers must handle null, which stands for any parse or conversion failure.
            bean = null;
        }
        return bean;
    }

    public String toJsonString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
