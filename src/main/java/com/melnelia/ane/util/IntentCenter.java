/*
 * Reads an Activity's current intent to tell how the app was opened: by local, FCM, CMS or reboot
 * push, by an ads link, or by the project deep link. It records a launch type and content, and
 * either forwards the payload to Unity through NAPI.sendUnity or, while NAPI.IsInit is false,
 * keeps it in buffers that the getters expose for later pickup. Push extras take precedence: once
 * push_from is set, the data URI is never examined. Extras from calls with isLaunch true are kept
 * apart from later ones, so getStringDataFromLaunchBundle keeps answering from the launching
 * intent.
 */
package com.melnelia.ane.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melnelia.ane.AppConst;
import com.melnelia.ane.NAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于接收启动信息的类
 */
public class IntentCenter {
  /**
   * Filled only when an ads link arrives before Init.
   */
  private String mAdsReceiveBuffer;
  private String mFacebookReceiveBuffer;
  /**
   * JSON snapshot of the deep link in its raw, decoded and buffered forms; "" if building it
   * failed.
   */
  private String mFacebookReceiveOrignalData;
  /**
   * Written only through its setter.
   */
  private String mFacebookDeferredReceiveBuffer;

  /*-------------------  Getter & Setter  ------------------*/
  public String getFbReceiveBuffer() {
    return mFacebookReceiveBuffer;
  }

  public void setFbReceiveBuffer(String facebookReceiveBuffer) {
    this.mFacebookReceiveBuffer = facebookReceiveBuffer;
  }

  public String getFbReceiveOriData() {
    return mFacebookReceiveOrignalData;
  }

  public void setFbReceiveOriData(String data) {
    this.mFacebookReceiveOrignalData = data;
  }

  public String getFbDeferredReceiveBuffer() {
    return mFacebookDeferredReceiveBuffer;
  }

  public void setFbDeferredReceiveBuffer(String facebookDeferredReceiveBuffer) {
    this.mFacebookDeferredReceiveBuffer = facebookDeferredReceiveBuffer;
  }

  public String getAdsReceiveBuffer() {
    return mAdsReceiveBuffer;
  }

  public void setAdsReceiveBuffer(String googlelAdsReceiveBuffer) {
    this.mAdsReceiveBuffer = googlelAdsReceiveBuffer;
  }

  public int getLaunchType() {
    return mLaunchType;
  }

  public void setLaunchType(int launchType) {
    this.mLaunchType = launchType;
  }

  public String getLaunchContent() {
    return mLaunchContent;
  }

  public String getFirebaseNotificationBuffer() {
    return mFirebaseNotificationBuffer;
  }

  public void setFirebaseNotificationBuffer(String buffer) {
    mFirebaseNotificationBuffer = buffer;
  }

  // region 启动方式信息

  private String mFirebaseNotificationBuffer;

  /** 启动类型 -1-未设置，0-本地推送，2-fcm推送，3-重启后本地推送，4-deeplink，5-cms推送 */
  private int mLaunchType = -1;
  /**
   * Holds the local push type extra for local pushes, or the decoded URI for project deep links.
   */
  private String mLaunchContent;

  /**
   * 推送的type描述
   */
  public enum PushSource {
    /**
     * Matched by name against the push_from extra through toString, for example "FcmPush";
     * renaming a constant breaks that matching.
     */
    LocalPush,
    FcmPush,
    CmsPush,
    LocalPush_Reboot,
    UnKnown,
  }

  /** 当初启动的intent参数 */
  private Bundle mLaunchExtraBundles;
  /** 最新的intent参数 */
  private Bundle mLatestExtraBundles;

  // endregion

  /**
   * 从传入的activity获取intent信息
   */
  public void getIntentInfo(Activity activity,boolean isLaunch) {
    // Any exception in the method is caught and logged through LogCenter.e, which prints even when
    // logging is switched off.
    try {
      Intent intent = activity.getIntent();

      if (intent == null) {
        return;
      }

      // Each launch call replaces the launch bundle; later calls only replace the latest bundle.
      if(isLaunch) {
        mLaunchExtraBundles = intent.getExtras();
      }
      else{
        mLatestExtraBundles = intent.getExtras();
      }

      String pushFrom = intent.getStringExtra(AppConst.PUSH_FROM_KEY);
      String getDeeplinkFromFCM = intent.getStringExtra(AppConst.kFCMDeeplinkKey);
      String fcmJumpUrl = intent.getStringExtra(AppConst.PUSH_JUMP_KEY);


      /*------------------  Launch by push ------------------*/
      if (TextUtils.isEmpty(pushFrom) == false) {
        // --- Active from local push / fcm push
        if (!pushFrom.isEmpty()) {
          if (pushFrom.equals(PushSource.LocalPush.toString())) {
            // is from local notification
            LogCenter.eTest("player coming from local push");
            mLaunchType = 0;

            mLaunchContent = intent.getStringExtra(AppConst.PUSH_LOCAL_TYPE_KEY);
          } else if (pushFrom.equals(PushSource.FcmPush.toString())) {
            // Scene as follows
            // case 1 app not running -> fire push
            // case 2 app is running -> fire push
            // Is from FCM notification(2 possible)
            if (TextUtils.isEmpty(getDeeplinkFromFCM)) {
              // there has no deeplink field, dey let player into game as usual
              LogCenter.eTest("player coming from fcm");
              mLaunchType = 2;
            } else {
              // there has a deeplink field, so we should enter the game from deeplink scene
              LogCenter.eTest("player coming from fcm, but changed to dp");
              mLaunchType = 4;

              // 如果游戏开启了，给值发到游戏
              if (NAPI.IsInit && !TextUtils.isEmpty(getDeeplinkFromFCM)) {
                LogCenter.eTest("send to game");
                // Unity receives the key and the link joined by a comma, for example
                // "open_deeplink,<link>".
                NAPI.sendUnity("TurnFromFirebaseCallBack", AppConst.kFCMDeeplinkKey + "," + getDeeplinkFromFCM);
              }
              return;
            }

          } else if (pushFrom.equals(PushSource.CmsPush.toString())) {
            LogCenter.eTest("player coming from CmsPush");
            mLaunchType = 5;

            // Sent at once only when Unity is ready and the jump URL is non-empty; otherwise the
            // URL, even if empty, is buffered.
            if (NAPI.IsInit == true && TextUtils.isEmpty(fcmJumpUrl) == false) {
              NAPI.sendUnity("TurnFromFirebaseNotification", fcmJumpUrl);
            } else {
              mFirebaseNotificationBuffer = fcmJumpUrl;
            }
          } else if (pushFrom.equals(PushSource.LocalPush_Reboot.toString())) {
            // Is from boot launch
            LogCenter.eTest("player coming from local reboot push");
            mLaunchType = 3;
          }
        }
        // Every non-empty push_from ends here, including unknown values, which leave the launch
        // type unchanged.
        return;
      }


      // check is from activity's intent
      if (intent.getData() == null) {
        // intent has no data
        return;
      }

      // check data type
      Uri data = intent.getData();
      String getDataString = intent.getDataString();
      LogCenter.eTest("intent data = " + getDataString);

      if (data == null) return;
      String scheme = data.getScheme();
      String host = data.getHost();
      String getUriToString = data.toString();
      String getDataStringDecoder;
      try {
        // The whole URI is decoded, so for example "%3D" becomes "=" and "+" becomes a space; if
        // the encoding is unsupported, the raw string is used.
        getDataStringDecoder = URLDecoder.decode(getUriToString, "utf-8");
      } catch (UnsupportedEncodingException e) {
        getDataStringDecoder = getUriToString;
        e.printStackTrace();
      }

      if (TextUtils.isEmpty(getDataStringDecoder)) {
        return;
      }

      // A "googleads" substring anywhere takes precedence over the deep link check and leaves the
      // launch type unchanged.
      if (getDataStringDecoder.contains("googleads")) {
        // from google ads
        LogCenter.eTest("enter from googleAds: " + getDataStringDecoder);

        if (NAPI.IsInit == true) {
          // send to game
          NAPI.sendUnity("TurnFromAdsCallBack", getDataStringDecoder);
        } else {
          mAdsReceiveBuffer = getDataStringDecoder;
        }

      } else if (scheme != null && scheme.equals(AppConst.DeepLink_Project_Scheme_Name) && host != null && host.equals(AppConst.DeepLink_Project_Host_Name)) {
        // active from facebook
        mLaunchType = 4;
        mLaunchContent = getDataStringDecoder;

        // 是否游戏已经 Ready，如果没有，需要存起数据到 buffer，供外部取出
        if (NAPI.IsInit == true && TextUtils.isEmpty(getDataStringDecoder) == false) {
          NAPI.sendUnity("TurnFromFbCallBack", getDataStringDecoder);
          LogCenter.eTest("enter from facebook--> " + getDataStringDecoder);
        } else {
          if (getDataStringDecoder == null || getDataStringDecoder.isEmpty()) {
            mFacebookReceiveBuffer = getUriToString;
          } else {
            mFacebookReceiveBuffer = getDataStringDecoder;
          }

          LogCenter.eTest("enter from facebook, game not init complete--> " + getDataStringDecoder);
        }

        // Any failure while decoding or serialising here leaves the snapshot as "" and does not
        // undo the launch type or buffer set above.
        try {
          // get original Data back
          final Map<String, String> postTable = new HashMap<>();
          postTable.put("GetDataString", getDataString);
          postTable.put("GetUriToString", getUriToString);
          postTable.put("GetDataStringDecoder", URLDecoder.decode(getDataString));
          postTable.put("ReceiveBuffer", mFacebookReceiveBuffer);

          mFacebookReceiveOrignalData = JSON.toJSONString(postTable);
        } catch (Exception e) {
          mFacebookReceiveOrignalData = "";
        }
      }

    } catch (Exception ex) {
      LogCenter.e(ex.getMessage());
    }
  }

  /**
   * 从启动的intent里取出string值<p>
   *   若为空，默认返回空字符
   */
  public String getStringDataFromLaunchBundle(String key){
    if(mLaunchExtraBundles!=null){
      String res = mLaunchExtraBundles.getString(key);
      if(!TextUtils.isEmpty(res)){
        return res;
      }
    }

    return "";
  }
}
