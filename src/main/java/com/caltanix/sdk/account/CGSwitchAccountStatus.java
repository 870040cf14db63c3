/*
 * Lists the outcomes of an account-switch decision, each tied to a fixed integer id from 0 to 3
 * that getId returns.
 */
package com.caltanix.sdk.account;

public enum CGSwitchAccountStatus {

    NEED_SHOW_LOGIN_UI(0),  //需要显示登录界面

    USER_CHOOSE_SWITCH_PGS(1), //用户选择使用pgs

    SHOULD_LOGIN_CACHE(2),   // 需要使用cache 登录

    PCG_CONFLICT_SHOULD_LOGIN_CACHE(3);   // pcg 冲突，然后使用cache 登录


    private final int mid;

    CGSwitchAccountStatus(int id)
    {
        this.mid = id;
    }

    public int getId() {
        return mid;
    }
}
