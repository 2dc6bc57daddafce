package prirorex.library.network;

import android.content.Context;

import com.google.gson.Gson;

/**
 * A simple wrapper of request url where result would be a single Object.
 */
public class ObjectRequest<T> {
    final Class typeParameterClass;

    public interface ObjectRequestFinished<M> {
        void onFinished(M result, String error);
    }

    public ObjectRequest(Class typeParameterClass) {
        this.typeParameterClass = typeParameterClass;
    }

    /**
     * Request a single object from url.
     *
     * @param context  ui
     * @param strUrl   url
     * @param callback Callback when the request is done.
     */
    public void request(Context context, String strUrl, final ObjectRequestFinished callback) {
        NetworkUtils.request(context, strUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String response) {
                JsonParser jsonParser = new JsonParser(response);
                String error = null;
                Object object = null;
                if (jsonParser.isSuccess()) {
                    // toString yields JSON text for an object or array, or the bare value for a
                    // primitive. A missing result throws here and ends as the generic error.
                    String content = jsonParser.resultObject.toString();
                    Gson gson = new Gson();
                    // Gson errors are not caught here. NetworkUtils turns them into a null
                    // response, so the callback gets a null object with the generic message.
                    object = gson.fromJson(content, typeParameterClass);
                } else {
                    error = jsonParser.errorMessage;
                }
                if (callback != null) callback.onFinished(object, error);
            }
        });
    }
}
