/*
 * Resolves the server's endpoint URLs for the app and builds the request parameters that go with
 * them. fetchInterfaceList calls the bootstrap URL from getEntryUrl and can store the returned
 * name-to-URL map in mInterfacesCollection. Afterwards, GetFormatUrl looks up a UrlType's key in
 * that map and appends a query template plus common device and login parameters. Callers fill the
 * template's placeholders with String.format. POST callers use fillPostParams instead. Until the
 * map has been stored, every URL lookup returns null. The same singleton also holds versionString,
 * which getEntryUrl refreshes.
 */
package com.obroria.health.request;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.obroria.common.WREnum;
import com.obroria.common.WRPreferences;
import com.obroria.health.bean.WRUserInfo;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;
import prirorex.library.utils.Utils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.xutils.common.util.MD5;

public class NetworkService {

    /**
     * Created lazily by defaultService; the static GetFormatUrl reads the interface map through
     * this one instance.
     */
    static private NetworkService shareObject = null;
    /**
     * Endpoint key to URL, as returned by the bootstrap call; stays null until fetchInterfaceList
     * runs with shouldUpdateUrl true.
     */
    protected Map<String, String> mInterfacesCollection = null;
    /**
     * Goes into every query-string URL; it stays "1.0" until getEntryUrl replaces it with the
     * installed app version.
     */
    String versionString ="1.0";

    /**
     * A stored SERVER preference wins; a missing or empty value falls back to the built-in host.
     */
    public static String getEntryUrlString(Context context) {
        final WRPreferences preferences = new WRPreferences(context);
        String host = preferences.getString(WRPreferences.SERVER, null);
        if (TextUtils.isEmpty(host)) {
             host = "https://api.rehab-service.example:8888/service";
        }
        return host;
    }

    /**
     * Not synchronized, so the first caller creates the instance and later callers get the same
     * object.
     */
    public static NetworkService defaultService() {
        if (shareObject == null) {
            shareObject = new NetworkService();
        }
        return shareObject;
    }

    /**
     * Besides building the bootstrap URL, this refreshes versionString, which getFormatUrl later
     * appends to query strings.
     */
    protected String getEntryUrl(Context context) {
        String url;
        String device_model = Build.MODEL;
        int version_sdk = android.os.Build.VERSION.SDK_INT;
        String version_release = android.os.Build.VERSION.RELEASE;
        // Spaces are removed so the model fits in the query unencoded; for example, "Pixel 6"
        // becomes device=Pixel6.
        device_model = device_model.replace(" ", "");
        String versionStr= Utils.GetAppVersion(context);
        versionString=versionStr;
        url = String.format("%s/api/index.action?clientType=%s&device=%s&version=%s&sdk=%d&os=%s&deviceType=%d", getEntryUrlString(context),"android",
                device_model, versionStr, version_sdk, version_release, WREnum.DeviceType.android.ordinal());
        return url;
    }

    /**
     * The callback receives null on a null or unsuccessful response; otherwise it receives either
     * the raw JSON or a version string built below.
     */
    public void fetchInterfaceList(Context context, final boolean shouldUpdateUrl, final NetworkUtils.NetworkCallBack callBack) {
        String url = getEntryUrl(context);
        NetworkUtils.request(context, url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String rsp) {
                if (rsp != null) {
                    JsonParser parser = new JsonParser(rsp);
                    if (parser.isSuccess()) {
                        // The result object is read as a flat JSON map of endpoint keys to URL
                        // strings.
                        Map<String,String> mapList = new Gson().fromJson(parser.resultObject.toString(),Map.class);
                        // With shouldUpdateUrl false, the map is only inspected for version
                        // fields, and the stored endpoints stay as they were.
                        if (shouldUpdateUrl) {
                            mInterfacesCollection = mapList;
                        }
                        // Version info is passed on as "min|max|downloadUrl"
                        if (mapList.containsKey("maxVersion")) {
                            String maxVersion = mapList.get("maxVersion");
                            String minVersion = mapList.get("minVersion");
                            String updateUrl = mapList.get("downloadUrl");
                            // For example, minVersion "1.2", maxVersion "1.5" and downloadUrl "u"
                            // give "1.2|1.5|u"; a missing field appears as the text "null".
                            // Without maxVersion, the raw JSON is passed on.
                            rsp = minVersion + "|" + maxVersion + "|" + updateUrl;
                        }
                    } else {
                        rsp = null;
                    }
                }
                if (callBack != null) {
                    callBack.requestDidFinished(rsp);
                }
            }
        });
    }

    public static String GetFormatUrl(UrlType type) {
        return defaultService().getFormatUrl(type);
    }

    /**
     * Returns null when the map is unset or lacks the key, and returns "" unchanged when the
     * stored URL is empty; only a non-empty URL gets parameters.
     */
    protected String getFormatUrl(UrlType type) {
        String url = null;
        if (mInterfacesCollection != null) {
            String key = type.key();
            url = mInterfacesCollection.get(key);
        }
        if (!TextUtils.isEmpty(url)) {
            String paramsString = "";
            // Chooses the query template whose %s/%d placeholders the caller must fill, in this
            // order, with String.format. Types without a case get no template.
            switch (type) {
                case urlGetSmsCode:
                    paramsString = "phone=%s&type=%s";
                    break;
                case urlGetExpertList:
                case urlUserGetReply:
                    paramsString = "offset=%d&pagesize=%d";
                    break;
                case urlGetAssessProjects:
                    paramsString = "offset=%d&pagesize=%d";
                    break;
                case urlGetAssessProjectQuestions:
                    paramsString = "indexId=%s";
                    break;
                case urlGetTreatDiseaseList:
                    paramsString = "codes=%s";
                    break;
                case urlGetTreatRehab:
                case urlGetChroRehab:
                    paramsString = "diseaseId=%s";
                    break;
                case urlGetProTreatSpecialtyList:
                    paramsString = "offset=%d&pagesize=%d";
                    break;
                case urlGetProTreatDiseaseList:
                    // This yields "specialtyId=%s&offset=%d&pagesize=%d", so callers pass three
                    // arguments.
                    paramsString = String.format("%s&%s", "specialtyId=%s", "offset=%d&pagesize=%d");
                    break;
                case urlGetProTreatQuestions:
                    paramsString = "specialtyId=%s&diseaseId=%s&stage=%d";
                    break;
                case urlUserGetProTreatDetail:
                    paramsString = "indexId=%s";
                    break;
                case urlUserHome:
                    paramsString = "uuid=%s";
                    break;
                case urlUserOperation:
                    paramsString = "type=%s&opType=%s&contentType=%s&uuid=%s";
                    break;
                case urlUserGetAssessDetail:
                    paramsString = "projectId=%s";
                    break;
                case urlUserCheckRehab:
                    paramsString = "indexId=%s&isFinished=%d";
                    break;
                case urlUserGetProTreatFeedbackList:
                    paramsString = "diseaseId=%s";
                    break;
                case urlGetNewsList:
                    paramsString = String.format("%s&%s", "type=%s", "offset=%d&pagesize=%d");
                    break;
                case urlUserProTreatRepeatRehab:
                    paramsString = "indexId=%s";
                    break;
                case urlGetAssessResultAdvice:
                    paramsString = "projectId=%s";
                    break;
                case urlUserBindPhone:
                    paramsString = "phone=%s&code=%s";
                    break;
                //no params
                case urlPhysioDescriptionUrl:
                case urlUploadHeadImage:
                case urlUploadFile:
                case urlGetFAQList:
                case urlUserGetWell:
                case urlUserGetAssess:
                case urlUserGetProTreat:
                case urlUserFavorList:
                case urlPreventIndex:
                case urlTreatIndex:
                case urlDiscoveryIndex:
                case urlAd:
                    break;
            }
            // Types listed here keep the bare URL with no query at all; they are posted to, or,
            // like the tracking URL, get their own query elsewhere.
            switch (type) {
                case urlUserAssessSubmit:
                case urlGetFAQList:
                case urlUserProTreatSubmit:
                case urlUserSubmitProTreatFeedback:
                case urlUserSyncData:
                case urlUserRegister:
                case urlUserLogin:
                case urlUserResetPassword:
                case urlUserAuthor:
                case urlComplain:
                case urlUserModifyBasicInfo:
                case urlPiwik:
                case urlAd:
                    break;
                default:
                    // Every other type starts its query with the device type, client type and
                    // current versionString.
                    String deviceTypeString = "deviceType=" + WREnum.DeviceType.android.ordinal() + "&clientType=android" + "&version=" + versionString;

                    if (!TextUtils.isEmpty(paramsString)) {
                        paramsString = deviceTypeString + "&" + paramsString;
                    } else {
                        paramsString = deviceTypeString;
                    }
                    String commonPath = "";
                    WRUserInfo selfInfo = WRUserInfo.selfInfo();
                    // userId and, when present, token are written in directly, so callers only
                    // supply the template's own placeholders.
                    if (selfInfo.isLogged()) {
                        if (paramsString.length() > 0) {
                            commonPath += "&";
                        }
                        commonPath += String.format("userId=%s", selfInfo.getUserId());
                        if (!TextUtils.isEmpty(selfInfo.token)) {
                            commonPath += String.format("&token=%s", selfInfo.token);
                        }
                        paramsString = paramsString + commonPath;
                    }
                    if (!TextUtils.isEmpty(paramsString)) {
                        // Example: userHome stored as "h/home" with a logged-in user gives
                        // "h/home?deviceType=…&clientType=android&version=V&uuid=%s&userId=U&token=T".
                        url += String.format("?%s", paramsString);
                    }
                    break;
            }
        }
        return url;
    }

    // Sends a page-view event to the Piwik tracker
    public static void piwik(Context context, String actionName) {
        String userId = "";
        if (WRUserInfo.selfInfo().isLogged()) {
            userId = WRUserInfo.selfInfo().getUserId();
        }
        // urlPiwik is in the no-query list, so this is the bare tracking URL and the full query is
        // appended below.
        String baseUrl = NetworkService.GetFormatUrl(UrlType.urlPiwik);
        String baseUrlString = String.format(Locale.CHINA, baseUrl, actionName, "android");
        String queryString = String.format(Locale.CHINA, "?action_name=%s&ua=%s&idsite=1&rec=1&_id=1&_idvc=1&cvar=%s", actionName, "android",
                String.format(Locale.CHINA, "{\"3\":[\"用户编号\",\"%s\"],\"4\":[\"设备\",\"%s\"]}", userId, "android"));
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        String visitorId = MD5.md5(UUID.randomUUID().toString()).substring(0, 16);
        try {
            // encode declares a checked encoding exception, which is why this block sits in a try.
            String action_name = URLEncoder.encode(actionName, "utf-8");
            Date date = new Date();
            // Cache-busting value: the current epoch millis plus 0–999, for example 1000000 + 537
            // = 1000537.
            long rand = date.getTime() + (int) (Math.random() * 1000);


            // Sends the encoded action name, the screen resolution as widthxheight and the local
            // hour, minute and second.
            String urlString = baseUrl + ("?idsite=1&rec=1&url=&action_name=" + action_name
                    + "&_id=" + 1 + "&_idvc=1&res=" + width + "x" + height
                    + "&cvar=" + "android" + "&h=" + date.getHours() + "&m=" + date.getMinutes()
                    + "&s=" + date.getSeconds() + "&rand=" + rand);
            Log.d("NetworkService", "piwik: " + urlString);
            // The response is only logged; this call returns nothing and sends nothing back to the
            // caller.
            NetworkUtils.request(context, urlString, new NetworkUtils.NetworkCallBack() {
                @Override
                public void requestDidFinished(final String rsp) {
                    Log.d("NetworkService", "piwik rsp");
                }
            });

        } catch (Exception ex) {
            // Failures are only printed, so tracking never interrupts the calling screen.
            ex.printStackTrace();
        }
    }

    /**
     * Fills the caller's map in place, overwriting any entries with these names. userId is added
     * only when the user is logged in, and no token is added here, unlike the GET query.
     */
    public static void fillPostParams(@NonNull Context context, @NonNull Map<String, String> params) {
        if (WRUserInfo.selfInfo().isLogged()) {
            params.put("userId", WRUserInfo.selfInfo().getUserId());
        }
        params.put("clientType", "android");
        params.put("deviceType", "" + WREnum.DeviceType.android.ordinal());
        params.put("version", Utils.GetAppVersion(context));
    }
}
