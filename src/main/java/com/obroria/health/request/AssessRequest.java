/*
 * Sends a user's assessment answers to the server and fetches advice for an assessment project.
 * Both return their outcome asynchronously through a WRCallBack.OnRequestFinished. The submit path
 * packs the current user's id, the index id and the answer list into one JSON string, posted as
 * the single form field "data". The advice path formats the project id into a GET URL and lets
 * ObjectRequest map the reply onto PreventIndexData.Training.
 */
package com.obroria.health.request;

import android.content.Context;

import com.google.gson.Gson;
import com.obroria.common.WRCallBack;
import com.obroria.health.bean.PreventIndexData;
import com.obroria.health.bean.WRUserInfo;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;
import prirorex.library.network.ObjectRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AssessRequest {

    public static void userSubmitAssessValues(Context context, String indexId, LinkedList<HashMap<String, String>> info,
                                              final WRCallBack.OnRequestFinished callBack) {

        // The id fields and the list of answer maps are gathered into one map so that Gson
        // serializes them together. For example, info [{q=1}] becomes a JSON object holding
        // userId, indexId and info:[{"q":"1"}].
        Map<String, Object> params = new HashMap<>();
        params.put("userId", WRUserInfo.selfInfo().getUserId());
        params.put("indexId", indexId);
        params.put("info", info);
        Gson gson = new Gson();
        String data = gson.toJson(params);
        Map<String, String> postParams = new HashMap<>();
        postParams.put("data", data);
        NetworkService.fillPostParams(context, postParams);
        String requestUrl = NetworkService.GetFormatUrl(UrlType.urlUserAssessSubmit);
        NetworkUtils.post(context, requestUrl, postParams, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String response) {
                JsonParser parser = new JsonParser(response);
                // Success reports null rather than the parsed body. A null callBack is tolerated
                // in both branches and simply drops the outcome.
                if (parser.isSuccess()) {
                    if (callBack != null)
                        callBack.onSuccess(null);
                } else {
                    if (callBack != null)
                        callBack.onFailed(parser.errorMessage);
                }
            }
        });
    }

    public static void fetchAdvice(Context context, String projectId, final WRCallBack.OnRequestFinished callBack) {
        String url = String.format(NetworkService.GetFormatUrl(UrlType.urlGetAssessResultAdvice), projectId);
        ObjectRequest req = new ObjectRequest(PreventIndexData.Training.class);
        req.request(context, url, new ObjectRequest.ObjectRequestFinished() {
            @Override
            public void onFinished(Object obj, String errorText) {
                // ObjectRequest signals failure by a non-null errorText. On success, obj is the
                // instance built from the class given to its constructor.
                if (errorText == null) {
                    callBack.onSuccess(obj);
                } else {
                    callBack.onFailed(errorText);
                }
            }
        });
    }
}
