/*
 * A process-wide singleton front end for short-link work that checks arguments and passes each
 * call to one CGInnerPeresenter it owns. The config-and-callback methods reject a null argument by
 * writing an error log through LogUtil.terminal and return without reaching the presenter. The
 * payload lookups and the deep-link parser log at most and then forward at once. onResume and
 * onDestroy are passed through unchanged, so every caller of getInstance shares the same presenter
 * state.
 */
package com.caltanix.sdk.shortlink;

import android.net.Uri;

import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkBaseConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

public class CGShortLinkManager {

    public static final String LOG_TAG = "CGShortLinkManager";

    /**
     * Created once together with the singleton, so every public method below talks to the same
     * presenter instance.
     */
    private CGInnerPeresenter mPeresenter = new CGInnerPeresenter();

    /**
     * Eagerly built when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final CGShortLinkManager instance = new CGShortLinkManager();
    private CGShortLinkManager() {
    }

    /**
     * 获取单例
     * @return CGShortLinkManager
     */
    public static CGShortLinkManager getInstance() {
        return instance;
    }

    /**
     * 设置被唤起后获取Payload的回调设置
     * @param mConfig CGShortLinkMonitorPayloadConfig
     * @param mshortLinkResultHandler 回调
     */
    public void setDelegateMonitorPayloadWithConfig(CGShortLinkMonitorPayloadConfig mConfig, ICGPayLoadResultHandler mshortLinkResultHandler){
        if (mConfig == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("setDelegateMonitorPayloadWithConfig").logs("CGShortLinkMonitorPayloadConfig is null.").build());
            return;
        }
        // Checked after the config, so when both arguments are null only the config error is
        // logged.
        if (mshortLinkResultHandler == null){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("setDelegateMonitorPayloadWithConfig").logs("ICGPayLoadResultHandler is null.").build());
            return;
        }
        mPeresenter.setDelegateMonitorPayloadWithConfig(mConfig, mshortLinkResultHandler);
    }


    /**
     * 通过Config构建短链接
     * @param mBaseConfig 配置文件基类
     * @param mIcgBuildShortLinkResultHandler 回调
     */
    public void buildShortLinkWithConfig(CGShortLinkBaseConfig mBaseConfig, ICGBuildShortLinkResultHandler mIcgBuildShortLinkResultHandler) {
        // The check order here is the reverse of the payload setup: with both arguments null, only
        // the handler error is logged.
        if (mIcgBuildShortLinkResultHandler == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("buildShortLinkWithConfig").logs("ICGBuildShortLinkResultHandler is null.").build());
            return;
        }

        if ( mBaseConfig == null ) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("buildShortLinkWithConfig").logs("CGShortLinkBaseConfig is null.").build());
            return;
        }
        mPeresenter.buildShortLinkWithConfig(mBaseConfig,mIcgBuildShortLinkResultHandler);
    }

    /**
     * 按类型手动获取 Payload
     * @param mType 短链接类型
     */
    public void getPayloadWithType(CGBuildShortLinkType mType){
        // mType.name() is evaluated before anything is forwarded, so a null type throws
        // NullPointerException and the presenter is never called.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("getPayloadWithType").logs("getPayloadWithType:" + mType.name()).build());
        mPeresenter.getPayloadWithType(mType);
    }

    /**
     * 按类型从缓存获取 Payload
     * @param mType 短链接类型
     */
    public void getPayloadWithCache(CGBuildShortLinkType mType){
        // Logs under the method name getPayloadWithType with the same text as the manual lookup,
        // and a null type throws here just the same.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("getPayloadWithType").logs("getPayloadWithType:" + mType.name()).build());
        mPeresenter.getPayloadWithCache(mType);
    }


    /**
     * 解析启动时的延迟深度链接 Payload
     * @param uri 深度链接
     */
    public void parseDelayDeeplinkPayload(Uri uri){
        // No null check is made here; any handling of a null uri is left to the presenter.
        mPeresenter.parseDelayDeeplinkPayload(uri);
    }

    public void onResume(){
        mPeresenter.onResume();
    }

    public void onDestroy(){
        mPeresenter.onDestroy();
    }


}
