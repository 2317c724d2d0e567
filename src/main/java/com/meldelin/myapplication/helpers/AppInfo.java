/*
 * Holds the package name in a static field, null until assigned.
 */
package com.meldelin.myapplication.helpers;

// Facts about the running app, set at launch.
public class AppInfo {
    public static String packageName;
}
