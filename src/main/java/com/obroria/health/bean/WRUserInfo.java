/*
 * Keeps the current user's profile in one static instance, stored as JSON through Gson under the
 * key userInfo in the shared preferences file self. initWithUserInfo replaces and saves that
 * instance, restore reloads it, and clear resets it, deletes the stored entry and posts
 * updateSelfInfo. Login state comes from a non-empty uuid.
 */
package com.obroria.health.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obroria.common.Event;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class WRUserInfo implements Serializable {
    public int age;
    public int sex;
    public String phone;
    public String uuid;
    public String email;
    public String birthday;
    public String province;
    public String city;
    public int height;
    public int weight;
    public String diseaseHistory;
    public String token = "";
    public String name;
    public String nickName;
    public String qq;
    public String wechat;
    public String weibo;
    public int notificationFlag;
    public String headImageUrl;

    private List<String> diseasePhotos;
    private List<CommonDisease> commonDiseases;

    /**
     * Replaced as a whole by initWithUserInfo, restore and clear, so a reference taken earlier
     * from selfInfo keeps pointing at the old object.
     */
    protected static WRUserInfo self = new WRUserInfo();

    private WRUserInfo() {
    }

    public static WRUserInfo selfInfo() {
        return self;
    }

    public String getUserId() {
        return uuid == null ? "" : uuid;
    }

    public boolean isLogged() {
        return !TextUtils.isEmpty(uuid);
    }

    public List<CommonDisease> getCommonDiseases() {
        if (commonDiseases == null) {
            commonDiseases = new LinkedList<CommonDisease>();
        }
        return commonDiseases;
    }

    /**
     * The first call adopts the given list itself, and later calls copy its elements into the
     * existing list. A null argument is stored on the first call but makes addAll throw on later
     * calls.
     */
    public void setCommonDiseases(List<CommonDisease> commonDiseases) {
        if (this.commonDiseases == null) {
            this.commonDiseases = commonDiseases;
        } else {
            this.commonDiseases.clear();
            this.commonDiseases.addAll(commonDiseases);
        }
    }

    public List<String> getDiseasePhotos() {
        if (diseasePhotos == null) {
            diseasePhotos = new LinkedList<String>();
        }
        return diseasePhotos;
    }

    public static void initWithUserInfo(WRUserInfo userInfo, Context context) {
        self = userInfo;
        self.save(context);
    }

    public void save(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, and its boolean result is
        // ignored.
        SharedPreferences sp = context.getSharedPreferences("self", 0);
        Gson gson = new Gson();
        String str = gson.toJson(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userInfo", str);
        editor.commit();
    }

    /**
     * Leaves self unchanged when nothing is stored or Gson yields null; malformed JSON makes
     * fromJson throw.
     */
    public static void restore(Context context) {
        SharedPreferences sp = context.getSharedPreferences("self", 0);
        String userInfo = sp.getString("userInfo", "");
        if (!TextUtils.isEmpty(userInfo)) {
            Gson gson = new Gson();
            WRUserInfo toUser = gson.fromJson(userInfo, WRUserInfo.class);
            if (toUser != null) {
                self = toUser;
            }
        }
    }

    public static void clear(Context context) {
        self = new WRUserInfo();

        SharedPreferences sp = context.getSharedPreferences("self", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("userInfo");
        editor.commit();

        Event.post(Event.EventType.updateSelfInfo);
    }
}
