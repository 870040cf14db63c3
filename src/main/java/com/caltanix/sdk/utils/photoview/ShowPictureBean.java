/*
 * Holds a picture's path, parsed from JSON with Gson. jsonToBean returns null on malformed text
 * and, as Gson does, on null or empty text.
 */
package com.caltanix.sdk.utils.photoview;

import com.google.gson.Gson;

/**
 * 要显示的图片：本地文件路径
 */
public class ShowPictureBean {
    public String path;

    /**
     * 解析 {"path":"..."}；为空或无法解析时返回 null
     */
    public static ShowPictureBean jsonToBean(String json) {
        try {
            return new Gson().fromJson(json, ShowPictureBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
