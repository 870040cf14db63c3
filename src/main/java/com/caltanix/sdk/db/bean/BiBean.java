package com.caltanix.sdk.db.bean;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One stored BI session row: login and logout times, the tag it was logged under, the time it was
 * stamped (compared with SystemUtil.getAppLiveTime or the wall clock in milliseconds) and the fpid,
 * which CGDBInstance.updateFpid fills in later on rows where it is still null.
 */
@DatabaseTable
public class BiBean implements Proguard {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Stored as int while time_stamp is long, so a millisecond epoch value would overflow here.
     */
    @DatabaseField(columnName = "login_time")
    private int loginTime;

    @DatabaseField(columnName = "logout_time")
    private int logoutTime;

    @DatabaseField(columnName = "tag")
    private String tag;

    @DatabaseField(columnName = "time_stamp")
    private long timeStamp;

    /**
     * Null until the fpid is known; updateFpid fills only rows where it is still null.
     */
    @DatabaseField(columnName = "fpid")
    private String fpid;

    /**
     * Used by ORMLite when it reads rows back.
     */
    public BiBean() {
    }

    @Override
    public String toString() {
        return "BiBean{" +
                "id=" + id +
                ", login_time=" + loginTime +
                ", logout_time=" + logoutTime +
                ", tag='" + tag + '\'' +
                ", time_stamp=" + timeStamp +
                ", fpid='" + fpid + '\'' +
                '}';
    }
}
