/*
 * Manages the SDK's SQLite database "caltanix.db" through OrmLite. The constructor opens it at
 * schema version 6. onCreate creates the six bean tables if they are absent, and onUpgrade drops
 * chosen tables by target version, then reruns onCreate to rebuild whatever is missing. Callers
 * get DAOs through getBeanDao, which caches them by class simple name until close empties the
 * cache.
 */
package com.caltanix.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltanix.sdk.db.bean.AmazonIapBean;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.db.bean.HuaweiIapBean;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtil.LogType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CGDBHelper extends OrmLiteSqliteOpenHelper implements Proguard {
	private static final String TAG = CGDBHelper.class.getSimpleName();
	private static final String DB_NAME = "caltanix.db";
	private static final int DB_VERSION = 1;
	private static final int DB_VERSION_2 = 2;
	private static final int DB_VERSION_3 = 3;
	private static final int DB_VERSION_4 = 4;
	private static final int DB_VERSION_5 = 5;
	private static final int DB_VERSION_6 = 6;
	private static final int DB_VERSION_7 = 7;
	private static final int DB_VERSION_8 = 8;
	private static final int DB_VERSION_9 = 9;

	/**
	 * DAO cache keyed by Class.getSimpleName(), filled by getBeanDao and emptied by close.
	 */
	private Map<String, Dao> daos = null;


	public CGDBHelper(Context context) {
		// Version 6 is what the framework stores and passes to onUpgrade as newVersion, so opening
		// an older file with this build runs the DB_VERSION_6 branch.
		super(context, DB_NAME, null, DB_VERSION_6);
		daos = new HashMap<String, Dao>();
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// Using the "if not exists" form makes repeated calls harmless, which lets onUpgrade
			// call this method to restore only the tables it dropped.
			TableUtils.createTableIfNotExists(connectionSource, BiBean.class);
			TableUtils.createTableIfNotExists(connectionSource, SocialUserBean.class);
			TableUtils.createTableIfNotExists(connectionSource, PayThroughCargo.class);
			TableUtils.createTableIfNotExists(connectionSource, AmazonIapBean.class);
			TableUtils.createTableIfNotExists(connectionSource, HuaweiIapBean.class);
			TableUtils.createTableIfNotExists(connectionSource, StringValuesBean.class);
			LogUtil.terminal(LogType.d, null, TAG, "CaltaNix db create success");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.terminal(LogType.d, null, TAG, "CaltaNix db create error");
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		LogUtil.terminal(LogType.d, null, TAG, "[oldVersion][" + oldVersion + "], [newVersion][" + newVersion +"]");
		try {
			// Each target version drops the affected tables and recreates any missing ones
			if (newVersion == DB_VERSION_3){
				TableUtils.dropTable(connectionSource, BiBean.class, true);
				TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
				onCreate(sqLiteDatabase, connectionSource);

			}else if (newVersion == DB_VERSION_4){
				TableUtils.dropTable(connectionSource, BiBean.class, true);
				TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
				onCreate(sqLiteDatabase, connectionSource);

			}else if (newVersion == DB_VERSION_5){
				TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);
				onCreate(sqLiteDatabase, connectionSource);
			}else if (newVersion == DB_VERSION_6){
				TableUtils.dropTable(connectionSource, AmazonIapBean.class, true);
				onCreate(sqLiteDatabase, connectionSource);
			}else if (newVersion == DB_VERSION_7){
				onCreate(sqLiteDatabase, connectionSource);
			}else if (newVersion == DB_VERSION_8){
				onCreate(sqLiteDatabase, connectionSource);
				TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);
			}else if (newVersion == DB_VERSION_9){
				onCreate(sqLiteDatabase, connectionSource);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.terminal(LogType.d, null, TAG, "CaltaNix db create error");
		}
	}

	/**
	 * Adds colName of type colType to tabName only when selecting that column throws. The names
	 * are concatenated into SQL unquoted, so they must be plain identifiers, and any error from
	 * the ALTER is ignored.
	 */
	private void addColumn(SQLiteDatabase db, String tabName, String colName, String colType) {
		Cursor cursor = null;
		try {
			// Probe for the column; a failing query means it is missing
			String sql = "select " + colName + " from " + tabName + " limit 0,1";
			cursor = db.rawQuery(sql, new String[0]);
			if (cursor == null) {
				return ;
			}
		} catch (Exception e) {
			try {
				String sql = "alter table " + tabName + " add " + colName + " " + colType;
				db.execSQL(sql);
			} catch (Exception e1) {
			}
		} finally {
			// Closes the cursor whether the probe succeeded or threw.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Ensures four VARCHAR columns on the "User" table. Each column goes through its own addColumn
	 * call, so one failure doesn't stop the rest.
	 */
	private void addInVersion(SQLiteDatabase sqLiteDatabase) {
		addColumn(sqLiteDatabase,"User", "net", "VARCHAR");
		addColumn(sqLiteDatabase,"User", "net_id", "VARCHAR");
		addColumn(sqLiteDatabase,"User", "msg", "VARCHAR");
		addColumn(sqLiteDatabase,"User", "rcToken", "VARCHAR");
	}
	/**
	 * Returns the cached DAO for clazz, or asks OrmLite for one on first request and stores it.
	 * The method is synchronized so two threads asking for the same class at once share a single
	 * entry.
	 */
	public synchronized <T, ID> Dao<T, ID> getBeanDao(Class<T> clazz) throws SQLException {
		Dao<T, ID> dao = null;
		String className = clazz.getSimpleName();
		if (daos.containsKey(className)) {
			dao = daos.get(className);
		} else {
			dao = super.getDao(clazz);
			daos.put(className, dao);
		}
		return dao;
	}


	@Override
	public void close() {
		// After the helper closes, the cache is cleared so the next getBeanDao asks OrmLite for a
		// fresh DAO.
		super.close();
		for (String key : daos.keySet()) {
			Dao dao = daos.get(key);
		}
		if (daos != null) {
			daos.clear();
		}
	}
}
