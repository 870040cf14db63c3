/*
 * Decides which log lines reach the Android console and which go to the RUM proxy. Errors always
 * print, while other levels need one of three static flags: LOG, the whitelist flag or the debug
 * flag. The bean-based terminal also picks a RUM event type from the bean's class and skips tags
 * added through setRumBlackListKey. LogToFile records each class-method pair once in a shared JSON
 * map, which stays readable through getLogMap until clearLogSet resets it.
 */
package com.caltanix.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.LogUtils.bean.CGAnrReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil implements Proguard {

		/**
		 * Set only through setLOG, which forces it to true while the SDK verification check is
		 * running.
		 */
		private static boolean LOG;

		private static String LOG_TAG = "🍺[centuryGame]🍺";

		/**
		 * Step counter for LogToFile. It starts at 1 and advances on every call, including calls
		 * whose key is already recorded.
		 */
		private static AtomicInteger logCount = new AtomicInteger(1);

		/**
		 * Created lazily by setRumBlackListKey; a tag in this map suppresses the server_log RUM
		 * event for that tag.
		 */
		private static ConcurrentHashMap<String, String> rumBlackList;

		private static String TOSERVER_NAME = "server_log";

		private static String ANR_NAME = "anr_log";

		/**
		 * Keyed by "className-MethodName". It is null until the first LogToFile call and again
		 * after clearLogSet.
		 */
		private static volatile JSONObject logJson;

		private static AtomicInteger STEP = new AtomicInteger(0);

		public static void terminal(LogUtil.LogType logType, LogUtil.NetLogType netLogType, @NonNull String tag, String msg) {

				// Levels d and m go through d(), which also requires LOG, so with only the
				// whitelist or debug flag set they print nothing.
				if ((LOG) || (IN_WHILE_LIST) || (isDebug) || (logType == LogType.e)) {
						switch (logType) {
								case v:
										Log.v(getTag(tag), msg);
										break;
								case d:
								case m:
										d(tag, msg);
										break;
								case w:
										Log.w(getTag(tag), msg);
										break;
								case e:
										Log.e(getTag(tag), msg);
										break;
						}
				}
		}

		/**
		 * 输出日志，并按类型上报到rum
		 *
		 * @param logBean CGBaseLogBean
		 */
		public static void terminal(CGBaseLogBean logBean) {

				if (logBean == null) {
						terminal(LogType.e, null, LOG_TAG, "trace log fail: log bean is null");
						return;
				}
				String level = logBean.getLogLevel();
				String tag = logBean.getTag();
				String logMsg = logBean.getLogs();

				// Same gating as the enum overload, but levels arrive as strings; a level outside
				// v, d, m, w and e prints nothing.
				if (LOG || IN_WHILE_LIST || isDebug || level.equals("e")) {

						switch (level) {
								case "v":
										Log.v(getTag(tag), logMsg);
										break;
								case "d":
								case "m":
										d(tag, logMsg);
										break;
								case "w":
										Log.w(getTag(tag), logMsg);
										break;
								case "e":
										Log.e(getTag(tag), logMsg);
										break;
						}
				}

				CGRumImpl.RumType rumType = CGRumImpl.RumType.RUM_NORMAL;

				// A payment bean sends a payment event and then continues, so it may also send
				// server_log typed RUM_PAYMENT. An ANR bean returns right after its anr_log event
				// and never reaches the server_log step.
				if (logBean instanceof CGPaymentReportLog) {
						rumType = CGRumImpl.RumType.RUM_PAYMENT;
						CGRumProxy.getInstance().tracePaymentEvent(logBean.mJsonObject);
				} else if (logBean instanceof CGAnrReportLog) {
						rumType = CGRumImpl.RumType.RUM_ANR;
						CGRumProxy.getInstance().traceJosnEvent(ANR_NAME, logBean.mJsonObject, rumType);
						return;
				}

				// Only beans whose type is exactly "rum" produce the server_log event.
				if(logBean.getType().equals("rum")) {
						if(rumBlackList != null && rumBlackList.containsKey(tag)){
								return;
						}
						CGRumProxy.getInstance().traceJosnEvent(TOSERVER_NAME, logBean.mJsonObject, rumType);
				}
		}

		private static void d(String tag, String msg) {
				if ((LOG)) {
						Log.d(getTag(tag), msg);
				}
		}

		private static boolean IN_WHILE_LIST = false;

		private static boolean isDebug = false;

		private static String getTag(String tag) {
				// For example, tag "Pay" yields "🍺[centuryGame]🍺-Pay"; a null or empty tag leaves
				// a trailing dash.
				return String.format(Locale.getDefault(), "%s-%s", LOG_TAG, TextUtils.isEmpty(tag) ? "" : tag);
		}

		public static void setInWhileList(boolean inWhileList) {
				IN_WHILE_LIST = inWhileList;
		}

		public static void setIsDebug(boolean isDebugApp){
				isDebug = isDebugApp;
		}

		public static void setLOG(boolean openLog) {

				// While verification is running, logging stays on whatever openLog says.
				if (VerificationUtils.isSdkVerifyCheckStart()) {
						LOG = true;
						return;
				}
				LOG = openLog;
		}

		public static boolean isLOG() {
				return LOG;
		}

		public static void setRumBlackListKey(String key) {
				if (rumBlackList == null) {
						rumBlackList = new ConcurrentHashMap<>();
				}
				rumBlackList.put(key, "1");
		}

		public static synchronized void LogToFile(String params, String MethodName, String className) {
				// The step is taken before the duplicate check, so step numbers in the output can
				// have gaps.
				int step = logCount.getAndIncrement();
				String log = String.format(Locale.getDefault(), "step:%d---类名：%s ---方法名：%s---参数：%s", step, className, MethodName, TextUtils.isEmpty(params) ? "" : params);
				terminal(LogUtil.LogType.d, null, LOG_TAG, "LogToFile:" + log);
				if (null == logJson) {
						logJson = new JSONObject();
				}

				JSONObject jsonObject = new JSONObject();
				try {
						jsonObject.put("MethodName", MethodName);
						jsonObject.put("class", className);
						if (!TextUtils.isEmpty(params)) {
								jsonObject.put("params", params);
						}
						String key = String.format(Locale.getDefault(), "%s-%s", className, MethodName);

						// A key that is already recorded returns here, so the apiTestPrint report
						// goes out once per class-method pair until clearLogSet. The console line
						// above still prints every time.
						if (logJson.has(key)) {
								return;
						}

						logJson.put(key, jsonObject);

				} catch (JSONException e) {
						e.printStackTrace();
				}

				terminal(LogType.m, NetLogType.rum, "apiTestPrint", log);
		}

		public static synchronized void clearLogSet() {
				if (null != logJson) {
						logJson = null;
				}
		}

		public static JSONObject getLogMap() {
				return logJson;
		}


		/**
		 * 格式化json字符串
		 *
		 * @param jsonStr json串
		 * @return 格式化后的json串
		 */
		public static String getJsonFormate(String jsonStr, String title) {
				String NEW_LINE = System.getProperty("line.separator");
				try {
						if (jsonStr.startsWith("{")) {
								JSONObject jsonObject = new JSONObject(jsonStr);
								// Pretty-prints with an indent of 4. On a parse failure, or input
								// starting with neither brace nor bracket, the text is returned
								// unchanged under the title.
								jsonStr = jsonObject.toString(4);
						} else if (jsonStr.startsWith("[")) {
								JSONArray jsonArray = new JSONArray(jsonStr);
								jsonStr = jsonArray.toString(4);
						}
				} catch (JSONException ignored) {
				}
				return ("     " + NEW_LINE + title + NEW_LINE) + jsonStr;
		}

		private static String getCallerClassName() {
				StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
				// Returns the first frame whose class is neither LogUtil nor starts with
				// "java.lang.Thread", or "UNKNOWN" if every frame matches.
				for (int i = 1; i < stElements.length; i++) {
						String cName = stElements[i].getClassName();
						if (!cName.equals(LogUtil.class.getName()) && cName.indexOf("java.lang.Thread") != 0) {
								return cName;
						}
				}
				return "UNKNOWN";
		}

		public enum LogType implements Proguard{
				/**
				 * m is printed exactly like d.
				 */
				v, d, w, e,m
		}

		public enum NetLogType implements Proguard{
				bi,rum,bizlog
		}
}
