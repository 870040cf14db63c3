/*
 * Builds a multipart/form-data body from files added in order, one part per file whose field name
 * is the type given with it, followed by a closing delimiter. One random boundary per instance
 * links the Content-Type header to the written body, so both must come from the same instance.
 */
package com.caltanix.sdk.internal.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * multipart/form-data 请求体：每个文件一段，字段名为其类型
 */
public class FileUploadEntity {

    public static String IMG_TYPE = "image";

    private final String boundary = UUID.randomUUID().toString();
    private final List<String> types = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    /**
     * types and files are parallel lists, so entry i of one belongs to entry i of the other and
     * both adds must stay together.
     */
    public void addFile(String type, File file) {
        types.add(type);
        files.add(file);
    }

    public Header getContentType() {
        return new Header("multipart/form-data; boundary=" + boundary);
    }

    /**
     * Copies each file in 8 KB chunks instead of loading it whole; with no files only the closing
     * delimiter is written.
     */
    public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String partHeader = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + types.get(i) + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            out.write(partHeader.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Content-Type 请求头
     */
    public static class Header {
        private final String value;

        Header(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
