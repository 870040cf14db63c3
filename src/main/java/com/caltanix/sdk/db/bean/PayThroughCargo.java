package com.caltanix.sdk.db.bean;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored payment through cargo. CGDBInstance orders its pay queries by id; the other column
 * names reach it as parameters, and no caller in the tree passes any yet.
 */
@DatabaseTable
public class PayThroughCargo implements Proguard {

    /**
     * CGDBInstance orders pay queries by this column name, so a rename must change both.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Used by ORMLite when it reads rows back.
     */
    public PayThroughCargo() {
    }
}
