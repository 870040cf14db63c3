package com.caltanix.sdk.db.bean;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A social account linked to a player. The social account's own fpid is the row id, so
 * createOrUpdate in CGDBInstance replaces the stored row for that fpid; currentFpid is the player
 * it belongs to, sid the social id and socialType the network.
 */
@DatabaseTable
public class SocialUserBean implements Proguard {

    /**
     * A fixed primary key, not generated, so saving another account with the same fpid overwrites
     * its row.
     */
    @DatabaseField(columnName = "fpid", id = true)
    private String fpid;

    /**
     * Not unique, so one player can own several rows, one per linked social account.
     */
    @DatabaseField(columnName = "currentFpid")
    private String currentFpid;

    @DatabaseField(columnName = "sid")
    private String sid;

    @DatabaseField(columnName = "socialType")
    private String socialType;

    /**
     * Used by ORMLite when it reads rows back.
     */
    public SocialUserBean() {
    }

    public String getFpid() {
        return fpid;
    }
}
