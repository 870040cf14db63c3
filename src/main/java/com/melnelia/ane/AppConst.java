/*
 * String keys shared by the push and launch code: extra names that IntentCenter reads from launch
 * intents, and the scheme and host that a data URI must both match to count as the project deep
 * link.
 */
package com.melnelia.ane;

public class AppConst {
    /*------------------  local push keys ------------------*/
    public static final String PUSH_LOCAL_TITLE_KEY = "local_push_title";
    public static final String PUSH_LOCAL_CONTENT_KEY = "local_push_content";
    public static final String PUSH_LOCAL_TYPE_KEY = "local_push_type";

    // -- fcm
    public static final String PUSH_JUMP_KEY = "jumpUrl";

    public static final String PUSH_FROM_KEY = "push_from";
    public static final String kFCMDeeplinkKey = "open_deeplink";

    /*------------------  deep link ------------------*/
    // -- deep link (only meant for current project)
    public static final String DeepLink_Project_Host_Name = "gametransmit";
    public static final String DeepLink_Project_Scheme_Name = "coloroasis";

}
