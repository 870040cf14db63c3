/*
 * Wraps an object in a java.lang.reflect proxy that forwards every interface call to it and logs
 * the call. When the called interface method carries CGApiAnnotation, a task is posted to the main
 * thread. It renders each argument into a JSON object keyed "param(i)", logs it, optionally emits
 * a RUM log, and hands the method name and parameters to VerificationUtils.FunctionSendToPc. The
 * real call then runs on the caller's thread, with its exception unwrapped and its duration
 * logged. Because the logging is posted, it can run after the target call has returned and reads
 * the arguments at that later time.
 */
package com.caltanix.sdk.dynamicproxy.aop;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 动态代理执行类，拦截被代理对象接口方法的调用
 * </p>
 */
public class AopInvocationHandler implements InvocationHandler {

    /**
     * Bound to the main looper in the constructor, so every posted argument-logging task runs on
     * the main thread, whatever thread made the call.
     */
    private Handler handler;

    /**
     * Wraps target in a proxy over every interface its runtime class implements; callers must use the
     * result through one of those interfaces, since the proxy is not an instance of target's class.
     */
    public static <T> T newInstance(T target)
    {
        Class<?> cls = target.getClass();
        // getInterfaces lists only the interfaces the runtime class itself declares, not those
        // inherited from superclasses, so only those appear on the proxy.
        return (T)Proxy.newProxyInstance(cls.getClassLoader(), cls.getInterfaces(), new AopInvocationHandler(target));
    }

    private Object target;

    private AopInvocationHandler(Object target)
    {
        this.target = target;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        // The Method here is the interface method the caller used, so the annotation has to sit on
        // the interface declaration to be found.
        final CGApiAnnotation annotation = method.getAnnotation(CGApiAnnotation.class);
        if(annotation != null) //当该方法有注解
        {
            // Posted rather than run inline, so when the caller is the main thread this task runs
            // only after invoke has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(), annotation.moduleName())
                            .logLevel(CGLog.LogLevel.d).methodName(method.getName())
                            .logs(String.format("ApiAnnotation clazz: %s", method.getName())).build());

                    JSONObject params = new JSONObject();
                    if (args != null) {
                        for (int i=0; i < args.length; i++){
                            try {
                                // A null argument throws here; the outer catch prints it and that
                                // parameter is left out of params.
                                Class clazz = args[i].getClass();
                                // Only these wrapper types and enums are stored as toString. Other
                                // boxed types such as Double fall to the default case, so 1.5 is
                                // logged as "java.lang.Double".
                                if(args[i] instanceof String || args[i] instanceof Long || args[i] instanceof Integer ||
                                        args[i] instanceof Boolean || args[i] instanceof Float || args[i] instanceof Enum ){
                                    params.put(String.format("param(%d)", i), args[i].toString());
                                }else if (args[i] instanceof List) {
                                    JSONArray jsonArray = new JSONArray((List) args[i]);
                                    params.put(String.format("param(%d)", i), jsonArray);
                                }else {
                                    String methodStr = "toString";
                                    // Chooses a public no-argument method to render the argument.
                                    // UserInfo, CGLanguage and JSONObject keep toString, and a few
                                    // types use getSocialType or name. Unknown classes set null
                                    // and fall through to store only the class name. For
                                    // java.util.HashMap the class name is stored first and then
                                    // replaced by toString's result, because methodStr is still
                                    // "toString".
                                    switch (clazz.getName()){
                                        case "com.caltanix.sdk.CGSettings":
                                            methodStr = "toJsonString";
                                            break;
                                        case "com.caltanix.sdk.account.CGAccountType":
                                            methodStr = "getSocialType";
                                            break;
                                        case "com.caltanix.sdk.internal.UserInfo":
                                        case "com.caltanix.sdk.CGSdk$CGLanguage":
                                        case "org.json.JSONObject":
                                            break;
                                        case "java.lang.String":
                                            params.put(String.format("param(%d)", i), args[i].toString());
                                            methodStr = null;
                                            break;
                                        case "com.caltanix.sdk.advertising.CGAdvertising$CGAdvertisingType":
                                        case "com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper$SetUserType":
                                            methodStr = "name";
                                            break;
                                        default:
                                            // 未知类型只记录类名
                                            methodStr = null;
                                        case "java.util.HashMap":
                                            params.put(String.format("param(%d)", i), clazz.getName());
                                            break;
                                    }
                                    // TextUtils.isEmpty treats null as empty, so the cases that
                                    // already stored a value skip reflection.
                                    if(!TextUtils.isEmpty(methodStr)){
                                        try {
                                            Method getMethod = args[i].getClass().getMethod(methodStr);
                                            if(getMethod != null){
                                                // A result that is not a String throws
                                                // ClassCastException, caught below, and the
                                                // parameter is left out.
                                                String methodResult = (String) getMethod.invoke(args[i]);
                                                params.put(String.format("param(%d)", i), methodResult);
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(), annotation.moduleName())
                            .logLevel(CGLog.LogLevel.d).methodName(method.getName())
                            .logs(String.format("ApiAnnotation method:%s ,params: %s", method.getName(), params.toString()))
                            .build());

                    // The extra RUM-typed log is sent only when the annotation asks for it.
                    if (annotation.needRumReport()) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(), annotation.moduleName())
                                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(method.getName())
                                .logs(String.format("method:%s ,params: %s", method.getName(), params.toString()))
                                .build());
                    }
                    VerificationUtils.FunctionSendToPc(method.getName(), params.toString(), 0);
                }
            });
        }

        // Times only the target call on the caller's thread; the posted logging is not included.
        long orignialInvokeBegin = System.currentTimeMillis();
        // Exceptions from the target are unwrapped, so the caller gets the original one.
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        long orignialInvokeEnd = System.currentTimeMillis();

        // Logged for every method, annotated or not, but only when the target returned normally; a
        // thrown exception skips this log.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "base")
                .logLevel(CGLog.LogLevel.d).methodName(method.getName())
                .logs("ApiAnnotation "+method.getName()+" 方法耗时："+(orignialInvokeEnd-orignialInvokeBegin)+"ms")
                .build());

        return result;
    }

    /**
     * Simple class name, used only as the tag of the timing log in invoke.
     */
    private final static String LOG_TAG = AopInvocationHandler.class.getSimpleName();
}
