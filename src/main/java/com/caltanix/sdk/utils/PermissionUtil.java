/*
 * Checks Android runtime permissions and asks for the missing ones from an Activity, then passes
 * results on to one registered listener. requestPermission copies the caller's list and uses
 * findRequestPermission to keep only the permissions declared in the app's manifest that are not
 * yet granted. Those are requested through a reflective call to Activity.requestPermissions with
 * REQUEST_CODE. A shared counter limits how many such requests are sent. The host must pass the
 * results to onRequestPermissionsResult, which hands the map to the listener.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 *	@description:申请权限工具类
 */

@SuppressWarnings("all")
public class PermissionUtil {
	/**
	 * Sent as the requestCode of requestPermissions, so the host can match the result callback to
	 * this request.
	 */
	public static int REQUEST_CODE = 2001; // 权限请求码
	public static int REQUEST_JS_CODE = 2002; // 权限请求码
	/**
	 * Starting budget for requestCount, which allows three requests.
	 */
	private static int REQUEST_PERMISSION_COUNT = 3;
	private static String TAG = "PermissionUtil";
	/**
	 * One listener only; registering again replaces the previous one.
	 */
	private static OnRequestPermissionListener permissionListener;
	/**
	 * Goes down by one for each request that is actually sent. At 0, requestPermission returns
	 * without asking.
	 */
	private static int requestCount=REQUEST_PERMISSION_COUNT;


	/**
	 * 注册监听器
	 * @param listener
	 */
	public static void registerRequestPermissionListener(OnRequestPermissionListener listener){
		permissionListener=listener;
	}

	/**
	 * 给用户返回权限申请结果
	 * @param permissions
	 */
	public static void onRequestPermissionsResult(HashMap<String,Integer> permissions){

		// With no listener registered, the results are dropped.
		if (permissionListener!=null){
			permissionListener.onRequestPermissionResult(permissions);
		}
	}

	public interface OnRequestPermissionListener extends Proguard{

		/**
		 * 权限结果返回
		 * @param permissions
		 */
		public void onRequestPermissionResult(HashMap<String,Integer> permissions);

	}

	/**
	 * Checks against this process's own pid and uid, so it tests the app itself. Returns false,
	 * and logs, when the activity is null or the permission is empty.
	 */
	public static boolean checkPermission(Activity activity,String permission){
		boolean ret=false;
		if (activity!=null && !TextUtils.isEmpty(permission)){
			ret= (activity.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED);
		}else {
			Log.e(TAG,"checkpermission error : activity is null");
		}
		return ret;
	}
	/**
	 * Returns false for a null activity or an empty permission. Otherwise it defers to the
	 * Activity.
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity,String permission ) {
		if (activity!=null && !TextUtils.isEmpty(permission)){
			return activity.shouldShowRequestPermissionRationale(permission);

		}else {
			Log.e(TAG,"shouldShowRequestPermissionRationale error : activity is null");
		}
		return false;
	}
	/**
	 * A null or non-Activity context only logs and returns.
	 */
	public static void requestPermission(final Context context,List<String> extraPermission){
		if (context == null) {
			Log.e(TAG, "[requestPermission] context was null");
		} else if (!(context instanceof Activity)) {
			Log.e(TAG, "[requestPermission] context must instanceof Activity");
		} else {
			Log.e(TAG, "[requestPermission]");

			// Runtime permissions exist only from API 23. Apps that target below 23 get their
			// permissions at install time, so nothing is requested for them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
				try {

					// 检测并申请权限
                    List<String> permissionList = new ArrayList<String>();
                    // A null or empty list leaves permissionList empty, so nothing is requested.
                    if (extraPermission!=null&&extraPermission.size()>0){
					    permissionList.addAll(extraPermission);
                    }
                    // Throws if a permission is missing from the manifest. The catch below logs
                    // that and returns.
                    List<String> lackPermissions = findRequestPermission(context,permissionList);
					if (lackPermissions != null && !lackPermissions.isEmpty()) {
						Log.e(TAG, "lackPermissions:" + lackPermissions);
						// The budget is spent only when something is missing. From 3, three such
						// calls count down 2, 1, 0, and a fourth returns without asking.
						if (requestCount<=0 ){
							return;
						}
						requestCount--;

						// Activity.requestPermissions is looked up by name, with its parameter
						// types String[] and int.
						Class<?> target = Class.forName("android.app.Activity");
						final Method method_requestPermission = target.getDeclaredMethod("requestPermissions", new Class<?>[]{String[].class, int.class});
						// The answer arrives in the host Activity's onRequestPermissionsResult,
						// tagged with REQUEST_CODE.
						method_requestPermission.invoke(context, new Object[]{lackPermissions.toArray(new String[lackPermissions.size()]), REQUEST_CODE});
					}
				} catch (Exception e) {
					// Reflection errors and the undeclared-permission exception end here and are
					// only logged.
					Log.e(TAG, "#unexcepted - requestPermission e:" + e.getMessage());
				}
			}else {
				Log.e(TAG,"Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
			}
		}
	}

	/**
	 *
	 *
	 * @param context
	 * @param requestPermissions 申請的权限集合
	 * @return  返回 检查没有授权的权限
	 */
	public static List<String> findRequestPermission(Context context,List<String> requestPermissions) {
		// Keeps the input order. A duplicate in the input appears twice in the result.
		List<String> lackPermissions = new ArrayList<String>();
        //获取配置的权限
        List<String> configPermissions = new ArrayList<String>();

        PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo=null;
        // Scans every installed package with GET_PERMISSIONS to find this app's own PackageInfo.
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo pack : packs) {
        	if(pack.packageName.equals(context.getApplicationInfo().packageName)){
        		packageInfo=pack;
        		break;
        	}
        }

        // If the app's own package is not found, an empty list is returned and nothing gets
        // requested.
        if (packageInfo!=null){
        	String[] permissions = packageInfo.requestedPermissions;
            Log.e(TAG,packageInfo.packageName);
        	// If the manifest declares no permissions, the loop is skipped. The result is then an
        	// empty list, with no exception even for undeclared input.
        	if (permissions!=null&&permissions.length>0){
				Collections.addAll(configPermissions,permissions);
				for (String permission : requestPermissions) {
					Log.e(TAG,"permission:"+permission);
					if (configPermissions.contains(permission)){
						// The cast needs an Activity context. requestPermission ensures this, but
						// another caller passing a non-Activity gets a ClassCastException.
						if (!checkPermission((Activity) context,permission)){
							lackPermissions.add(permission);
						}
					}else {
						// Stops at the first undeclared permission, and the entries collected so
						// far are lost.
						throw new RuntimeException(permission+" permission not register in AndroidManifest");
                    }
				}

			}

		}else {
        	Log.e(TAG,"packageinfo ==null");
		}


		return lackPermissions;
	}

}
