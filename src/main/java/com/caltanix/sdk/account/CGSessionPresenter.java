/*
 * Manages the login session against a remote account service. open decides whether a stored
 * session is reported closed, checked with the server through checkSessionToNet, or answered from
 * its local state. The two authenticate methods send login or bind requests and, on success,
 * rebuild and save the session from the request parameters and the server response, then report to
 * the global account presenter or to a tryBind listener. Every method works on the one static
 * currentSession, so each request's result replaces state that the other methods later read.
 * deActive ends any social login and wipes per-user keys before clearing the session.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the session hooks declared by CGSessionContainer. open, checkSessionToNet, deActive,
 * both authenticate variants and socialUserInfoUpdate return at once when currentSession is null,
 * so in that case no request is sent and no callback fires.
 */
class CGSessionPresenter extends CGSessionContainer {
  private static final String LOG_TAG = CGSessionPresenter.class.getSimpleName();

  /**
   * Static, so every instance of this presenter reads and writes the same session object, fetched
   * once when the class is initialised.
   */
  private static CGLoginSession currentSession = CGLoginSession.getInstance();

  /**
   * Only these top-level keys are masked before logging; nested objects and other key names are
   * written to the log unchanged.
   */
  private static final String[] LOG_MASKED_KEYS = {"access_token", "session_key"};

  /**
   * Returns a masked string and leaves the caller's object alone: it re-parses source.toString()
   * into a separate JSONObject, so the response still holds the real session_key that authenticate
   * reads later. Null input gives null, and a parse failure gives "{}", so a log call never throws
   * from here. Example: {"fpid":"7","session_key":"abc"} is logged with session_key shown as ***.
   */
  private static String maskForLog(JSONObject source) {
    if (source == null) return null;
    try {
      JSONObject copy = new JSONObject(source.toString());
      for (String key : LOG_MASKED_KEYS) {
        if (copy.has(key)) {
          // has() is also true for a key holding JSON null, so a null token is masked as well.
          copy.put(key, "***");
        }
      }
      return copy.toString();
    } catch (JSONException e) {
      return "{}";
    }
  }

  @Override
  protected void checkSessionToNet() {
    if (currentSession == null) return;
    // Read before the request, so the callback uses the account type that was current when the
    // check started.
    final CGAccountType accountType = currentSession.getAccountType();

    Map<String, String> parameters = new HashMap<>();
    parameters.put("method", "check_session");
    parameters.put("session_key", currentSession.getSessionKey());
    RequestHelper.request(parameters, true, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject response) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkSessionToNet").eTag("check_session").eventParams(accountType != null ? accountType.getSocialType() : null)
            .logs("session check："+maskForLog(response)).build());

        try {
          // A missing fpid is handled like a mismatch and goes to the clear-and-report-false
          // branch. equals is called on the response value, so a null stored fpid does not throw
          // here.
          if (response.has("fpid") && response.getString("fpid").equals(currentSession.getFpid())) {
            if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
              Bundle param = new Bundle();
              param.putString("social_type", accountType.getSocialType());

              // The reflective call's result is cast and unboxed; the social provider decides
              // whether a session the server accepted becomes Active.
              if ((Boolean)CGDataControl.callApi("Social.isUserLoggedIn", new Class[] {Bundle.class}, param)) {
                currentSession.setState(CGSessionBase.State.Active);
                CGAccountGlobalPresenter.getInstance().onOpenSession(true);
              } else {
                // The server accepted the session but the provider login is gone, so the state
                // drops to Opened without clearing the stored fields. The fpid-mismatch branch
                // does clear them.
                currentSession.setState(CGSessionBase.State.Opened);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkSessionToNet").eTag("check_session").eventParams(accountType != null ? accountType.getSocialType() : null)
                        .logs("Social session expired").build());
                CGAccountGlobalPresenter.getInstance().onOpenSession(false);
              }
            } else {
              currentSession.setState(CGSessionBase.State.Active);
              CGAccountGlobalPresenter.getInstance().onOpenSession(true);
            }
          } else {
            // The server returned a different user or none, so the local session data is
            // discarded.
            currentSession.clear();
            CGAccountGlobalPresenter.getInstance().onOpenSession(false);
          }

        } catch (JSONException e) {
          e.printStackTrace();
          // A malformed response is handled like a rejected session: the state becomes Opened, the
          // data is cleared and the open is reported as failed.
          currentSession.setState(CGSessionBase.State.Opened);
          currentSession.clear();
          CGAccountGlobalPresenter.getInstance().onOpenSession(false);
        }
      }

      @Override
      public void onError(CGError err) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("checkSessionToNet").eTag("check_session").errorCode(err.getErrCode())
            .logs("session check error："+err.toJsonString()).build());
        // A request error keeps the stored session fields (no clear); only the state is lowered to
        // Opened.
        currentSession.setState(CGSessionBase.State.Opened);
        CGAccountGlobalPresenter.getInstance().onOpenSession(false);
      }
    });
  }

  @Override
  public void deActive() {
    if (currentSession == null) return;
    CGAccountType accountType = currentSession.getAccountType();
    // Only social account types have a provider login to end; other groups go straight to the
    // storage wipe.
    if (accountType != null && accountType.getGroup().equals(CGAccountType.Group.Social)) {
      Bundle param = new Bundle();
      param.putString("social_type", accountType.getSocialType());
      CGDataControl.callApi("Social.logout", new Class[] {Bundle.class}, param);
    }

    // The key is built from the fpid before clear() runs and matches the key authenticate saves
    // under: fpid 42 gives 42_pgs_id.
    LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(),String.format("%s_pgs_id", currentSession.getFpid()));
    LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(),"conflict_pgs_id");

    currentSession.clear();
  }

  @Override
  protected void open() {
    if (currentSession == null) return;
    // Only the sign of the expiry is tested; a positive expiry that is already in the past still
    // reaches the server check or the local isActive answer.
    if (currentSession.getExpireOn() <= 0) {
      currentSession.setState(CGSessionBase.State.Opened);
      CGAccountGlobalPresenter.getInstance().onOpenSession(false);
    } else if (CGAccountGlobalPresenter.getInstance().isEnableCheckSession()) {
      checkSessionToNet();
    } else {
      CGAccountGlobalPresenter.getInstance().onOpenSession(currentSession.isActive());
    }
  }

  @Override
  protected void authenticate(final CGAccountType accountType, final Map<String, String> parameters) {
    if (currentSession == null) return;

    // Captured before the request because the success handler clears and rewrites the session.
    // These values are what tell a bind on an active session from a fresh login.
    final boolean oldStateIsActive = currentSession.isActive();
    final String oldFpid = currentSession.getFpid();

    RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject response) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-login-callback")
                .eventParams(maskForLog(new JSONObject(parameters)))
                .currentState("success")
                .logs("[caltanix] login:"+maskForLog(response)).build());

        try {
          // A different fpid counts as a conflict only when a session was already active; with no
          // active session any returned user is accepted.
          if (oldStateIsActive && response.has("fpid")) {
            String newFpid = response.getString("fpid");

            // Precondition: an active session has a non-null fpid, because equals is called on
            // oldFpid.
            if (!oldFpid.equals(newFpid)) {
              // The provider login just used belongs to another game user, so it is ended before
              // the error is reported.
              if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                Bundle param = new Bundle();
                param.putString("social_type", accountType.getSocialType());
                CGDataControl.callApi("Social.logout", new Class[] {Bundle.class}, param);
              }

              // Extra data for the caller holds the platform id that was sent and the fpid that
              // already owns it, stored on the error as a JSON string. Example:
              // {"platform_id":"p1","bound_id":"99"}.
              JSONObject accountExtra = new JSONObject();
              if (parameters.containsKey("platform_id")) {
                accountExtra.put("platform_id", parameters.get("platform_id"));
              }
              if (!TextUtils.isEmpty(newFpid)) {
                accountExtra.put("bound_id", newFpid);
              }
              CGError error;
              // Facebook, Naver and Google get their own codes; every other type gets the generic
              // AccountBoundToOther. Unlike the bind variant below, this includes Twitter.
              switch (accountType) {
                case Facebook:
                  error = CGError.FacebookAccountBoundToOther;
                  break;
                case Naver:
                  error = CGError.NaverAccountBoundToOther;
                  break;
                case Google:
                  error = CGError.GoogleAccountBoundToOther;
                  break;
                default:
                  error = CGError.AccountBoundToOther;
              }
              error.setExtra(accountExtra.toString());

              CGAccountGlobalPresenter.getInstance().onBindAccountError(error);
              // Returns without touching the session, so the user who was active before stays
              // logged in.
              return;
            }
          }

          // From here the session is rebuilt. It is cleared first so that fields of the previous
          // account do not carry over into the new one.
          currentSession.clear();
          currentSession.setAccountType(accountType);

          // acctType is used only by the created_ts user update below; it stays null for the
          // Express, Platform and Mobile groups.
          String acctType = null;
          // Social logins take their identity fields from the request parameters the caller
          // supplied, not from the response.
          if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            currentSession.setSnsId(parameters.get("platform_id"));
            currentSession.setSnsPlatform(accountType.name());
            currentSession.setSnsName(parameters.get("platform_name"));
            currentSession.setSnsAccessToken(parameters.get("access_token"));
            currentSession.setEmail(parameters.get("platform_email"));
            acctType = parameters.get("social_type");
          } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
            currentSession.setEmail(parameters.get("email"));
            acctType = "email";
          } else if (accountType.getGroup().equals(CGAccountType.Group.Express) || accountType.getGroup().equals(CGAccountType.Group.Platform)) {
            if(response.has("email") && !response.isNull("email") && LibStringUtil.isEmail(response.getString("email"))){
              currentSession.setEmail(response.getString("email"));
            }
            if(response.has("mobile") && !TextUtils.isEmpty(response.getString("mobile"))) {
              currentSession.setMobile(response.getString("mobile"));
            }
            if(response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
              currentSession.setCsc(response.getString("csc"));
            }
          } else if (accountType.getGroup().equals(CGAccountType.Group.Mobile))  {
            // Mobile logins copy the number and csc from the request parameters.
            currentSession.setMobile(parameters.get("mobile"));
            currentSession.setCsc(parameters.get("csc"));
          }

          // getString throws JSONException when fpid or session_key is missing. Control then goes
          // to the catch block after the session has already been cleared.
          final String fpid = response.getString("fpid");
          currentSession.setFpid(fpid);
          ContextConstantUtils.getCurrentUser().setUid(fpid);
          currentSession.setSessionKey(response.getString("session_key"));
          // The expiry is stored in absolute seconds: the current millis are truncated to seconds,
          // then the relative lifetime is added. Example: 10,500 ms and session_expire_in 3600
          // give 10 + 3600 = 3610.
          currentSession.setExpireOn((System.currentTimeMillis() / 1000) + response.getLong("session_expire_in"));
          currentSession.setState(CGSessionBase.State.Active);

          // An email that is present but JSON null wipes the stored value instead of saving the
          // text "null".
          if (response.has("email") && !response.isNull("email")) {
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
          } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
          }
          // Saved once every field and the state are set; the PGS id, created_ts and callbacks
          // below run after the save.
          currentSession.save();

          // Each entry containing google-pgs: has that text removed and is stored under
          // <fpid>_pgs_id. If there are several such entries, the last one wins. Example:
          // google-pgs:abc with fpid 42 saves abc under 42_pgs_id.
          if (response.has("platform_ids")) {
            JSONArray platformIDs =  response.getJSONArray("platform_ids");
            int len = platformIDs.length();

            for(int i = 0; i < len; i++) {
              String platformId = platformIDs.getString(i);
              if (platformId.contains("google-pgs:")) {
                String pgsId = platformId.replace("google-pgs:", "");
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),String.format("%s_pgs_id", currentSession.getFpid()), pgsId);
              }
            }
          }

          // A created_ts of "0" is treated as absent. The stored copy converts seconds to
          // milliseconds, so "1600" becomes 1600000.
          if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
            ContextConstantUtils.getCurrentUser().update(acctType, currentSession.getSnsId(), currentSession.getEmail(), response.getString("created_ts"));
            JSONObject created_ts = new JSONObject();
            created_ts.put("fpid", currentSession.getFpid());
            created_ts.put("created_ts", Long.parseLong(response.getString("created_ts"),10)*1000);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("created_ts:" + created_ts.toString()).build());
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", created_ts.toString());
          }


          // Only matters on the guest-first route below: a new user goes on to
          // bind(CGAccountType.Googlepgs), an existing user to loginWithPGSPrior.
          boolean isNewUser = false;

          if (response.has("is_new") && response.getBoolean("is_new")) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("success")
                    .logs("new_user fpid"+fpid).build());
            isNewUser = true;
            CGDataControl.logNewUser(fpid);
          } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("success")
                    .logs("not new_user fpid"+fpid).build());
          }
          // Social logins report the profile fields supplied in the request (pic, name, email,
          // gender), plus social_type, as a trace event; keys missing from the request are left
          // out.
          if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            //上报 Social 用户信息
            JSONObject paramsData = new JSONObject();
            if (parameters.containsKey("pic")) {
              paramsData.put("pic", parameters.get("pic").toString());
            }
            if (parameters.containsKey("platform_name")) {
              paramsData.put("name", parameters.get("platform_name").toString());
            }
            if (parameters.containsKey("platform_email")) {
              paramsData.put("email", parameters.get("platform_email").toString());
            }
            if (parameters.containsKey("gender")) {
              paramsData.put("gender", parameters.get("gender").toString());
            }
            paramsData.put("social_type", accountType.getSocialType());

            CGDataControl.traceData("BiKpiDscDataEvent", paramsData, 4);
          }


          // There are three routes. An active session before the request means a bind.
          // bindNeedLoginCallback marks a bind started from the guest-first route below; it ends
          // with onLoginSuccess instead of onBindAccountSuccess and resets the flag.
          if (oldStateIsActive) {
            if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback){
              LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                      .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-login-pgs-callback")
                      .eventParams(accountType.getSocialType())
                      .currentState("success")
                      .logs("bindNeedLoginCallback onLoginSuccess fpid:" + currentSession.getFpid()).build());

              CGAccountGlobalPresenter.getInstance().onLoginSuccess(currentSession);
              CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback=false;
              // Returns before the cg_code handling, so a cg_code is not acted on along this
              // route.
              return;
            } else {
              CGAccountGlobalPresenter.getInstance().onBindAccountSuccess(currentSession);
            }
          } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("success")
                    .logs("login success fpid:" + currentSession.getFpid()).build());
            // needGuestFirst is used once: it is reset before either follow-up, and both
            // follow-ups return here without calling onLoginSuccess.
            if (CGAccountGlobalPresenter.getInstance().needGuestFirst) {
              CGAccountGlobalPresenter.getInstance().needGuestFirst = false;
              if (isNewUser) {
                // Set before bind, so that when the bind result comes back through this method
                // with an active session, it is reported as a login success.
                CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = true;
                CGAccountGlobalPresenter.getInstance().bind(CGAccountType.Googlepgs);
                return;
              } else {
                CGAccountGlobalPresenter.getInstance().jumpPGSFirst = true;
                CGAccountGlobalPresenter.getInstance().loginWithPGSPrior();
                return;
              }
            } else {
              CGAccountGlobalPresenter.getInstance().onLoginSuccess(currentSession);
            }
          }

         // Runs after the success callbacks of an ordinary bind or a plain login. cgid is the
         // first platform_ids entry containing cgid:, with that text removed, or null when there
         // is none. Example: ["x:1","cgid:77"] gives 77.
         if (response.has("cg_code")) {
            String cg_code = response.getString("cg_code");
            JSONArray platformIDs =  response.getJSONArray("platform_ids");
            int len = platformIDs.length();
            String cgid = null;
            for(int i = 0; i < len; i++) {
              String platformId = platformIDs.getString(i);
              if (platformId.contains("cgid:")) {
                cgid = platformId.replace("cgid:", "");
                break;
              }
            }

           CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid,cg_code,fpid);
           return;
         }
        }
        catch (JSONException e) {
          // Any missing or mistyped field ends up here, possibly after the session was cleared.
          // The error goes to the callback the success would have used: a bind-need-login or plain
          // login reports onLoginError, an ordinary bind reports onBindAccountError.
          e.printStackTrace();
          LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                  .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(CGError.FailedToParseAccountResponse.getErrCode()).methodName("authenticate").eTag("account-login-callback")
                  .eventParams(accountType.getSocialType())
                  .logs("onLoginError error ： "+e.getMessage()).build());
          if (oldStateIsActive) {
            if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback){
              LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                      .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(CGError.FailedToParseAccountResponse.getErrCode()).methodName("authenticate").eTag("account-login-pgs-callback")
                      .eventParams(accountType.getSocialType())
                      .logs("bindNeedLoginCallback onLoginError error ： "+e.getMessage()).build());
              CGAccountGlobalPresenter.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
              // Reset so that a later bind is not taken for one started by the guest-first route.
              CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback=false;
            } else {
              CGAccountGlobalPresenter.getInstance().onBindAccountError(CGError.FailedToParseAccountResponse);
            }
          } else {
            CGAccountGlobalPresenter.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
          }

        }
      }

      // A request failure is routed like a parse failure but carries the server's error. Only the
      // bind-need-login route returns early, so the Google token check below runs for ordinary
      // binds and logins.
      @Override
      public void onError(CGError err) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-login-callback")
                .eventParams(accountType.getSocialType()).logs("login error:"+err.toJsonString()).build());
        if (oldStateIsActive) {
          if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(CGError.FailedToParseAccountResponse.getErrCode()).methodName("authenticate").eTag("account-login-pgs-callback")
                    .eventParams(accountType.getSocialType())
                    .logs("bindNeedLoginCallback onLoginError error ： "+err.toJsonString()).build());
            CGAccountGlobalPresenter.getInstance().onLoginError(err);
            CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback=false;
            return;
          } else {
            CGAccountGlobalPresenter.getInstance().onBindAccountError(err);
          }
        } else {
          CGAccountGlobalPresenter.getInstance().onLoginError(err);
        }

        // An invalid platform token on a Google login also logs the whole account out through
        // CGAccount.
        if (CGError.InvalidPlatformToken.getErrCode() == err.getErrCode() && CGAccountType.Google.equals(accountType)) {
          CGAccount.getInstance().logout();
        }
      }
    });
  }

  @Override
  protected void authenticate(final CGAccountType accountType, final Map<String, String> parameters, final CGAccount.tryBind bind3rd,final boolean isLogin) {
    if (currentSession == null) return;

    final boolean oldStateIsActive = currentSession.isActive();
    final String oldFpid = currentSession.getFpid();

    RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject response) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                .eventParams(accountType.getSocialType())
                .currentState("success")
                .logs("[caltanix] login:"+maskForLog(response)).build());

        try {

          //isLogin 如果为true 这里会执行一个登出操作
          if (!isLogin){
            if (oldStateIsActive && response.has("fpid")) {
              String newFpid = response.getString("fpid");

              if (!oldFpid.equals(newFpid)) {
                // The provider logout here happens only for social types when no tryBind listener
                // was passed.
                if (accountType.getGroup().equals(CGAccountType.Group.Social) && null == bind3rd) {
                  Bundle param = new Bundle();
                  param.putString("social_type", accountType.getSocialType());
                  CGDataControl.callApi("Social.logout", new Class[] {Bundle.class}, param);
                }

                // Unlike the login flow, the extra here is just the raw platform_id string, or
                // null when the key is missing.
                String  accountExtra =null;
                if (parameters.containsKey("platform_id")) {
                  accountExtra = parameters.get("platform_id");
                }

                CGError error;
                // Same mapping as the login flow, plus a Twitter-specific code.
                switch (accountType) {
                  case Facebook:
                    error = CGError.FacebookAccountBoundToOther;
                    break;
                  case Naver:
                    error = CGError.NaverAccountBoundToOther;
                    break;
                  case Google:
                    error = CGError.GoogleAccountBoundToOther;
                    break;
                  case Twitter:
                    error = CGError.TwitterAccountBoundToOther;
                    break;
                  default:
                    error = CGError.AccountBoundToOther;
                }
                error.setExtra(accountExtra);

                // Writes the conflicting fpid (or an empty string) back into the caller's
                // parameters map before the error callback, so that map must be mutable.
                if(newFpid!=null){
                  parameters.put("fpid",newFpid);
                }else {
                  parameters.put("fpid","");
                }

                bind3rd.tryBindError(error);
                return;
              }
            }
          } else {
            // Login-mode calls end the previous user's tracking before the session is replaced.
            CGDataControl.logUserLogout();
          }

          currentSession.clear();
          currentSession.setAccountType(accountType);

          String acctType = null;
          if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            currentSession.setSnsId(parameters.get("platform_id"));
            currentSession.setSnsPlatform(accountType.name());
            currentSession.setSnsName(parameters.get("platform_name"));
            currentSession.setSnsAccessToken(parameters.get("access_token"));
            currentSession.setEmail(parameters.get("platform_email"));
            acctType = parameters.get("social_type");
          } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
            currentSession.setEmail(parameters.get("email"));
            acctType = "email";
          } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
            if(response.has("email") && !response.isNull("email") && LibStringUtil.isEmail(response.getString("email"))){
              currentSession.setEmail(response.getString("email"));
            }
            if(response.has("mobile") && !response.isNull("mobile")) {
              currentSession.setMobile(response.getString("mobile"));
            }
            if(response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
              currentSession.setCsc(response.getString("csc"));
            }
          } else if (accountType.getGroup().equals(CGAccountType.Group.Mobile))  {
              currentSession.setMobile(parameters.get("mobile"));
              currentSession.setCsc(parameters.get("csc"));
          }

          String fpid = response.getString("fpid");
          currentSession.setFpid(fpid);
          ContextConstantUtils.getCurrentUser().setUid(fpid);
          currentSession.setSessionKey(response.getString("session_key"));
          // Same absolute-seconds expiry as the login flow: truncated current seconds plus
          // session_expire_in.
          currentSession.setExpireOn((System.currentTimeMillis() / 1000) + response.getLong("session_expire_in"));
          currentSession.setState(CGSessionBase.State.Active);

          if (response.has("email") && !response.isNull("email")) {
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
          } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
          }
          currentSession.save();

          if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
            ContextConstantUtils.getCurrentUser().update(acctType, currentSession.getSnsId(), currentSession.getEmail(), response.getString("created_ts"));
            JSONObject created_ts = new JSONObject();
            created_ts.put("fpid", currentSession.getFpid());
            created_ts.put("created_ts", Long.parseLong(response.getString("created_ts"),10)*1000);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("created_ts:" + created_ts.toString()).build());
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", created_ts.toString());
          }

          if (response.has("is_new") && response.getBoolean("is_new")) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("success")
                    .logs("new_user fpid :"+fpid).build());
            CGDataControl.logNewUser(fpid);
          } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("success")
                    .logs("not new_user fpid :"+fpid).build());
          }
          if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            //上报 Social 用户信息
            JSONObject paramsData = new JSONObject();
            if (parameters.containsKey("pic")) {
              paramsData.put("pic", parameters.get("pic").toString());
            }
            if (parameters.containsKey("platform_name")) {
              paramsData.put("name", parameters.get("platform_name").toString());
            }
            if (parameters.containsKey("platform_email")) {
              paramsData.put("email", parameters.get("platform_email").toString());
            }
            if (parameters.containsKey("gender")) {
              paramsData.put("gender", parameters.get("gender").toString());
            }
            paramsData.put("social_type", accountType.getSocialType());

            CGDataControl.traceData("BiKpiDscDataEvent", paramsData, 4);
          }

          // Success is reported before the cg_code check, so the caller is notified even when a
          // cgid auto-login follows.
          bind3rd.tryBindSuccess(currentSession);

          // cgid is taken from the first platform_ids entry containing cgid:, or stays null, as in
          // the login flow.
          if (response.has("cg_code")) {
            String cg_code = response.getString("cg_code");
            JSONArray platformIDs = response.getJSONArray("platform_ids");
            int len = platformIDs.length();
            String cgid = null;
            for (int i = 0; i < len; i++) {
              String platformId = platformIDs.getString(i);
              if (platformId.contains("cgid:")) {
                cgid = platformId.replace("cgid:", "");
                break;
              }
            }

            CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cg_code, fpid);
            return;
          }

          // Reached only without a cg_code: any type other than Cgid drops the locally stored CGid
          // information.
          if (!CGAccountType.Cgid.equals(accountType)) {
            CGIdHelper.getInstance().clearLocalCGidInfo();
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
          LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                  .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-bind-callback")
                  .eventParams(accountType.getSocialType())
                  .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                  .logs("onLoginError error  ="+e.getMessage()).build());
          // Parse failures, including those after the session was already cleared, are reported
          // only to the tryBind listener.
          bind3rd.tryBindError(CGError.FailedToParseAccountResponse);
        }
      }

      // The listener is told first; an invalid Google token then also triggers a logout through
      // the global presenter, where the login flow uses CGAccount instead.
      @Override
      public void onError(CGError err) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-bind-callback")
                .eventParams(accountType.getSocialType()).errorCode(err.getErrCode())
                .logs("login error:"+err.toJsonString()).build());
        bind3rd.tryBindError(err);

        if (CGError.InvalidPlatformToken.getErrCode() == err.getErrCode() && CGAccountType.Google.equals(accountType)) {
          CGAccountGlobalPresenter.getInstance().logout();
        }
      }
    });
  }

  @Override
  protected void socialUserInfoUpdate(JSONObject user) {
    if (currentSession == null) return;

    // accountType is used without a null check below, so this expects a session that has an
    // account type.
    CGAccountType accountType = currentSession.getAccountType();

    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback")
            .eventParams(accountType.getSocialType()).currentState("success").logs("Social Login Success user.toJson = "+maskForLog(user)).build());

    try {
      String userId = String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid"));

      // A profile for a different account is ignored silently.
      if (!userId.equals(currentSession.getSnsId())) {
        return;
      }

      // Email and name are updated separately; a key missing from user leaves the stored value
      // unchanged.
      if (user.has("email")) {
        currentSession.setEmail(user.getString("email"));
      }

      if (user.has("name")) {
        currentSession.setSnsName(user.getString("name"));
      }

    } catch (JSONException e) {
      e.printStackTrace();
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
              .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("login").eTag("account-login-callback")
              .eventParams(accountType.getSocialType())
              .errorCode(CGError.ErrorUnspecific.getErrCode())
              .logs("Social Login error ： "+e.getMessage()).build());
    }
  }

  @Override
  protected void updateGooglePGS(String pgsId,String platform_name,String platform_email){
    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback")
            .errorCode(CGError.ErrorUnspecific.getErrCode())
            .logs("Social updateGooglePGS  playerId： "+pgsId).build());
    Map<String, String> parameters = new HashMap<>();
    parameters.put("method", "bindGooglePgs");
    parameters.put("game_id", ContextConstantUtils.getGameId());
    parameters.put("player_id", pgsId);
    // Null or empty name and email are sent as empty strings, so every parameter has a value.
    parameters.put("platform_name", TextUtils.isEmpty(platform_name) ? "" : platform_name);
    parameters.put("platform_email", TextUtils.isEmpty(platform_email) ? "" : platform_email);
    // Reads the fpid from CGLoginSession.getInstance() directly instead of through currentSession.
    parameters.put("fpid", CGLoginSession.getInstance().getFpid());
    // Built once before the request, so both callbacks log the same parameters that were sent.
    JSONObject requestJson = new JSONObject(parameters);
    RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject response) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback")
                .eventParams(requestJson.toString())
                .logs("Social updateGooglePGS  onSuccess： "+response.toString()).build());
      }

      @Override
      public void onError(CGError cgError) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback")
                .eventParams(requestJson.toString())
                .errorCode(CGError.ErrorUnspecific.getErrCode())
                .logs("Social updateGooglePGS  onError： "+cgError.toJsonString()).build());
      }
    });
  }


  @Override
  protected void toJsonString() {

  }

}
