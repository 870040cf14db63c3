/*
 * Stand-in for the Unity game's scripts: plays a call script, one call a line, the way C# reaches
 * Java through AndroidJavaClass / AndroidJavaObject, and prints each return value and each
 * onCommonResult. What needs the Android host (time passing on the main looper, new intents,
 * background and foreground) is handed to a Host.
 *
 * Line forms:
 *   com.melnelia.ane.NAPI.Init("ColorOasis")               a static call
 *   a.b.C.getInstance().m("x", 1)                          a chain of calls
 *   set a.b.C.field value                                  a static field, as SetStatic
 *   wait N | intent URI [key=value ...] | background | foreground
 *   # comment
 * Arguments are JSON literals converted to the parameter types (a base64 string for byte[]); the
 * word callback passes a CGSDKUnityCallBack; $SERVER is replaced by the host's server URL.
 */
package com.unity3d.player;

import android.util.Base64;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallScript {

    /** What the Android host does for the directives. */
    public interface Host {
        void waitMillis(long millis);

        void newIntent(String uri, Map<String, String> extras);

        void background();

        void foreground();

        /** Lets posted work on the main looper run after each line. */
        void idle();

        /** Base URL of the backend stand-in, or null when none runs. */
        String server();
    }

    private static final Object NO_VALUE = new Object();

    /** Every onCommonResult answer received so far, oldest first. */
    public static final List<String> results = Collections.synchronizedList(new ArrayList<>());

    /** The callback that the word {@code callback} passes. */
    public static final CGSDKUnityCallBack CALLBACK = json -> {
        results.add(json);
        System.out.println("onCommonResult " + json);
    };

    private final Host host;

    public CallScript(Host host) {
        this.host = host;
    }

    public void play(List<String> lines) {
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                Object value = run(line);
                if (value != NO_VALUE) {
                    System.out.println("= " + value);
                }
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause()); if (Boolean.getBoolean("trace")) e.getCause().printStackTrace(System.out);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            host.idle();
        }
    }

    /** Runs one line and gives the value of a call, or NO_VALUE for a directive or a void call. */
    Object run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        switch (words[0]) {
            case "wait":
                host.waitMillis(Long.parseLong(words[1].trim()));
                return NO_VALUE;
            case "background":
                host.background();
                return NO_VALUE;
            case "foreground":
                host.foreground();
                return NO_VALUE;
            case "intent":
                String[] parts = words[1].trim().split("\\s+");
                Map<String, String> extras = new LinkedHashMap<>();
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    extras.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                }
                host.newIntent(parts[0].equals("\"\"") ? "" : parts[0], extras);
                return NO_VALUE;
            case "set":
                String[] target = words[1].trim().split("\\s+", 2);
                int dot = target[0].lastIndexOf('.');
                Field field = Class.forName(target[0].substring(0, dot)).getField(target[0].substring(dot + 1));
                field.set(null, convert(literal(target[1]), field.getType()));
                return NO_VALUE;
            default:
                return call(line);
        }
    }

    private Object call(String expression) throws Exception {
        List<String> segments = split(expression, '.');
        // The longest run of plain names that loads as a class names the class.
        Class<?> type = null;
        int next = 0;
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < segments.size() && segments.get(i).indexOf('(') < 0; i++) {
            name.append(i == 0 ? "" : ".").append(segments.get(i));
            try {
                type = Class.forName(name.toString());
                next = i + 1;
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (type == null) {
            throw new ClassNotFoundException(expression);
        }
        Object target = null;
        Object value = NO_VALUE;
        for (int i = next; i < segments.size(); i++) {
            String segment = segments.get(i);
            int open = segment.indexOf('(');
            if (open < 0) {
                value = type.getField(segment).get(target);
            } else {
                List<Object> args = new ArrayList<>();
                for (String arg : split(segment.substring(open + 1, segment.lastIndexOf(')')), ',')) {
                    args.add(literal(arg));
                }
                value = invoke(type, target, segment.substring(0, open), args);
            }
            if (i < segments.size() - 1) {
                if (value == null || value == NO_VALUE) {
                    throw new NullPointerException(segment + " gave no object");
                }
                target = value;
                type = value.getClass();
            }
        }
        return value;
    }

    private Object invoke(Class<?> type, Object target, String name, List<Object> args) throws Exception {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()
                    || Modifier.isStatic(method.getModifiers()) != (target == null)) {
                continue;
            }
            Object[] converted = new Object[args.size()];
            try {
                for (int i = 0; i < converted.length; i++) {
                    converted[i] = convert(args.get(i), method.getParameterTypes()[i]);
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            method.setAccessible(true);
            Object result = method.invoke(target, converted);
            return method.getReturnType() == void.class ? NO_VALUE : result;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }

    private Object literal(String text) throws Exception {
        String arg = text.trim();
        if (arg.equals("callback")) {
            return CALLBACK;
        }
        if (host.server() != null) {
            arg = arg.replace("$SERVER", host.server());
        }
        Object value = new JSONTokener(arg).nextValue();
        return value == JSONObject.NULL ? null : value;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for " + type);
            }
            return null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        if (value instanceof String && type == byte[].class) {
            return Base64.decode((String) value, Base64.DEFAULT);
        }
        throw new IllegalArgumentException(value + " is no " + type.getSimpleName());
    }

    /** Splits at the separator where it stands outside quotes and brackets. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty() || !parts.isEmpty()) {
            parts.add(last);
        }
        return parts;
    }
}
