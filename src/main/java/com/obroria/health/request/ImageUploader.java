/*
 * Uploads an image as a multipart post through xUtils, then registers the uploaded file with the
 * account. uploadHeadImage posts the file and reads back the fileId and first URL. It then calls
 * BasicRequest.modifySelfHeadPicture, and only after that stores the URL in selfInfo, saves it and
 * posts updateSelfInfo. uploadDiseasePhoto joins the returned file ids with "|" and records them
 * through operationWithType, adding the URLs to the local disease photo list once that call
 * succeeds. Failures go to activity.uploadError or to callback.onFailed with an empty message.
 */
package com.obroria.health.request;

import android.content.Context;
import android.text.TextUtils;

import com.obroria.common.Event;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.bean.WRUserInfo;

import prirorex.library.network.JsonParser;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ImageUploader
{
    public static void uploadHeadImage(final BaseActivity activity, String imagePath)
    {
        // The progress indicator is shown before the upload starts, and hideProgress is called
        // only on the fully successful path.
        activity.showProgress(null);
        final Context context = activity;
        RequestParams params = new RequestParams(NetworkService.GetFormatUrl(UrlType.urlUploadHeadImage));
        params.setMultipart(true);
        // The file goes under the field "image". The null content type is left for xUtils to
        // choose.
        params.addBodyParameter("image", new File(imagePath), null);
        x.http().post(params, new Callback.CommonCallback<String>()
        {
            @Override
            public void onSuccess(String jsonTxt)
            {
                JsonParser parser = new JsonParser(jsonTxt);
                if(parser.isSuccess())
                {
                    // The cast assumes that a successful upload always returns a JSON object as
                    // its result.
                    JSONObject object = (JSONObject) parser.resultObject;
                    final String fileId = object.optString("fileId");
                    if(!TextUtils.isEmpty(fileId))
                    {
                        JSONArray jsonArray = object.optJSONArray("fileUrlList");
                        // A non-empty fileId and a non-empty first URL are both required. Any
                        // further URLs in the list are ignored.
                        if(jsonArray != null && jsonArray.length() != 0)
                        {
                            final String userHeadUrl = jsonArray.optString(0);
                            if(!TextUtils.isEmpty(userHeadUrl))
                            {
                                BasicRequest.modifySelfHeadPicture(context, fileId, new WRCallBack.OnRequestFinished()
                                {
                                    @Override
                                    public void onSuccess(Object obj)
                                    {
                                        // The cached URL is set only after the server accepts the
                                        // new picture. It is then saved and announced with
                                        // updateSelfInfo so listeners can reload the profile.
                                        WRUserInfo.selfInfo().headImageUrl = userHeadUrl;
                                        WRUserInfo.selfInfo().save(context);
                                        Event.post(Event.EventType.updateSelfInfo);
                                        activity.hideProgress();
                                    }

                                    @Override
                                    public void onFailed(String error)
                                    {
                                        activity.uploadError();
                                    }
                                });
                                // Returning here prevents falling through to uploadError. Any
                                // check above that fails lands on that call instead.
                                return;
                            }
                        }
                    }
                }
                activity.uploadError();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback)
            {
                // HTTP errors also end in uploadError. onCancelled and onFinished do nothing, so a
                // cancelled head upload calls neither hideProgress nor uploadError.
                ex.printStackTrace();
                activity.uploadError();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex)
            {
            }

            @Override
            public void onFinished()
            {
            }
        });
    }

    public static void uploadDiseasePhoto(final Context context, String imagePath, final WRCallBack.OnRequestFinished callback)
    {
        RequestParams params = new RequestParams(NetworkService.GetFormatUrl(UrlType.urlUploadFile));
        params.setMultipart(true);
        params.addBodyParameter("image", new File(imagePath), null);
        x.http().post(params, new Callback.CommonCallback<String>()
        {
            @Override
            public void onSuccess(String s)
            {
                JsonParser parser = new JsonParser(s);
                if(parser.isSuccess())
                {
                    // The cast assumes a JSON object result. Each object entry in fileList adds
                    // its fileUrl and fileId at matching positions in the two lists.
                    JSONArray fileArray = ((JSONObject) parser.resultObject).optJSONArray("fileList");
                    if(fileArray != null)
                    {
                        List<String> idArray = new LinkedList<>();
                        final List<String> urlArray = new LinkedList<>();
                        for(int i = 0;i<fileArray.length();++i)
                        {
                            JSONObject obj = fileArray.optJSONObject(i);
                            if(obj != null)
                            {
                                String url = obj.optString("fileUrl");
                                String fileId = obj.optString("fileId");
                                idArray.add(fileId);
                                urlArray.add(url);
                            }
                        }

                        if(!idArray.isEmpty())
                        {
                            // The ids are joined into one indexId, so ids "a1" and "b2" become
                            // "a1|b2". They are sent as a single add operation of type
                            // disease_photo with ContentType none.
                            String indexId = TextUtils.join("|", idArray);
                            BasicRequest.operationWithType(context, WREnum.OperationType.disease_photo, WREnum.ContentType.none,
                                    indexId, true, new WRCallBack.OnRequestFinished()
                                    {
                                        @Override
                                        public void onSuccess(Object obj)
                                        {
                                            // URLs are appended to the local list only after the
                                            // server records the ids.
                                            WRUserInfo.selfInfo().getDiseasePhotos().addAll(urlArray);
                                            callback.onSuccess(null);
                                        }

                                        @Override
                                        public void onFailed(String error)
                                        {
                                            // Every failure path here reports an empty message, so
                                            // callers get no server text to display.
                                            callback.onFailed("");
                                        }
                                    });
                            return;
                        }
                    }
                }
                callback.onFailed("");
            }

            @Override
            public void onError(Throwable throwable, boolean b)
            {
                throwable.printStackTrace();
                callback.onFailed("");
            }

            @Override
            public void onCancelled(Callback.CancelledException e)
            {
                // Unlike uploadHeadImage, cancellation is reported as a failure, so a cancelled
                // upload still reaches the callback.
                callback.onFailed("");
            }

            @Override
            public void onFinished()
            {
            }
        });
    }
}
