/*
 * Holds three mutable static strings shared by the whole process; pendingString starts empty and
 * the other two start null.
 */
package com.nornezo.plugin.push.a;

public final class PushState {
    public static String pendingString = "";
    public static String willString = null;
    public static String reTitleString = null;
}
