/*
 * Fetches a URL through NetworkUtils, checks the reply envelope with JsonParser and, on success,
 * converts each element of the result array with Gson into the class given to the constructor. The
 * callback gets the list and a null error, or an empty list and the parser's message.
 */
package prirorex.library.network;

import android.content.Context;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * A simple wrapper of request url where result would be a list of Object.
 */
public class ObjectListRequest<T> {
    /**
     * Gson converts into this class; the type parameter T plays no part in it.
     */
    final Class typeParameterClass;

    public interface RequestFinished<M> {
        void onFinished(List<M> result, String error);
    }

    public ObjectListRequest(Class typeParameterClass) {
        this.typeParameterClass = typeParameterClass;
    }

    /**
     * Start a request.
     *
     * @param context  ui
     * @param strUrl   url to get from.
     * @param callback called when net work is done.
     */
    public void request(Context context, String strUrl, final RequestFinished callback) {
        NetworkUtils.request(context, strUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String response) {
                JsonParser jsonParser = new JsonParser(response);
                String error = null;
                List<Object> objects = new LinkedList<Object>();
                if (jsonParser.isSuccess()) {
                    Gson gson = new Gson();
                    // Success requires result to be a JSON array; otherwise this cast or length()
                    // throws, NetworkUtils catches it and calls back with null, and the caller
                    // then gets the fallback error.
                    JSONArray array = (JSONArray) jsonParser.resultObject;

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            Object object = gson.fromJson(array.getJSONObject(i).toString(), typeParameterClass);
                            objects.add(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    error = jsonParser.errorMessage;
                }
                if (callback != null) callback.onFinished(objects, error);
            }
        });
    }
}
