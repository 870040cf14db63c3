/*
 * Enumerates the sign-in methods and ties each one to a Group, which carries the API name, and to
 * a short platform code. Conversion helpers map free-form strings to constants, constants to their
 * wire strings, and constants to fixed integer codes.
 */
package com.caltanix.sdk.account;

import java.util.Locale;

public enum CGAccountType {
    Express(Group.Express),
    Email(Group.Email),
    Mobile(Group.Mobile),
    Cgid(Group.Social, "cgid"),
    Facebook(Group.Social, "fb"),
    Naver(Group.Social, "naver"),
    Google(Group.Social, "google"),
    Googlepgs(Group.Social, "google-pgs"),
    Twitter(Group.Social, "twitter"),
    Cache(Group.Cache, "cache"),
    Huawei(Group.Social, "huawei"),
    Platform(Group.Platform, "platform"),
    WeChat(Group.Social, "wx"),
    TapTap(Group.Social, "taptap"),
    QQ(Group.Social, "qq"),
    CNMedia(Group.CNMEDIA, "cn-media"),
    ;

    /**
     * Constants built without a platform code (Express, Email, Mobile) get "fp".
     */
    CGAccountType(Group group) {
        this.group = group;
        platform = "fp";
    }
    CGAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    /**
     * Several groups share one API value: Express and Platform use express_signin, Email and
     * Mobile use signin, and Social and Cache use login_with_sns.
     */
    public enum Group {
        Express ("express_signin"),
        Email ("signin"),
        Mobile ("signin"),
        Social ("login_with_sns"),
        Platform ("express_signin"),
        CNMEDIA("login_with_channel"),
        Cache ("login_with_sns");

        private final String api;

        Group(String api) {
            this.api = api;
        }
    }
    private final Group group;
    private final String platform;
    public Group getGroup() {
        return group;
    }
    public String getApi() {
        return group.api;
    }

    /**
     * Returns the constant's own name only for the Social group, e.g. Facebook gives "Facebook",
     * while Cache, which is in its own group, gives null.
     */
    public String getSocialType() {
        if (group.equals(Group.Social)) {
            return this.name();
        }
        else {
            return null;
        }
    }

    public String getSocialPlatform() {
        return platform;
    }

    /**
     * Matching is case-insensitive and accepts both platform codes and names, e.g. "FB" lowers to
     * "fb" and gives Facebook; null or an unmatched string gives null. Every constant's lowercased
     * name() also has a case, so names stored that way read back, e.g. "CNMedia" becomes
     * "cnmedia".
     */
    public static CGAccountType fromString(String socialString) {
        if (socialString == null) {
            return null;
        }

        switch (socialString.toLowerCase(Locale.getDefault())) {
            case "fb":
            case "facebook":
                return Facebook;
            case "google":
                return Google;
            case "google-pgs":
            case "googlepgs":
                return Googlepgs;
            case "naver":
                return Naver;
            case "twitter":
                return Twitter;
            case "email":
                return Email;
            case "express":
                return Express;
            case "mobile":
                return Mobile;
            case "cache":
                return Cache;
            case "platform":
                return Platform;
            case "huawei":
                return Huawei;
            case "cgid":
                return Cgid;
            case "wechat":
            case "wx":
                return WeChat;
            case "qq":
                return QQ;
            case "taptap":
                return TapTap;
            case "cn-media":
            case "cnmedia":
                return CNMedia;
            default:
                return null;
        }
    }

    /**
     * Express, Email and Mobile give their lowercased names because their platform is "fp"; the
     * others give their platform code, e.g. WeChat gives "wx". Cache has no case and yields null.
     * Passing any non-null result to fromString gives back the same constant.
     */
    public static String fromAccountType(CGAccountType type) {
        if (type == null) {
            return null;
        }

        switch(type) {
            case Express:
                return Express.name().toLowerCase(Locale.getDefault());
            case Email:
                return Email.name().toLowerCase(Locale.getDefault());
            case Mobile:
                return Mobile.name().toLowerCase(Locale.getDefault());
            case Facebook:
                return Facebook.getSocialPlatform();
            case Naver:
                return Naver.getSocialPlatform();
            case Google:
                return Google.getSocialPlatform();
            case Googlepgs:
                return Googlepgs.getSocialPlatform();
            case Twitter:
                return Twitter.getSocialPlatform();
            case Huawei:
                return Huawei.getSocialPlatform();
            case Cgid:
                return Cgid.getSocialPlatform();
            case Platform:
                return Platform.getSocialPlatform();
            case WeChat:
                return WeChat.getSocialPlatform();
            case QQ:
                return QQ.getSocialPlatform();
            case TapTap:
                return TapTap.getSocialPlatform();
            case CNMedia:
                return CNMedia.getSocialPlatform();
            default:
                return null;
        }
    }

    /**
     * Codes are fixed per constant rather than taken from the ordinal, e.g. Mobile has ordinal 2
     * but returns 7. A null argument throws NullPointerException at the switch, whereas the two
     * converters above return null.
     */
    public static int fromAccountTypeInt(CGAccountType type) {
        switch (type) {
            case Express:
                return 0;
            case Email:
                return 1;
            case Mobile:
                return 7;
            case Cgid:
                return 16;
            case Facebook:
                return 2;
            case Naver:
                return 9;
            case Google:
                return 10;
            case Googlepgs:
                return 17;
            case Twitter:
                return 13;
            case Cache:
                return 11;
            case Huawei:
                return 15;
            case Platform:
                return 14;
            case WeChat:
                return 4;
            case TapTap:
                return 19;
            case QQ:
                return 18;
            case CNMedia:
                return 20;
        }
        return -1;
    }
}
