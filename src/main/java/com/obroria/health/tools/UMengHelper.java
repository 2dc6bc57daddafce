/*
 * Sends each analytics event as a fixed event id plus attribute pairs through
 * MobclickAgent.onEvent. Every public method turns its numbers and booleans into text with
 * String.valueOf and passes alternating keys and values to onEvent, which builds the attribute
 * map. Nothing in this class reads or writes the two static timestamps, so any time value sent is
 * worked out by the caller.
 */
package com.obroria.health.tools;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * The analytics events the screens send to Umeng. Times are in seconds.
 */
public class UMengHelper {
    /** When the current assessment or pro-treat questionnaire began (elapsedRealtime). */
    public static long AssessTimeStamp;
    /**
     * eventForProTreat takes no time argument, so any duration based on this field is worked out
     * and sent outside this class.
     */
    public static long ProTreatTimeStamp;

    public static void eventForMain(Context context, int index) {
        onEvent(context, "wellmaintab", "index", String.valueOf(index));
    }

    public static void eventForMe(Context context, String name) {
        onEvent(context, "wellme", "name", name);
    }

    public static void eventForBind(Context context, String platform) {
        onEvent(context, "wellbind", "platform", platform);
    }

    public static void eventForBannerHome(Context context, String title) {
        onEvent(context, "wellbannerhome", "title", title);
    }

    public static void eventForBannerDiscovery(Context context, String title) {
        onEvent(context, "wellbannerdiscovery", "title", title);
    }

    public static void eventForStage(Context context, String name) {
        onEvent(context, "wellstage", "name", name);
    }

    public static void eventForVideoImage(Context context, String name) {
        onEvent(context, "wellvideoimage", "name", name);
    }

    public static void eventForTreat(Context context, String name, int time) {
        // Values all go as strings: name "x" with time 30 becomes the map {name=x, time=30}.
        onEvent(context, "welltreat", "name", name, "time", String.valueOf(time));
    }

    public static void eventForPrevent(Context context, String name, int time) {
        onEvent(context, "wellprevent", "name", name, "time", String.valueOf(time));
    }

    public static void eventForProTreatRehab(Context context, String name, int time) {
        onEvent(context, "wellprotreatrehab", "name", name, "time", String.valueOf(time));
    }

    public static void eventForArticle(Context context, String title, int time) {
        onEvent(context, "wellarticle", "title", title, "time", String.valueOf(time));
    }

    public static void eventForArticleCategory(Context context, String name, int time) {
        onEvent(context, "wellarticlecategory", "name", name, "time", String.valueOf(time));
    }

    /**
     * count is the number of questions answered so far; finished is true on the result page.
     */
    public static void eventForAssess(Context context, String name, int count, boolean finished, int time) {
        // Sends four attributes: count 5, finished false and time 120 arrive as count=5,
        // finished=false, time=120 next to the name.
        onEvent(context, "wellassess", "name", name, "count", String.valueOf(count),
                "finished", String.valueOf(finished), "time", String.valueOf(time));
    }

    public static void eventForProTreat(Context context, String name, int count, boolean finished) {
        // Unlike eventForAssess, this sends no time attribute.
        onEvent(context, "wellprotreat", "name", name, "count", String.valueOf(count),
                "finished", String.valueOf(finished));
    }

    public static void eventForAlarm(Context context, int count) {
        onEvent(context, "wellalarm", "count", String.valueOf(count));
    }

    /**
     * keyValues alternates keys and values.
     */
    private static void onEvent(Context context, String eventId, String... keyValues) {
        HashMap<String, String> eventMap = new HashMap<String, String>();
        // The i + 1 < length test drops a trailing key that has no value, so ("a","1","b") gives
        // {a=1}. A repeated key keeps the later value, because HashMap.put replaces it.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            eventMap.put(keyValues[i], keyValues[i + 1]);
        }
        MobclickAgent.onEvent(context, eventId, eventMap);
    }
}
