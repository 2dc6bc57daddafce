// Stand-in for a ShareSDK platform (the sign-in service is not rebuilt): authorize() signs in a fixed account of this device.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class Platform {

    public static final int ACTION_AUTHORIZING = 1;

    private final Context context;
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /**
     * Ignored here; ShareSDK uses it to turn off sign-in through the platform's own client.
     */
    public void SSOSetting(boolean disabled) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        // The account is made once per platform and device, and kept.
        SharedPreferences sp = context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
        String id = sp.getString(name, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(name, id).apply();
        }
        db.set(name + "_" + id, name + "用户" + id.substring(0, 4), "", (id.charAt(0) & 1) == 0 ? "m" : "f");
        final PlatformActionListener l = listener;
        // Always succeeds: onError and onCancel are never called, unlike ShareSDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onComplete(Platform.this, ACTION_AUTHORIZING, new HashMap<String, Object>());
                }
            }
        });
    }
}
