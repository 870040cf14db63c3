package com.melnelia.ane.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

/**
 * Wrapper over one named preferences file. put, remove and clear only stage changes on a shared
 * Editor, and nothing is stored until apply() is called.
 */
public class SharedPreferencesUtils {
    public static final String SP_USER = "user";
    public static final String SP_AD = "w";
    public static final String SP_POLICY = "Policy";
    public static final String SP_BASE_DATA = "app_data";
    public static final String SP_ANALYSIS = "analysis";
    public static final String SP_SQL = "sql";
    private SharedPreferences preferences;// SharedPreferences对象
    private SharedPreferences.Editor editor = null;

    /**
     * fileName picks the preferences file; the SP_ constants above are the names used for it.
     */
    public SharedPreferencesUtils(Context context, String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * 保存String类型
     *
     * @param key   键
     * @param value 值
     * @return 当前实例
     */
    public SharedPreferencesUtils put(String key, String value) {

        // An empty or null key is silently ignored. A null value, once applied, removes the key,
        // as Editor.putString does.
        if (!TextUtils.isEmpty(key) ) {
            getEditor().putString(key, value);
        }
        return this;
    }

    /**
     * 保存int类型
     *
     * @param key   键
     * @param value 值
     * @return 当前实例
     */
    public SharedPreferencesUtils put(String key, int value) {

        if (!TextUtils.isEmpty(key) ) {
            getEditor().putInt(key, value);
        }
        return this;
    }

    /**
     * 保存boolean类型
     *
     * @param key   键
     * @param value 值
     * @return 当前实例
     */
    public SharedPreferencesUtils put(String key, boolean value) {

        if (!TextUtils.isEmpty(key)) {
            getEditor().putBoolean(key, value);
        }
        return this;
    }

    /**
     * 保存float类型
     *
     * @param key   键
     * @param value 值
     * @return 当前实例
     */
    public SharedPreferencesUtils put(String key, float value) {

        if (!TextUtils.isEmpty(key)) {
            getEditor().putFloat(key, value);
        }
        return this;
    }

    /**
     * 保存long类型
     *
     * @param key   键
     * @param value 值
     * @return 当前实例
     */
    public SharedPreferencesUtils put(String key, long value) {

        if (!TextUtils.isEmpty(key)) {
            getEditor().putLong(key, value);
        }
        return this;
    }
    public SharedPreferencesUtils apply() {
        getEditor().apply();
        return this;
    }



    /**
     * 获取String类型的键值对
     *
     * @param key      键
     * @param defValue 默认值
     * @return 键对应的值
     */
    public String get(String key, String defValue) {
        // Reads only see applied data: values staged with put but not yet applied are not
        // returned.
        if (!TextUtils.isEmpty(key)) {
            return preferences.getString(key, defValue);
        }
        return defValue;
    }

    /**
     * 获取int类型的键值对
     *
     * @param key      键
     * @param defValue 默认值
     * @return 键对应的值
     */
    public int get(String key, int defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getInt(key, defValue);
        }
        return defValue;
    }

    /**
     * 获取boolean类型的键值对
     *
     * @param key      键
     * @param defValue 默认值
     * @return 键对应的值
     */
    public boolean get(String key, boolean defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getBoolean(key, defValue);
        }
        return defValue;
    }

    /**
     * 获取long类型的键值对
     *
     * @param key      键
     * @param defValue 默认值
     * @return 键对应的值
     */
    public long get(String key, long defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getLong(key, defValue);
        }
        return defValue;
    }

    /**
     * 获取float类型的键值对
     *
     * @param key      键
     * @param defValue 默认值
     * @return 键对应的值
     */
    public float get(String key, float defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getFloat(key, defValue);
        }
        return defValue;
    }

    /**
     * 清理所有保存在preferences中的数据
     *
     */
    public SharedPreferencesUtils clear() {

        // Clearing only takes effect on apply(). Editor then runs clear before any puts staged on
        // the same editor, whatever order the calls were made in.
        getEditor().clear();

        return this;
    }

    /**
     * 移除指定的键值对
     *
     * @param key 键
     */
    public SharedPreferencesUtils remove(String key) {

        getEditor().remove(key);

        return this;
    }

    /**
     * 判断preferences是否已存在指定的键值对
     *
     * @param key 键
     * @return true表示存在该键值对，false表示不存在该键值对
     */
    public boolean contains(String key) {

        return preferences.contains(key);
    }

    /**
     * 获取所有的键值对
     *
     * @return Preferences对象包含的所有键值对
     */
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    /**
     * SharedPreferences.Editor的单例模式
     *
     * @return SharedPreferences.Editor单例模式
     */
    private SharedPreferences.Editor getEditor() {
        // The Editor is created once and reused, so staged changes pile up across calls until
        // apply(), and the same editor keeps being used afterwards.
        if (null == editor) {
            editor = preferences.edit();
        }

        return editor;
    }
}
