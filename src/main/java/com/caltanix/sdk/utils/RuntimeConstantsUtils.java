/*
 * Holds the SDK's environment, version strings and service URLs in process-wide static fields.
 * Getters build passport, config, CDN and resource URLs from them. update applies a CGSettings
 * object: it sets the passport and config versions and the platform, resolves the config endpoint
 * for the current environment, switches logging, and shows a sandbox warning. update reads
 * environment, so setEnvironment has to be called first for it to take effect there. Templates
 * hold a ${env} placeholder that is filled from the environment.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.HashMap;
import java.util.Locale;

/**
 * 	@declaration:运行时常量
 * 	@description:运行时常量，静态方法
 */
public class RuntimeConstantsUtils implements Proguard {

	private static final String LOG_TAG = RuntimeConstantsUtils.class.getSimpleName();
	private static String configEndpoint = "https://fpcs${env}-wf.vendor.example/api/config";
	private static String configEndpoint_backup = "";
    /**
     * The getters fill ${env} on a copy, so this template keeps reacting to environment changes.
     */
    private static String passportEndpoint = "https://passport-${env}-wf.vendor.example";
    private static String chinaPassportEndpoint = "";

    public static String chinaPassportVersion = "5";
	private static String passportVersion = "3";
	private static String configVersion = "4.0";
	/**
	 * Only "sandbox" and "production" are compared. update treats any other value as production,
	 * but the passport URL uses it verbatim.
	 */
	private static String environment = "production";
	// true : production, false : sandbox.
	private static boolean production;
	private static final String configEndpointChina = "https://fpcs-cn-dd.vendor-cn.example"; // the endpoint of China server
	private static String platform = "android";
    private static boolean isUseBackup=false;

	/**
	 * Picked by getChinaCDNUrl and getChinaCDNBackup according to the flag the caller passes.
	 */
	private static final String chinaCDNEndpoint = "https://platform-config-prod.vendor-cn.example/config.json";
	private static final String chinaCDNEndpoint_sandbox = "https://platform-config-sandbox.vendor-cn.example/config.json";
	private static final String chinaCDNEndpoint_backup = "https://platform-config-prod-backup.vendor-cn.example/config.json";
	private static final String chinaCDNEndpoint_sandbox_backup = "https://platform-config-sandbox-backup.vendor-cn.example/config.json";


	// CDN 接口地址
    private static String sdkCdnEndpoint_prod ="https://platform-config-prod.vendor.example/config.json";
	private static String sdkCdnEndpoint_sandbox ="https://platform-config-sandbox.vendor.example/config.json";
    private static String sdkCdnEndpoint_backup_prod ="https://platform-config-backup-prod.vendor.example/config.json";
	private static String sdkCdnEndpoint_backup_sandbox ="https://platform-config-backup-sandbox.vendor.example/config.json";
	/**
	 * Must end with a slash, because getResourceEndpoint appends the environment directly after
	 * it.
	 */
	private static String sdkResourceCdnEndpoint="https://sdk-prod.vendor.example/cdn/";


	/**
	 * 更新运行时常量
	 * @param settings
	 */
	public static void update (CGSettings settings) {
		// Null settings leave every value unchanged.
		if (settings==null){
            return;
		}
		String pv = settings.getPassprotVersion();
		if (!TextUtils.isEmpty(pv)) {
			passportVersion = pv;
		}

		CGSettings.PlatformType platformType = settings.getPlatformType();
		if(platformType != null){
			platform = platformType.name();
		}
		String cv = settings.getConfigVersion();
		if (!TextUtils.isEmpty(cv)) {
			configVersion = cv;
		}
		// Sandbox turns logging on, and every other environment turns it off.
		if ("sandbox".equals(environment)) {
			configEndpoint = configEndpoint.replace("${env}", "-" + environment);
            LogUtil.setLOG(true);
        } else {
			if (ContextConstantUtils.IS_CHINA) {
				// China production replaces the whole URL, so it also overwrites any earlier
				// setConfigEndpoint.
				configEndpoint = configEndpointChina;
			} else {
				configEndpoint = configEndpoint.replace("${env}", "-prod");
			}
            LogUtil.setLOG(false);
        }

		String ce = settings.getConfigEndpoint();
		if (!TextUtils.isEmpty(ce)) {
			// An endpoint from settings wins over everything above. It is used as given, without
			// the "/api/config" suffix that setConfigEndpoint adds.
			configEndpoint = ce;

		}


		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "Note: You're changing the SDK's settings, be careful of what you're doing.\n" +
				"------------------------------\n" +
				" # Passport Version: %s\n" +
				" # Config API Endpoint: %s\n" +
				" # Config Version: %s\n" +
				" # Environment: %s\n" +
				"------------------------------" , passportVersion, configEndpoint, configVersion, environment));

		// 沙盒环境下弹出提示，提醒接入方上线前切换环境
		if (environment.equals("sandbox")){

			// The toast appears only when there is a current Activity. It is posted to the UI
			// thread because a Toast needs a Looper thread.
			final Activity activity = ContextConstantUtils.getCurrentActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "[vendor sdk] you app has in sandbox enviroment,If you are publishing your app, Please modify the environment to production", Toast.LENGTH_LONG).show();
					}
				});
			}

		}

	}

    /**
     * 平台
     * @return
     */
    public static String getPlatform() {
        return platform;
    }

    public static String getConfigEndpoint(String env) {
		// Returns the stored endpoint whatever env is passed.
		return configEndpoint;
	}

	public static String getConfigVersion() {
		return configVersion;
	}

	public static String getEnvironment() {
		return environment;
	}

	public static void setEnvironment(String environment) {
		RuntimeConstantsUtils.environment = environment;
	}

	public static boolean isProduction() {
		return production;
	}

	public static void setProduction(boolean production) {
		RuntimeConstantsUtils.production = production;
	}

	public static String getPassportClientEndpoint() {
        return passportEndpoint.replace("${env}", environment.equals("production") ? "prod" : environment) + "/client_api.php?ver=" + passportVersion;
	}

	public static String getPassportServerEndpoint() {
        return passportEndpoint.replace("${env}", environment.equals("production") ? "prod" : environment) + "/server_api.php";
	}
    public static void setChinaPassportEndpoint(String chinaPassportEndpoint) {
        RuntimeConstantsUtils.chinaPassportEndpoint = chinaPassportEndpoint;
    }

	public static String getChinaPassportClientEndpoint() {
		// Until setChinaPassportEndpoint is called, this is just "/client_api.php?ver=5".
		return chinaPassportEndpoint + "/client_api.php?ver=" + chinaPassportVersion;
	}

	public static String getChinaPassportServerEndpoint() {
		return chinaPassportEndpoint + "/server_api.php";
	}
    public static void setPassportClientEndpoint(String passportUrl) {
        // Replaces the template shared by both passport getters. A URL without ${env} then ignores
        // the environment.
        RuntimeConstantsUtils.passportEndpoint = passportUrl;
    }

	public static String getPassportVersion() {
		return passportVersion;
	}

	public static String getLanguageCode() {
		return SystemUtil.getLanguageCode();
	}

	public static String getLanguageTag() {
		return SystemUtil.getLanguageTag();
	}

    public static void setConfigEndpointBackup(String backupUrl) {

		if (backupUrl.endsWith("/")){
			configEndpoint_backup=backupUrl+"api/config";
		}else {
			configEndpoint_backup=backupUrl+"/api/config";
		}

    }
	public static void setConfigEndpoint(String configUrl) {

		// Overwrites the template. A later update in China production, or one with an endpoint in
		// settings, replaces this value again.
		if (configUrl.endsWith("/")){
			configEndpoint=configUrl+"api/config";
		}else {
			configEndpoint=configUrl+"/api/config";
		}

	}

	public static String getResourceEndpoint(String sdkVersion,String language) {
		if (TextUtils.isEmpty(language)) {
			// An empty language falls back to the device's default language.
			language = Locale.getDefault().getLanguage();
			// 做繁简体处理
		}

		// SDK language codes are mapped to Android resource qualifiers such as pt-rBR.
		if (language.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Portuguese))){
			language="pt-rBR";
		}else if (language.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.SimplifiedChinese))){
			language="zh-rCN";
		}else if (language.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese))){
			language="zh-rTW";
		}else if (language.equals("zh")){
			// A bare "zh" becomes zh-rCN only for country CN. Any other country, empty included,
			// gives zh-rTW.
			Locale defaultLocal = Locale.getDefault();
			String country = defaultLocal.getCountry();
			boolean isZH = country.equals("CN");
			if (isZH) {
				language="zh-rCN";
			} else {
				language="zh-rTW";
			}
		}


		// English uses the plain "values" folder.
		String addInfo = language.equals("en") ? "" : String.format(Locale.getDefault(), "-%s", language);

		return String.format("%s%s/%s/android/values%s/fp__strings.xml", sdkResourceCdnEndpoint,environment, sdkVersion, addInfo);
	}

	public static String getCdnUrl(boolean isProduction) {
		return isProduction ? sdkCdnEndpoint_prod : sdkCdnEndpoint_sandbox;
	}
	public static String getCdnbackUpUrl(boolean isProduction) {
		return isProduction ? sdkCdnEndpoint_backup_prod: sdkCdnEndpoint_backup_sandbox;
	}
	public static void setResourceCdnUrl(String resourceCdnUrl) {
		sdkResourceCdnEndpoint = resourceCdnUrl;
	}

	public static String getResourceCdnUrl() {

		return sdkResourceCdnEndpoint;
	}

    /**
     * 需要保证备份地址有值
     * @return
     */
	public static String getConfigEndpointBackup() {
		// Empty until setConfigEndpointBackup is called.
		return configEndpoint_backup;
	}

	/**
	 * 是否启用备份地址
	 * @return
	 */
    public static boolean isUseBackup() {
        // Only stored here. Choosing between the main and backup endpoints is left to callers.
        return isUseBackup;
    }

    public static void setUseBackup(boolean useBackup) {
        isUseBackup = useBackup;
    }
	public static void setRequestHeaderHM(HashMap<String,String> hm) {
		// A null or empty map is ignored, so headers set earlier stay in place.
		if (hm != null && hm.size() > 0) {
			ContextConstantUtils.setRequestHeaderHM(hm);
		}
	}


	public static String getChinaCDNBackup(boolean isproduction) {

    	// The flag comes from the caller and is separate from the production field.
    	if (isproduction) {
    		return chinaCDNEndpoint_backup;
		} else {
    		return chinaCDNEndpoint_sandbox_backup;
		}
	}

	public static String getChinaCDNUrl(boolean isproduction) {
    	if (isproduction) {
    		return chinaCDNEndpoint;
		} else {
    		return chinaCDNEndpoint_sandbox;
		}
	}


}
