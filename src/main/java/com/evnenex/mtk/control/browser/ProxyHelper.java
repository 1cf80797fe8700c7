/*
 * Reaches into WebKit's private networking objects by reflection to swap the HTTP proxy its
 * request queue uses. The chain is getConnectivity (the static Network.getInstance), then
 * getProxyThread (its mRequestQueue field), then the mProxyHost field on that queue. setProxy and
 * restoreProxy share static state and work as a pair: the first setProxy records the queue's
 * original proxy, later ones leave that record alone, and restoreProxy puts it back once.
 */
package com.evnenex.mtk.control.browser;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Sets the WebView's WAP proxy through the old WebKit internals: android.webkit.Network
 * (isValidProxySet, getProxyHostname) and its request queue, whose mProxyHost field holds the
 * proxy. Where those internals are absent (newer platforms, API 35 among them) every call finds
 * nothing and does nothing; the getters then give null.
 */
public final class ProxyHelper {
	private static Object savedProxyHost = null;
	/**
	 * Kept apart from savedProxyHost because the original proxy may itself be null, so a null
	 * value can't mean that nothing was saved.
	 */
	private static boolean proxySaved = false;

	private ProxyHelper() {
	}

	/** The WebKit Network instance, or null */
	public static Object getConnectivity(Context context) {
		try {
			Method getInstance = Class.forName("android.webkit.Network").getMethod(
					"getInstance", new Class[] { Context.class });
			return getInstance.invoke(null, new Object[] { context });
		} catch (Exception e) {
			return null;
		}
	}

	/** The request queue of the WebKit Network, which holds mProxyHost, or null */
	public static Object getProxyThread(Context context) {
		return getFieldValue(getConnectivity(context), "mRequestQueue");
	}

	/** Points the request queue at host:80, keeping the proxy it had for restoreProxy */
	public static void setProxy(Context context, String host) {
		Object queue = getProxyThread(context);
		Field field = findField(queue, "mProxyHost");
		if (field != null) {
			try {
				if (!proxySaved) {
					savedProxyHost = field.get(queue);
					proxySaved = true;
				}
				// The new value is built with the (String, int, String) constructor of the field's
				// own declared type, so no WebKit class is named here.
				field.set(queue, field.getType().getConstructor(
						new Class[] { String.class, int.class, String.class })
						.newInstance(new Object[] { host, Integer.valueOf(80), "http" }));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Puts back the proxy the request queue had before setProxy */
	public static void restoreProxy(Context context) {
		Object queue = getProxyThread(context);
		Field field = findField(queue, "mProxyHost");
		if (field != null && proxySaved) {
			try {
				field.set(queue, savedProxyHost);
				savedProxyHost = null;
				proxySaved = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Calls the public method name with args on target; null when target or the method is missing */
	public static Object invokeMethod(Object target, String name, Object[] args) {
		if (target != null) {
			Method[] methods = target.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				// Matches on name and argument count only; with overloads of equal arity the first
				// one getMethods returns is called. args must not be null.
				if (methods[i].getName().equals(name)
						&& methods[i].getParameterTypes().length == args.length) {
					try {
						return methods[i].invoke(target, args);
					} catch (Exception e) {
						// A failing call gives null, the same as a missing method or a method that
						// returns null.
						return null;
					}
				}
			}
		}
		return null;
	}

	/** The value of the field name (of any access) on target; null when either is missing */
	public static Object getFieldValue(Object target, String name) {
		Field field = findField(target, name);
		try {
			return field == null ? null : field.get(target);
		} catch (Exception e) {
			return null;
		}
	}

	private static Field findField(Object target, String name) {
		// Walks up the superclasses because getDeclaredField sees only fields declared on that
		// exact class; setAccessible then opens private fields.
		for (Class<?> c = target == null ? null : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (Exception e) {
			}
		}
		return null;
	}
}
