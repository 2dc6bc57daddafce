/*
 * Fetches the user's favorites and turns each JSON entry into either a WRTreatDisease or a WRNews,
 * delivered together as one List<Object> to the callback. The caller must check each element's
 * type. Because DataRequest extends BasicRequest, the account calls there can be reached through
 * this class too.
 */
package com.obroria.health.request;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.bean.WRNews;
import com.obroria.health.bean.WRTreatDisease;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataRequest extends BasicRequest {

    // 收藏列表
    public static void fetchFavorList(@NonNull final Context context, @NonNull final WRCallBack.OnRequestFinished callback) {
        String url = NetworkService.GetFormatUrl(UrlType.urlUserFavorList);
        NetworkUtils.request(context, url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                // A successful reply whose result is not a JSONArray goes to onFailed with
                // whatever errorMessage the parser holds.
                if (jsonParser.isSuccess() && jsonParser.resultObject instanceof JSONArray) {
                    List<Object> list = new LinkedList<>();
                    JSONArray array = (JSONArray) jsonParser.resultObject;
                    if (array.length() > 0) {
                        Gson gson = new Gson();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj =array.optJSONObject(i);
                            if (obj != null) {
                                // Entries that are not objects, or that have an empty "type", are
                                // skipped. The type is matched case-insensitively against the
                                // treat constant's name, and any other non-empty type is parsed as
                                // news. Types ["TREAT", "article", ""] give [WRTreatDisease,
                                // WRNews], and the third entry is dropped.
                                String type = obj.optString("type");
                                if (!TextUtils.isEmpty(type)) {
                                    String json = obj.toString();
                                    if (type.equalsIgnoreCase(WREnum.FavorType.treat.toString())) {
                                        WRTreatDisease treatTemp = gson.fromJson(json, WRTreatDisease.class);
                                        list.add(treatTemp);
                                    } else {
                                        WRNews newsTemp = gson.fromJson(json, WRNews.class);
                                        list.add(newsTemp);
                                    }
                                }
                            }
                        }

                    }
                    // An empty array still counts as success and delivers an empty list.
                    callback.onSuccess(list);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }


}
