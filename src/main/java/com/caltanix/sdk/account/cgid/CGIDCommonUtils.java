/*
 * Two static helpers for the account module: one deletes a file or a whole directory tree
 * depth-first, the other logs a JSON account payload and copies its known keys into a new
 * CGIDInfoBean.
 */
package com.caltanix.sdk.account.cgid;

import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIDCommonUtils {

    private static final String TAG = "CGIDCommonUtils";

    /**
     * 删除文件或文件夹
     */
    public static Boolean deleteFile(File path){
        // Returns false only for a null or missing path; any other path reports true.
        if (path == null || !path.exists()){
            System.out.println("文件删除失败,请检查文件是否存在以及文件路径是否正确");
            return false;
        }
        // listFiles gives null for a plain file, so a file passed in skips the loop and is removed
        // by the final delete.
        File[] files = path.listFiles();
        if (files != null){
            for (File file:files){
                if (file.isDirectory()){
                    // The recursive call empties the subdirectory and then deletes the
                    // subdirectory itself.
                    deleteFile(file);
                } else {
                    file.delete();
                    System.out.println("文件名："+file.getName());
                }
            }
        }
        // Runs after the children are gone, since File.delete cannot remove a directory that still
        // has entries.
        path.delete();
        System.out.println("目录名："+path.getName());
        return true;
    }

    public static CGIDInfoBean getCgidInfoForJson(JSONObject dataJson){

        // dataJson must not be null: it is read here, before the try block.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("getCgidInfoForJson:"+dataJson.toString())
                .build());

        try {
            CGIDInfoBean cgidInfoBean = new CGIDInfoBean();
            // Each key is copied only when present, so absent keys leave the bean's defaults;
            // cg_name lands in nick_name.
            if (dataJson.has("cgid")){
                cgidInfoBean.cgid = dataJson.getString("cgid");
            }
            if (dataJson.has("cg_name")){
                cgidInfoBean.nick_name = dataJson.getString("cg_name");
            }
            if (dataJson.has("avatar_id")){
                cgidInfoBean.avatar_id = dataJson.getString("avatar_id");
            }
            if (dataJson.has("background_id")){
                cgidInfoBean.background_id = dataJson.getString("background_id");
            }
            if (dataJson.has("is_vip")){
                // A value that is neither a boolean nor the text "true" or "false" throws, and
                // null is returned instead of a bean.
                cgidInfoBean.is_vip = dataJson.getBoolean("is_vip");
            }
            if (dataJson.has("email")){
                cgidInfoBean.email = dataJson.getString("email");
            }
            return cgidInfoBean;
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }

    }
}
