package com.caltanix.sdk.db.bean;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Amazon in-app purchase table; CGDBHelper only creates and drops it.
 */
@DatabaseTable
public class AmazonIapBean implements Proguard {

    /**
     * Only the generated id column is mapped, so rows hold no purchase data.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Used by ORMLite when it reads rows back.
     */
    public AmazonIapBean() {
    }
}
