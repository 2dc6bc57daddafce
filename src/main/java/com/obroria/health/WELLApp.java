/*
 * Initializes the xUtils framework when the app starts. It then caches the screen width, plus two
 * heights at 5/16 and 9/16 of that width, in static fields that other code reads through the
 * getters. It also offers two static helpers that ask system services whether Wi-Fi is connected
 * and whether a named service is running. The getters return 0 until onCreate has run.
 */
package com.obroria.health;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.util.List;
import java.util.Map;

import org.xutils.x;

public class WELLApp extends Application {
    private static Map<String, Integer> map;
    private static int width;
    private static int height_9;
    private static int height_5;

    /**
     * 判断wifi是否链接已经链接
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * 判断service是否处于运行状态
     */
    public static boolean isDownloadServiceStart(Context context, String service) {
        boolean result = false;
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services the system reports are scanned. The name must equal
        // the service's fully qualified class name exactly.
        List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(30);
        for (ActivityManager.RunningServiceInfo mRunningServiceInfo : mServiceList) {
            if (mRunningServiceInfo.service.getClassName().equals(service)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        x.Ext.init(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        // Multiplying before dividing keeps precision. For example, width 1080 gives height_5 =
        // 5400/16 = 337 and height_9 = 9720/16 = 607, since integer division truncates the .5.
        height_5 = 5 * width / 16;
        height_9 = 9 * width / 16;
    }

    public static int getHeight_9() {
        return height_9;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight_5() {
        return height_5;
    }
}
