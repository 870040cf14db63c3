package com.caltanix.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class for using System Local Storage.
 * <p>
 */
@SuppressLint("HardwareIds")
public class LocalStorageUtils {

		/**
		 * Format pattern: the caller's id fills "%s", so an id of "abc" gives the key
		 * "abc_pgs_id".
		 */
		public static final String LOCAL_PGSID_WITH_FPID = "%s_pgs_id";
		public static final String LOCAL_CONFLICT_PGSID_WITH_FPID = "conflict_pgs_id";

		public static final String KEY_CG_FAID = "cg_faid";
		public static final String KEY_CG_SEID = "cg_seid";
		private static final String KEY_GUID = "guid";
		public static final String KEY_INSTALL_SOURCE = "install_source";
		public static final String KEY_INSTALL_SOURCE_NETWORK = "install_source_network";
		public static final String KEY_USER_PROTOCOL_AGREE = "user_protocol_agree";
		private static final String KEY_FIRST_LAUNCH = "first_launch";
		private static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";
		public static final String KEY_VERSION_NAME = "version_name";
		//创建UID的时间
		public static final String KEY_UID_CREATE_TS = "created_ts";
		public static final String KEY_VERSION_CODE = "version_code";
		public static final String KEY_SURPLUS_INTERVAL_TIME = "surplus_interval_time";
		public static final String KEY_ADJUST_ATTRIBUTION = "adjust_attribution";
		public static final String KEY_ADJUST_ATTRIBUTION_ALL = "adjust_attribution_all";
		public static final String KEY_LAST_REPORT_ANR_TS = "last_report_anr_ts";
		public static final String KEY_ACCOUNT_EMAIL = "account_email";
		public static final String KEY_PAYMENT_SERVER_URL = "payment_server_url";
		public static final String KEY_LOTTIE_SPLASH_URL = "lottie_splash_url";
		public static final String ID_CARD = "id_card";
		public static final String IDCARD_VERIFY_STATUS = "idcard_verify_status";
		public static final String VERIFY_ID_CARD_STATUS = "verify_idcard_status";
		public static final String BUG_PLATFORM = "save_bug_collection_platform";
		public static final String SMS_USER_SESSION = "sms_user_session";
		public static final String IS_VERIFY_ID_CARD = "is_verify_id_card";
		public static final String CHECK_WAY = "check_way";
		public static final String IDCARD_VERIFY_PI = "idcard_verify_PI";
		public static final String IS_ONLINE_MONITOR_BY_INTERNAL = "online_monitor_by_internal";

		public static final String DOMAIN_KEY_PAYMENT_SERVER_URL = "domain_key_payment_server_url";
		public static final String FIRST_DOMAIN_KEY_PAYMENT_SERVER_URL = "first_domain_key_payment_server_url";
		public static final String CG_RESOURCE_MD5 = "resource_md5";
		/**
		 * -1 means the game has not supplied an install time. It is used only when positive and
		 * earlier than the current time.
		 */
		public static long installTsFromGame = -1L;
		private static final String CG_PREF_NAME = "com.cg.sdk";
		/**
		 * This single SharedPreferences instance is cached on first use and shared by every later
		 * call, whatever context those calls pass.
		 */
		private static SharedPreferences spObj;

		/**
		 * Save a value of a supported type (String, Long, Integer, Boolean, Float) under the given key.
		 *
		 * @param context Application context of this action.
		 * @param key     Key of storage.
		 * @param value   Value of storage.
		 */
		public static void save(@Nullable Context context, @NonNull String key, @NonNull Object value) {

				if (context == null) {
						return;
				}

				final SharedPreferences sharedPreferences = getSPObject(context);
				if (sharedPreferences == null) {
						return;
				}

				// Only the five listed types are written; any other value type leaves the key
				// untouched. A value must be read back with the matching retrieveX: a Long read
				// through retrieveInt raises ClassCastException and yields the default.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (value instanceof String) {
						editor.putString(key, (String)value);
				} else if (value instanceof Long) {
						editor.putLong(key, (long)value);
				} else if (value instanceof Integer) {
						editor.putInt(key, (int)value);
				} else if (value instanceof Boolean) {
						editor.putBoolean(key, (boolean)value);
				} else if (value instanceof Float) {
						editor.putFloat(key, (float)value);
				}

				// apply() persists asynchronously, but the in-memory preferences see the new value
				// immediately.
				editor.apply();
		}

		/**
		 * Get String data from system shared preference
		 *
		 * @param context      Context of SharedPreference
		 * @param key          key of Value
		 * @param defaultValue defaultValue when the data is not found
		 * @return Value found
		 */
		@Nullable
		public static String retrieve(@Nullable Context context, @NonNull String key, @Nullable String defaultValue) {

				if (context == null) {
						return null;
				}

				SharedPreferences pref = getSPObject(context);

				try {
						// Any exception, including a stored value of another type, falls back to
						// defaultValue.
						return pref.getString(key, defaultValue);
				} catch (Exception e) {
						e.printStackTrace();
				}
				return defaultValue;
		}

		/**
		 * With a null context this returns the cached instance, or null if none has been created
		 * yet.
		 */
		private static SharedPreferences getSPObject(@Nullable Context context) {
				if (context == null) {
						return spObj;
				}
				if (spObj != null) {
						return spObj;
				}
				// Private mode, so only this app's uid can read the file.
				spObj = context.getSharedPreferences(CG_PREF_NAME, Context.MODE_PRIVATE);
				return spObj;
		}

		/**
		 * Get Integer data from system shared preference
		 *
		 * @param context      Context of SharedPreference
		 * @param key          key of Value
		 * @param defaultValue defaultValue when the data is not found
		 * @return Value found
		 */
		public static int retrieveInt(@Nullable Context context, @NonNull String key, int defaultValue) {

				if (context == null) {
						return defaultValue;
				}

				SharedPreferences pref = getSPObject(context);

				try {
						// ClassCastException means the key was stored with another type; the
						// default is returned instead.
						return pref.getInt(key, defaultValue);
				} catch (ClassCastException e) {
						e.printStackTrace();
				}
				return defaultValue;
		}

		public static long retrieveLong(@Nullable Context context, @NonNull String key, long defaultValue) {

				if (context == null) {
						return defaultValue;
				}

				SharedPreferences pref = getSPObject(context);

				try {
						return pref.getLong(key, defaultValue);
				} catch (ClassCastException e) {
						e.printStackTrace();
				}
				return defaultValue;
		}

		public static float retrieveFloat(@Nullable Context context, @NonNull String key, float defaultValue) {

				if (context == null) {
						return defaultValue;
				}

				SharedPreferences pref = getSPObject(context);

				try {
						return pref.getFloat(key, defaultValue);
				} catch (ClassCastException e) {
						e.printStackTrace();
				}
				return defaultValue;
		}

		public static boolean retrieveBoolean(@Nullable Context context, @NonNull String key, boolean defaultValue) {

				if (context == null) {
						return defaultValue;
				}

				SharedPreferences pref = getSPObject(context);

				try {
						return pref.getBoolean(key, defaultValue);
				} catch (ClassCastException e) {
						e.printStackTrace();
				}
				return defaultValue;
		}

		public static void setPrivacyAgreementStatus(@Nullable Context context, boolean isAgree) {
				// Stored under a literal key that is not among the constants above.
				save(context, "userAgreementResult", isAgree);
		}

		public static boolean getPrivacyAgreementStatus(@Nullable Context context) {
				return retrieveBoolean(context, "userAgreementResult", false);
		}

		/**
		 * Wipe the value by specific key.
		 *
		 * @param context Application context of this action.
		 * @param key     Key of storage.
		 */
		public static void wipe(@Nullable Context context, @NonNull String key) {

				if (context == null) {
						return;
				}

				final SharedPreferences.Editor editor = getSPObject(context).edit();
				editor.remove(key);
				editor.apply();
		}

		/**
		 * Retrieve or create a guid from storage, which can be uniquely generated for a device by android id.
		 *
		 * @param context  Application context of this action.
		 * @param androidId The android id of this device.
		 */
		public static String retrieveOrCreateGuid(@Nullable Context context, @Nullable String androidId) {

				if (context == null) {
						return androidId;
				}

				// Once stored, the guid is returned unchanged on every later call, even if
				// androidId changes.
				String guid = retrieve(context, KEY_GUID, null);
				if (guid == null) {
						// Derived from the android id when one is given, otherwise a random uuid.
						guid = androidId != null ? DeviceUtils.md5(androidId) : DeviceUtils.createUuid();
						save(context, KEY_GUID, guid);
				}

				return guid;
		}

		/**
		 * Save first launch status and timestamp if finds this is the first launch, do nothing if not
		 *
		 * @param context  Application context of this action.
		 */
		public static void saveFirstLaunchIfNeed(@Nullable Context context) {

				if (context == null) {
						return;
				}

				// isFirstLaunch is true until KEY_FIRST_LAUNCH has been written, so this block
				// runs once per install of the preference file.
				if (isFirstLaunch(context)) {
						long currentTs = System.currentTimeMillis();
						long firstLaunchTs = currentTs;

						// The game-supplied install time is preferred only if it is plausible. For
						// example, installTsFromGame 1000 and now 5000 stores 1000; 0 or a future
						// value stores now.
						if (installTsFromGame > 0L && installTsFromGame < currentTs) {
								firstLaunchTs = installTsFromGame;
						}

						// The timestamp is saved before the flag is cleared, so a stored false
						// flag always comes with its timestamp.
						save(context, KEY_FIRST_LAUNCH_TS, firstLaunchTs);
						save(context, KEY_FIRST_LAUNCH, false);
				}
		}

		/**
		 * check whether this is the first launch
		 *
		 * @param context  Application context of this action.
		 */
		public static boolean isFirstLaunch(@Nullable Context context) {

				if (context == null) {
						return true;
				}

				// With no flag stored yet, this reports a first launch.
				return retrieveBoolean(context, KEY_FIRST_LAUNCH, true);
		}

		/**
		 * get first launch timestamp
		 *
		 * @param context  Application context of this action.
		 */
		public static long getFirstLaunchTs(@Nullable Context context) {

				if (context == null) {
						return 0L;
				}

				return retrieveLong(context, KEY_FIRST_LAUNCH_TS, 0L);
		}

		/**
		 * Write object by specific key
		 *
		 * @param context  Application context of this action.
		 */
		public static void writeObject(@Nullable Context context, @NonNull String key, @NonNull Object obj) {

				if (context == null) {
						return;
				}
				try {
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
						objectStream.writeObject(obj);
						// DEFAULT flags insert line breaks; readObject decodes with the same
						// flags, so both sides must change together.
						byte[] bytes = Base64.encode(byteStream.toByteArray(), Base64.DEFAULT);
						String str = new String(bytes);
						// The bytes are already extracted, so saving before closing the streams
						// loses nothing.
						save(context, key, str);
						objectStream.close();
						byteStream.close();
				} catch (Exception e) {
						e.printStackTrace();
				}
		}

		/**
		 * get object by specific key
		 *
		 * @param context  Application context of this action.
		 */
		@Nullable
		public static Object readObject(@Nullable Context context, @NonNull String key) {

				Object obj = null;

				if (context == null) {
						return obj;
				}

				try {
						// Returns null when the key is absent or any decoding or deserialization
						// step throws.
						String saveStr = LocalStorageUtils.retrieve(context, key, null);
						if (null != saveStr) {
								byte[] bytes = Base64.decode(saveStr.getBytes(), Base64.DEFAULT);
								ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
								ObjectInputStream objectStream = new ObjectInputStream(byteStream);
								obj = objectStream.readObject();
								objectStream.close();
								byteStream.close();
						}
				} catch (Exception e) {
						e.printStackTrace();
				}
				return obj;
		}

		@Nullable
		public static String getSubscriptionLocalSave(@Nullable Context context,
		                                              @NonNull String key) {

				if (context == null) {
						return null;
				}

				final SharedPreferences pref = getSPObject(context);
				String savedata = null;
				try {
						// A value stored under another type yields null rather than throwing.
						savedata = pref.getString(key, null);
				} catch (ClassCastException e) {
						e.printStackTrace();
				}
				return savedata;
		}

		public static void saveSubscriptionToLocal(@Nullable Context context,
		                                           @NonNull String key,
		                                           @NonNull String saveData) {

				if (context == null) {
						return;
				}

				final SharedPreferences pref = getSPObject(context);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(key, saveData);
				editor.apply();
		}
}
