/*
 * Wraps the account calls: SMS codes, phone binding, registration, login, third-party login,
 * password reset, feedback, profile edits, user operations and the user home page. Each method
 * builds either a formatted GET URL or a form map completed by NetworkService.fillPostParams, and
 * sends it through NetworkUtils. It then turns the JsonParser verdict into onSuccess or onFailed
 * on the given callback. login, ssoLogin in "login" mode and userHome write into the shared
 * WRUserInfo.selfInfo() object before calling onSuccess, so the callback can already read the new
 * data.
 */
package com.obroria.health.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.CommonDisease;
import com.obroria.health.bean.WRUserInfo;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.MD5;

public class BasicRequest {

    // 请求验证码(注册、绑定手机、找回密码...)
    public static void fetchSmsCode(final Context context, @NonNull String phone, @NonNull String modeName,
                                    @NonNull final WRCallBack.OnRequestFinished callback) {
        // The template's placeholders are filled by position: the phone first, then modeName.
        String format = NetworkService.GetFormatUrl(UrlType.urlGetSmsCode);
        String strUrl = String.format(format, phone, modeName);

        NetworkUtils.request(context, strUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    // Failure reports a fixed localized string from resources rather than the
                    // server's errorMessage, unlike the other methods in this class.
                    callback.onFailed(context.getString(R.string.get_sms_code_failed));
                }
            }
        });
    }

    // 更新手机号
    public static void bindPhone(final Context context, @NonNull String phone, @NonNull String smsCode,
                                 @NonNull final WRCallBack.OnRequestFinished callback) {
        String format = NetworkService.GetFormatUrl(UrlType.urlUserBindPhone);
        // The template takes three values by position, and smsCode fills both the second and the
        // third.
        String strUrl = String.format(format, phone, smsCode, smsCode);
        NetworkUtils.request(context, strUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }

    // 注册(可以通过邮箱注册或者手机号)
    public static void register(@NonNull final Context context, @NonNull String phone, @NonNull String email, @NonNull String password,
                                @NonNull String smsCode, @Nullable String inviteCode, @NonNull final WRCallBack.OnRequestFinished callback) {
        // The password is hashed with MD5 before the map is built, so only the digest is ever
        // placed in the request.
        String _password = MD5.md5(password);
        Map<String, String> params = new HashMap<>();
        // An empty phone means email registration: only email and password are sent, and smsCode
        // and inviteCode are ignored. With a phone set, email is dropped and code travels instead.
        // For example, a phone with an empty inviteCode yields the keys phone, code and password.
        if (TextUtils.isEmpty(phone)) {
            params.put("email", email);
        } else {
            params.put("phone", phone);
            params.put("code", smsCode);
            if (!TextUtils.isEmpty(inviteCode))
                params.put("inviteCode", inviteCode);
        }

        params.put("password", _password);

        // fillPostParams runs after every business key is in place and works on the same map that
        // is then posted.
        NetworkService.fillPostParams(context, params);
        String postUrl = NetworkService.GetFormatUrl(UrlType.urlUserRegister);

        NetworkUtils.post(context, postUrl, params, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }

    // 登陆
    public static void login(@NonNull final Context context, @NonNull String user, @NonNull String password,
                             @NonNull final WRCallBack.OnRequestFinished callback) {
        String _password = MD5.md5(password);
        Map<String, String> params = new HashMap<>();
        params.put("account", user);
        params.put("password", _password);

        NetworkService.fillPostParams(context, params);
        String postUrl = NetworkService.GetFormatUrl(UrlType.urlUserLogin);
        NetworkUtils.post(context, postUrl, params, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {


                    // resultObject is turned back into JSON text so Gson can map it onto
                    // WRUserInfo.
                    String data = jsonParser.resultObject.toString();
                    Gson gson = new Gson();
                    WRUserInfo userInfo = gson.fromJson(data, WRUserInfo.class);

                    // 更新用户信息
                    WRUserInfo.initWithUserInfo(userInfo, context);

                    // 统计分析
                    MobclickAgent.onProfileSignIn(WRUserInfo.selfInfo().getUserId());

                    // onSuccess fires only after the profile is stored via initWithUserInfo and
                    // the analytics sign-in is recorded with the id read back from selfInfo(). The
                    // callback can therefore rely on selfInfo() holding the signed-in user.
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }


    // 第三方登陆
    public static void ssoLogin(@NonNull final Context context, @NonNull final String mode, @NonNull String openType, @NonNull final String openId,
                                @NonNull String icon, @NonNull String name, @NonNull WREnum.Sex sex, @NonNull final WRCallBack.OnRequestFinished callback) {
        // openType, type (the mode) and openId are always sent. name and icon are added only when
        // non-empty.
        Map<String, String> params = new HashMap<>();
        params.put("openType", openType);
        params.put("type", mode);
        params.put("openId", openId);
        if (!TextUtils.isEmpty(name)) {
            params.put("name", name);
        }

        if (!TextUtils.isEmpty(icon)) {
            params.put("icon", icon);
        }

        // Sex is sent as its enum ordinal in string form, so the constant at position 1 goes out
        // as "1". unknown is left out entirely.
        if (sex != WREnum.Sex.unknown) {
            params.put("sex", "" +  sex.ordinal());
        }

        NetworkService.fillPostParams(context, params);
        String postUrl = NetworkService.GetFormatUrl(UrlType.urlUserAuthor);
        NetworkUtils.post(context, postUrl, params, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    // Only "login" mode stores the returned profile and records the sign-in. Any
                    // other mode succeeds without touching WRUserInfo.
                    if ("login".equals(mode)) {
                        String data = jsonParser.resultObject.toString();
                        Gson gson = new Gson();
                        WRUserInfo userInfo = gson.fromJson(data, WRUserInfo.class);
                        // 更新用户信息
                        WRUserInfo.initWithUserInfo(userInfo, context);
                        MobclickAgent.onProfileSignIn(WRUserInfo.selfInfo().getUserId());
                    }

                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }

    // 重置密码
    public static void resetPassword(@NonNull final Context context, @NonNull String phone, @NonNull String smsCode, @NonNull String email, @NonNull String new_password,
                                     @NonNull final WRCallBack.OnRequestFinished callback) {
        Map<String, String> params = new HashMap<>();
        String account = phone;

        if (!TextUtils.isEmpty(account)) {
            // 手机号
            params.put("code", smsCode);
        } else {
            account = email;
        }
        params.put("password", MD5.md5(new_password));
        params.put("account", account);
        NetworkService.fillPostParams(context, params);
        String postUrl = NetworkService.GetFormatUrl(UrlType.urlUserResetPassword);

        NetworkUtils.post(context, postUrl, params, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }

    // 提交反馈信息
    public static void complain(@NonNull final Context context, @NonNull String content, @NonNull final WRCallBack.OnRequestFinished callback) {
        Map<String, String> params = new HashMap<>();
        params.put("content", content);

        NetworkService.fillPostParams(context, params);
        String postUrl = NetworkService.GetFormatUrl(UrlType.urlComplain);

        NetworkUtils.post(context, postUrl, params, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }


    /*
        账户信息
         */
    // 更新用户基本信息
    public static void modifySelfBasicInfo(@NonNull final Context context, @NonNull WRUserInfo info, @NonNull final WRCallBack.OnRequestFinished callback) {
        Map<String, String> params = new HashMap<>();
        WRUserInfo selfInfo = WRUserInfo.selfInfo();
        // Only fields that differ from the cached selfInfo are sent. Changing just the height from
        // 170 to 175 posts height "175" plus whatever fillPostParams adds. The string fields are
        // compared by calling equals on info, so info.name, birthday and city must be non-null. If
        // nothing changed, the request still goes out without any profile keys.
        if (!info.name.equals(selfInfo.name)) {
            params.put("name", info.name);
        }

        if (selfInfo.sex != info.sex) {
            params.put("sex", "" + info.sex);
        }

        if (!info.birthday.equals(selfInfo.birthday)) {
            params.put("birthDay", info.birthday);
        }

        if (!info.city.equals(selfInfo.city)) {
            params.put("city", info.city);
        }

        if (selfInfo.weight != info.weight) {
            params.put("weight", "" + info.weight);
        }

        if (selfInfo.height != info.height) {
            params.put("height", "" + info.height);
        }

        NetworkService.fillPostParams(context, params);
        String postUrl = NetworkService.GetFormatUrl(UrlType.urlUserModifyBasicInfo);

        NetworkUtils.post(context, postUrl, params, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }

    /**
     * Uses the same endpoint as modifySelfBasicInfo but sends only imageId, the file id that
     * ImageUploader receives from a head-image upload.
     */
    public static void modifySelfHeadPicture(@NonNull final Context context, @NonNull String id,
                                             @NonNull final WRCallBack.OnRequestFinished callback) {
        Map<String, String> params = new HashMap<>();
        params.put("imageId", id);
        NetworkService.fillPostParams(context, params);
        String postUrl = NetworkService.GetFormatUrl(UrlType.urlUserModifyBasicInfo);

        NetworkUtils.post(context, postUrl, params, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }

    /**
     * 执行用户操作
     *
     * @param context     上下文
     * @param type        操作类型
     * @param subType     主体
     * @param indexId     主体id
     * @param isOperation true: 添加  false: 取消
     * @param callback    回调
     */
    public static void operationWithType(Context context, WREnum.OperationType type, WREnum.ContentType subType,
                                         String indexId, boolean isOperation, final WRCallBack.OnRequestFinished callback) {
        String format = NetworkService.GetFormatUrl(UrlType.urlUserOperation);
        // Placeholders in order: the operation type name, "add" or "delete" from isOperation, the
        // content type name, and the URL-encoded indexId. Encoding keeps ids joined with "|"
        // intact, as ImageUploader sends for several photos.
        String strUrl = String.format(format, type.toString(), isOperation ? "add" : "delete", subType.toString(), Uri.encode(indexId));

        NetworkUtils.request(context, strUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }

    public static void userHome(final Context context, String userId,
                                @NonNull final WRCallBack.OnRequestFinished callback) {
        String format = NetworkService.GetFormatUrl(UrlType.urlUserHome);
        String strUrl = String.format(format, userId);
        NetworkUtils.request(context, strUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser jsonParser = new JsonParser(responseString);
                if (jsonParser.isSuccess()) {
                    Gson gson = new Gson();

                    // A successful reply whose result is not a JSON object still reports success
                    // but updates nothing.
                    if (jsonParser.resultObject instanceof JSONObject) {
                        JSONObject result = (JSONObject) jsonParser.resultObject;
                        // 常患疾病
                        Object diseaseObj = result.opt("commonDiseases");
                        // opt returns null for a missing key, so the disease list is replaced only
                        // when the key is present. The value is re-serialized and parsed with a
                        // TypeToken, because List<CommonDisease> cannot be named as a plain class.
                        if (diseaseObj != null) {
                            String diseaseJson = diseaseObj.toString();
                            List<CommonDisease> commonDiseases = gson.fromJson(diseaseJson, new TypeToken<List<CommonDisease>>() {
                            }.getType());
                            // 更新属性
                            WRUserInfo.selfInfo().setCommonDiseases(commonDiseases);
                        }

                        // 疾病照片
                        JSONArray photos = result.optJSONArray("diseasesFiles");
                        if (photos != null) {
                            // Whenever "diseasesFiles" is present, the photo list is cleared and
                            // refilled from the server, even when the array is empty. Non-object
                            // entries and empty imgUrl values are skipped, so
                            // [{imgUrl:"u1"},{},{imgUrl:""}] leaves ["u1"].
                            WRUserInfo.selfInfo().getDiseasePhotos().clear();
                            for (int i = 0; i < photos.length(); i++) {
                                JSONObject tempPhoto = photos.optJSONObject(i);
                                if (tempPhoto != null) {
                                    String url = tempPhoto.optString("imgUrl");
                                    if (!TextUtils.isEmpty(url)) {
                                        WRUserInfo.selfInfo().getDiseasePhotos().add(url);
                                    }
                                }
                            }
                        }
                    }


                    // Results reach the caller only through selfInfo(), so onSuccess carries null.
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(jsonParser.errorMessage);
                }
            }
        });
    }

}
