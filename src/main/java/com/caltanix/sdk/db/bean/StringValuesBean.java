package com.caltanix.sdk.db.bean;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One language's string table, keyed by the resource md5 and the values folder suffix (for example
 * "zh-rCN"). The entries are the Android string resources converted to JSON, an array of
 * {"name": key, "content": text} objects, stored as JSON text in one column.
 */
@DatabaseTable
public class StringValuesBean implements Proguard {

    /**
     * Looked up into the public field each time the values are set.
     */
    private static final String KEY_ACCOUNT_LOGIN_WELCOME = "fp__account_login_welcome";

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "language_md5")
    private String languageMd5;

    @DatabaseField(columnName = "language_code")
    private String languageCode;

    /**
     * The entries as JSON text. ORMLite goes through getStringValues and setStringValues, so a row
     * read back from the database fills the lookup table and fp__account_login_welcome too.
     */
    @DatabaseField(columnName = "string_values", dataType = DataType.LONG_STRING, useGetSet = true)
    private String stringValues;

    /**
     * Name to content, built from stringValues; not stored.
     */
    private Map<String, String> resourceStrings = new HashMap<>();

    /**
     * Content of the "fp__account_login_welcome" entry, or null when the table has none.
     */
    public String fp__account_login_welcome;

    /**
     * Used by ORMLite when it reads rows back.
     */
    public StringValuesBean() {
    }

    public StringValuesBean(String md5, String langCode, JSONArray values) {
        this.languageMd5 = md5;
        this.languageCode = langCode;
        // Goes through the setter so that the lookup table is built; null values leave it empty.
        setStringValues(values == null ? null : values.toString());
    }

    public String getStringValues() {
        return stringValues;
    }

    /**
     * Entries that are not objects or have no name are skipped; an entry without content maps to
     * "". Text that is not a JSON array leaves the table empty.
     */
    public void setStringValues(String stringValues) {
        this.stringValues = stringValues;
        // A fresh map replaces the old one on every call, so entries from earlier values never
        // linger.
        Map<String, String> strings = new HashMap<>();
        if (stringValues != null) {
            try {
                JSONArray values = new JSONArray(stringValues);
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.optJSONObject(i);
                    // Without this check a missing name would be stored under the empty key.
                    if (item == null || !item.has("name")) {
                        continue;
                    }
                    // A later entry with the same name overwrites an earlier one.
                    strings.put(item.optString("name"), item.optString("content"));
                }
            } catch (JSONException e) {
                // Text that cannot be parsed is still kept in stringValues and stored, while the
                // lookup stays empty.
                e.printStackTrace();
            }
        }
        resourceStrings = strings;
        fp__account_login_welcome = strings.get(KEY_ACCOUNT_LOGIN_WELCOME);
    }

    /**
     * Returns the content stored for the name, or "" when the table has no such entry.
     */
    public String getResourceString(String key) {
        String content = resourceStrings.get(key);
        // Empty content and a missing entry both read as "", so callers cannot tell them apart.
        return content == null ? "" : content;
    }
}
