/*
 * Unpacks every entry of a zip file into a target directory, creating directories as it goes and
 * copying each file's bytes in 8 KB chunks. Before anything is written, each entry's resolved path
 * is checked against the target's canonical path.
 */
package com.caltanix.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具
 */
public class ZipUtils {

    /**
     * 把 zip 解压到目标目录，保留其中的目录结构
     */
    public static void upZipFile(File zip, String targetDir) throws Exception {
        File target = new File(targetDir);
        // The trailing separator makes the prefix test exact. With a target of /data/out, an entry
        // resolving to /data/out2/x would match "/data/out" but not "/data/out/".
        String targetRoot = target.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                // An entry may not leave the target directory.
                if (!out.getCanonicalPath().startsWith(targetRoot)) {
                    throw new IOException("zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created even when the archive lists no directory entry for them.
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
