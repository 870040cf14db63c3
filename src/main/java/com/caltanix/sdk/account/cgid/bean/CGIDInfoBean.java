package com.caltanix.sdk.account.cgid.bean;

import com.google.gson.Gson;

/**
 * The player's CGID profile, from the CGID server (check/code) or the CGID web page.
 */
public class CGIDInfoBean {
    public String cgid;
    public String nick_name;
    public String avatar_id;
    public String background_id;
    public boolean is_vip;
    public String email;

    /**
     * Serializes every public field with Gson, so the field names above are the JSON keys.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
