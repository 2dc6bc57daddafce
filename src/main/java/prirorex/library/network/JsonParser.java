/*
 * Parses a server reply shaped as an object with code, msg, result and optional extra into public
 * fields, where a code of 0 means success. A null reply, unparseable text or a code of -1 leaves
 * the code at -1 with a fixed fallback message, and every failure except a null reply is logged
 * with the raw text.
 */
package prirorex.library.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server Json Data parse tool
 */
public class JsonParser {
    public int errorCode = -1;
    public String errorMessage = "Unknown error";
    public Object resultObject = null;
    public Object extraObject = null;

    public JsonParser(String jsonResult) {
        if (jsonResult == null) {
            resetError();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            // optInt gives 0 when "code" is absent, so such a reply counts as success.
            errorCode = jsonObject.optInt("code");
            errorMessage = jsonObject.optString("msg");
            resultObject = jsonObject.optJSONObject("result");
            // The result is taken as an object, else an array, else any plain value; extra is kept
            // only as an object or array.
            if (resultObject == null) {
                resultObject = jsonObject.optJSONArray("result");
            }
            if (resultObject == null) {
                resultObject = jsonObject.opt("result");
            }

            extraObject = jsonObject.optJSONObject("extra");
            if (extraObject == null) {
                extraObject = jsonObject.optJSONArray("extra");
            }

            if (errorCode == -1) {
                resetError();
            }
        } catch (JSONException e) {
            resetError();
            e.printStackTrace();
        }

        if (!isSuccess()) {
            Log.e(getClass().toString(), jsonResult);
        }
    }

    protected void resetError() {
        errorCode = -1;
        errorMessage = "由于服务器或者网络原因，加载数据失败，请稍后重试";
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
