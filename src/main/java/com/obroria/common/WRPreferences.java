/*
 * Tray-backed preferences stored under the module name "well" at version 1. The string constants
 * are the keys that callers read and write.
 */
package com.obroria.common;

import android.content.Context;

import net.grandcentrix.tray.TrayPreferences;

public class WRPreferences extends TrayPreferences {

    public static final String SERVER = "HostServer";
    public static final String PUSH_UUID = "PushUUID";
    public static final String ALARM_COUNT = "alarmCount";
    public static final String LOGIN_FLAG="LoginFlag";

    public WRPreferences(Context context) {
        super(context, "well", 1);
    }

}
