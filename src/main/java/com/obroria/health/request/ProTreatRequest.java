/*
 * Sends the requests for professional treatment plans: fetching questions, submitting answers and
 * feedback, marking advice done, and repeating advice. GET methods take a template from
 * NetworkService.GetFormatUrl and fill its placeholders with String.format in the template's
 * order. POST methods serialize their fields as JSON under a single "data" form field and add
 * common fields with fillPostParams. Each reply is checked with JsonParser and reported through
 * WRCallBack.OnRequestFinished. fetchQuestions also opens the screen that matches the reply. Every
 * method needs the interface list to be loaded first, because GetFormatUrl returns null before
 * that.
 */
package com.obroria.health.request;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obroria.common.WRCallBack;
import com.obroria.health.activities.ProTreatQuestionIndexActivity;
import com.obroria.health.activities.ProTreatRehabActivity;
import com.obroria.health.bean.WRProTreat;
import com.obroria.health.bean.WRProTreatFeedback;
import com.obroria.health.bean.WRProTreatFeedbackQuestion;
import com.obroria.health.bean.WRProTreatRehab;
import com.obroria.health.bean.WRUserInfo;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;
import prirorex.library.network.ObjectListRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 专业治疗方案
 */

public class ProTreatRequest {
    /**
     * Success is reported before the reply is inspected, so the callback fires even if no screen
     * ends up opening.
     */
    public static void fetchQuestions(final Context context, final String diseaseName, final String specialtyId, final String diseaseId,
                                      final String bannerImageUrl, int stage, @NonNull final WRCallBack.OnRequestFinished callback) {
        String format = NetworkService.GetFormatUrl(UrlType.urlGetProTreatQuestions);
        // Arguments follow the template "specialtyId=%s&diseaseId=%s&stage=%d", so stage must stay
        // an int.
        String strUrl = String.format(format, specialtyId, diseaseId, stage);
        NetworkUtils.request(context, strUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String rsp) {
                JsonParser parser = new JsonParser(rsp);
                if (parser.isSuccess()) {
                    callback.onSuccess(null);
                    // The result must be a JSON object here, or the cast throws inside the
                    // callback.
                    JSONObject content = (JSONObject) parser.resultObject;
                    String type = content.optString("type");
                    String indexId = content.optString("indexId");
                    JSONArray records = content.optJSONArray("records");
                    if (records != null) {
                        Gson gson = new Gson();
                        // A "rehab" type, in any letter case, opens the rehab screen with the
                        // first record only. Any other type, including a missing one (which
                        // optString returns as ""), opens the question list with the whole records
                        // array.
                        if (type.equalsIgnoreCase("rehab")) {
                            // An empty records array opens nothing.
                            if (records.length() > 0) {
                                JSONObject jsonObject = records.optJSONObject(0);
                                if (jsonObject != null) {
                                    String json = jsonObject.toString();
                                    ProTreatRehabActivity.show(context, json);
                                }
                            }
                        } else {
                            String json = records.toString();
                            ProTreatQuestionIndexActivity.show(context, diseaseName, indexId, specialtyId, diseaseId, bannerImageUrl, json);
                        }
                    }
                } else {
                    callback.onFailed(parser.errorMessage);
                }
            }
        });
    }

    //提交专业治疗方案答案
    public static void submitAnswers(final Context context, String indexId, String diseaseId, String specialtyId, List<Map<String, String>> values,
                                     final WRCallBack.OnRequestFinished callBack) {
        // userId sits inside the JSON payload as well as, when logged in, as a separate form field
        // from fillPostParams.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", WRUserInfo.selfInfo().getUserId());
        params.put("indexId", indexId);
        params.put("diseaseId", diseaseId);
        params.put("specialtyId", specialtyId);
        params.put("info", values);
        // The date pattern only affects Date values, and this map holds strings and string maps.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String dataJson = gson.toJson(params);
        Map<String, String> postParams = new HashMap<>();
        postParams.put("data", dataJson);
        NetworkService.fillPostParams(context, postParams);
        // The submit type is in GetFormatUrl's no-query list, so the URL is used bare and all
        // parameters travel in the POST body.
        String url = NetworkService.GetFormatUrl(UrlType.urlUserProTreatSubmit);
        NetworkUtils.post(context, url, postParams, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String rsp) {
                LogUtil.d(rsp);
                JsonParser parser = new JsonParser(rsp);
                if (parser.isSuccess()) {
                    String content = parser.resultObject.toString();
                    if (callBack != null) {
                        // The caller gets the result object's string form, not a parsed bean.
                        callBack.onSuccess(content);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailed(parser.errorMessage);
                    }
                }
            }
        });
    }

    //专业方案调查问卷
    public static void fetchFeedbackQuestions(Context context, String diseaseId, @NonNull final WRCallBack.OnRequestFinished callBack) {
        String format = NetworkService.GetFormatUrl(UrlType.urlUserGetProTreatFeedbackList);
        // The template is "diseaseId=%s", so only the disease id is substituted.
        String urlString = String.format(format, diseaseId);
        ObjectListRequest<WRProTreatFeedbackQuestion> request = new ObjectListRequest<>(WRProTreatFeedbackQuestion.class);
        request.request(context, urlString, new ObjectListRequest.RequestFinished<WRProTreatFeedbackQuestion>() {
            @Override
            public void onFinished(List<WRProTreatFeedbackQuestion> list, String errorString) {
                // An empty list with no error still counts as success and yields feedback with no
                // questions.
                if (TextUtils.isEmpty(errorString) && list != null) {
                    WRProTreatFeedback feedback = new WRProTreatFeedback();
                    feedback.questionList = list;
                    callBack.onSuccess(feedback);
                } else {
                    // When the list is null but no error text came back, the failure message is
                    // empty or null.
                    callBack.onFailed(errorString);
                }
            }
        });
    }


    //提交专业治疗方案调查问卷
    public static void submitFeedback(Context context, String rehabId, List<Map<String, String>> values, final WRCallBack.OnRequestFinished callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", WRUserInfo.selfInfo().getUserId());
        // The rehab id is sent under the key rehabilitationId inside the JSON payload.
        params.put("rehabilitationId", rehabId);
        params.put("info", values);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String dataJson = gson.toJson(params);
        Map<String, String> postParams = new HashMap<>();
        postParams.put("data", dataJson);
        NetworkService.fillPostParams(context, postParams);
        String url = NetworkService.GetFormatUrl(UrlType.urlUserSubmitProTreatFeedback);
        NetworkUtils.post(context, url, postParams, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String rsp) {
                JsonParser parser = new JsonParser(rsp);
                if (parser.isSuccess()) {
                    if (callBack != null) {
                        callBack.onSuccess(null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailed(parser.errorMessage);
                    }
                }
            }
        });
    }

    //标记康复建议
    public static void checkRehab(Context context, String rehabId, WRProTreat.FinishedState state, @NonNull final WRCallBack.OnRequestFinished callback) {
        String format = NetworkService.GetFormatUrl(UrlType.urlUserCheckRehab);
        // The enum's ordinal fills isFinished=%d, so reordering FinishedState constants changes
        // the value the server receives.
        String strUrl = String.format(format, rehabId, state.ordinal());
        NetworkUtils.request(context, strUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String rsp) {
                JsonParser parser = new JsonParser(rsp);
                if (parser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(parser.errorMessage);
                }
            }
        });
    }

    //获取重复康复建议
    public static void repeatProTreatRehab(Context context, String rehabId, @NonNull final WRCallBack.OnRequestFinished callback) {
        String format = NetworkService.GetFormatUrl(UrlType.urlUserProTreatRepeatRehab);
        String url = String.format(format, rehabId);
        NetworkUtils.request(context, url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String rsp) {
                JsonParser parser = new JsonParser(rsp);
                if (parser.isSuccess()) {
                    String json = parser.resultObject.toString();
                    // The date pattern must match the server's date strings for the
                    // WRProTreatRehab date fields to parse.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    if (callback != null) {
                        callback.onSuccess(gson.fromJson(json, WRProTreatRehab.class));
                    }
                } else {
                    if (callback != null) {
                        // Failure is reported without a message, unlike the other methods here.
                        callback.onFailed(null);
                    }
                }
            }
        });
    }

}
