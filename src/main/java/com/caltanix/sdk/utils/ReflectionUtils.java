/*
 * Wraps Java reflection for loading classes by name, checking whether a class or method exists,
 * creating instances and calling methods. Lookups by class name go through Class.forName and then
 * into invokeMethod, which sees public methods including inherited ones, or invokePrivateMethod,
 * which sees methods declared on the class itself and lifts access checks. Some entry points
 * swallow exceptions and return false or null. The others pass checked exceptions on to the
 * caller. A null result from the swallowing ones can mean failure, a void method, or a real null
 * return.
 */
package com.caltanix.sdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {



	/**
	 * One-argument Class.forName also initializes the class, which runs its static initializers.
	 */
	public static Class forName(String classpath) throws ClassNotFoundException {
		return Class.forName(classpath);
	}
	/**
	 * Loading runs static initializers. Only ClassNotFoundException is caught and turned into
	 * false.
	 */
	public static boolean classExists(String className) {

		try {
			Class clazz = Class.forName(className);
			if(clazz == null) {
				return false;
			}
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Only a public method with no parameters, possibly inherited, counts as existing. Overloads
	 * that take arguments do not. Any exception gives false.
	 */
	public static boolean methodExists(String className, String methodName) {
		try {
			Class clazz = Class.forName(className);
			Method method=clazz.getMethod(methodName);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * 反射创建一个实例
	 * @param classpath
	 * @param cArgs
	 * @param args
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object createInstance(String classpath, Class[] cArgs, Object... args)
			throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// cArgs must match a public constructor's parameter types exactly; for example, a
		// constructor taking a Context needs new Class[]{Context.class}.
		Class clazz = Class.forName(classpath);
		Constructor con = clazz.getConstructor(cArgs);
		return con.newInstance(args);
	}

	/**
	 * 使用默认构造方法创建实例
	 * @param classpath
	 * @return
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static Object createDefaultInstance(String classpath) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

		Class aClass = forName(classpath);
		return createDefaultInstance(aClass);
	}

	public static Object createDefaultInstance(Class aClass) throws InstantiationException, IllegalAccessException {

		// Needs an accessible no-argument constructor. Checked exceptions thrown by that
		// constructor pass through without being declared.
		return aClass.newInstance();
	}

	/**
	 * 反射调用静态方法
	 * @param classpath
	 * @param methodName
	 * @param cArgs
	 * @param args
	 * @return
	 */
	public static Object invokeStaticMethod(String classpath, String methodName, Class[] cArgs, Object... args) {
		try {
			Class clazz = Class.forName(classpath);
			// A null target object is enough for a static method.
			return invokeMethod(clazz, methodName, null, cArgs, args);
		} catch(Exception e) {
			// Every failure becomes null, which looks the same as a void or null-returning method.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike invokeStaticMethod, this passes failures on. It reaches non-public methods declared
	 * directly on the class, not inherited ones.
	 */
	public static Object invokePrivateStaticMethod(String classpath, String methodName, Class[] cArgs, Object... args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Class clazz = Class.forName(classpath);
		return invokePrivateMethod(clazz, methodName, null, cArgs, args);
	}

	/**
	 * 反射调用实例方法，使用classpath 获取单例
	 * @param classpath
	 * @param methodName
	 * @param cArgs
	 * @param args
	 * @return
	 */
	public static Object invokeInstanceMethod(String classpath, String methodName, Class[] cArgs, Object... args) {
		try {
			Class clazz = Class.forName(classpath);
			// The target comes from a public static no-argument getInstance(). If that fails, obj
			// is null and the instance call below throws; the exception is caught and null is
			// returned.
			Object obj = getObjectInstance(classpath);
			return invokeMethod(clazz, methodName, obj, cArgs, args);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Object getObjectInstance(String classpath) {
		// A null parameter-type array makes getMethod look for a method with no parameters.
		return invokeStaticMethod(classpath, "getInstance", null, new Object[0]);
	}

	/**
	 * 调用实例方法
	 * @param obj
	 * @param methodName
	 * @param cArgs
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object invokeInstanceMethod(Object obj, String methodName, Class[] cArgs, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The lookup uses obj's runtime class. A null obj throws a NullPointerException here.
		Class cls = obj.getClass();
		return invokeMethod(cls, methodName, obj, cArgs, args);
	}

	private static Object invokeMethod(Class cls, String methodName, Object obj, Class[] cArgs, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// getMethod sees only public members, including inherited ones.
		Method method = cls.getMethod(methodName, cArgs);
		return method.invoke(obj, args);
	}

	private static Object invokePrivateMethod(Class cls, String methodName, Object obj, Class[] cArgs, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method method = cls.getDeclaredMethod(methodName, cArgs);
		// Without setAccessible, invoking a private method would throw IllegalAccessException.
		method.setAccessible(true);
		return method.invoke(obj, args);
	}
}
