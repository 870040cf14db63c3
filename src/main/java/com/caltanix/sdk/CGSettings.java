/*
 * Holds the environment chosen through productionFactory or sandboxFactory, with platform fixed to
 * android and optional version and endpoint strings. CGSdk.install reads the environment, hands
 * the whole object to RuntimeConstantsUtils.update and logs toJsonString.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

/**
 * SDK 安装设置：运行环境、平台，以及可覆盖的协议版本与配置地址（为空时使用默认值）
 */
public class CGSettings implements Proguard {

    public enum EnviromentType {
        Production, Sandbox
    }

    /**
     * 名称即平台字符串
     */
    public enum PlatformType {
        android
    }

    private final EnviromentType enviromentType;
    private PlatformType platformType = PlatformType.android;
    private String passprotVersion;
    private String configVersion;
    private String configEndpoint;

    /**
     * Private, so the two factories are the only way to build settings.
     */
    private CGSettings(EnviromentType enviromentType) {
        this.enviromentType = enviromentType;
    }

    public static CGSettings productionFactory() {
        return new CGSettings(EnviromentType.Production);
    }

    public static CGSettings sandboxFactory() {
        return new CGSettings(EnviromentType.Sandbox);
    }

    public EnviromentType getEnviromentType() {
        return enviromentType;
    }

    public PlatformType getPlatformType() {
        return platformType;
    }

    public String getPassprotVersion() {
        return passprotVersion;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public String getConfigEndpoint() {
        return configEndpoint;
    }

    /**
     * E.g. sandboxFactory().toJsonString() has environment "Sandbox" and platform "android"; the
     * enum names are used as they stand.
     */
    public String toJsonString() {
        JsonObject json = new JsonObject();
        json.addProperty("environment", enviromentType.name());
        json.addProperty("platform", platformType.name());
        json.addProperty("passport_version", passprotVersion);
        json.addProperty("config_version", configVersion);
        json.addProperty("config_endpoint", configEndpoint);
        return json.toString();
    }
}
