package com.caltanix.sdk.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 删除目录下除 keepChildName 之外的全部内容；keepChildName 为空时全部删除
     */
    public static void deleteDirectory(File dir, String keepChildName) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (keepChildName == null || !keepChildName.equals(child.getName())) {
                delete(child);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
