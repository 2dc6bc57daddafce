/*
 * Sends GET requests that expect a JSON object, and POST requests with form fields, through one
 * lazily built Volley queue, and hands each caller the reply as text. Both paths report any
 * failure by passing null to the same callback. A helper also flattens a JSON object's top-level
 * scalars into a string map.
 */
package prirorex.library.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {
    public static final String Tag = "NetworkUtils";
    /**
     * Created on first use by queue() and kept for the life of the process.
     */
    private static RequestQueue requestQueue;

    /**
     * Receives the reply text on success, or null when the request or the callback itself fails.
     */
    public static interface NetworkCallBack {
        public void requestDidFinished(String response);
    }

    /**
     * Only top-level scalar values are copied. Nested objects and arrays are skipped, and every
     * other value is kept as its text (a JSON null as "null").
     */
    public static HashMap<String, String> JsonObject2HashMap(JSONObject jo) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        Iterator keyIterator = jo.keys();
        while (keyIterator.hasNext()) {
            try {
                String key = (String) keyIterator.next();
                if (jo.get(key) instanceof JSONObject || jo.get(key) instanceof JSONArray) {
                    continue;
                }
                Object o = jo.get(key);
                if (o != null) {
                    hashMap.put(key, String.valueOf(o));
                }
            } catch (JSONException e) {
                // A failing key is only printed; the loop goes on with the remaining keys.
                e.printStackTrace();
            }
        }
        return hashMap;
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build a queue.
     */
    private static synchronized RequestQueue queue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static void request(Context context, final String url, final NetworkCallBack cb) {
        // An empty or null URL is only logged, and the callback is never invoked.
        if (TextUtils.isEmpty(url)) {
            Log.e("request", "wrong request url");
        } else {
            Log.e("request", url);
            // All calls share one queue, made once from the application context.
            RequestQueue requestQueue = queue(context);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (cb != null) {
                                    // The parsed object is turned back into text, so callers parse
                                    // it again. If the callback throws, the catch below calls it a
                                    // second time with null.
                                    cb.requestDidFinished(response.toString());
                                }
                            } catch (Exception e) {
                                Log.e("response", url + " request error " + e.getMessage());
                                e.printStackTrace();
                                if (cb != null) {
                                    cb.requestDidFinished(null);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("response", "response error " + error.toString());
                            if (cb != null) {
                                // Timeouts, HTTP error statuses and bodies that are not a JSON
                                // object all end here as a null reply.
                                cb.requestDidFinished(null);
                            }
                        }
                    }
            );
            // 15 s first timeout and up to 2 retries; with multiplier 1.0 each retry doubles the
            // timeout, so the attempts wait 15, 30 and 60 s.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1.0f));
            requestQueue.add(jsonObjectRequest);
        }


    }


    public static void post(Context context, final String url, final Map<String, String> params, final NetworkCallBack cb) {
        if (TextUtils.isEmpty(url)) {
            Log.e("request", "wrong post url");
        } else {
            // params must not be null, since its key set is read here; only the keys are logged,
            // never the values.
            Log.e("post", url + " " + params.keySet());
            RequestQueue requestQueue = queue(context);
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if (cb != null) {
                                    // As with GET, a callback that throws is called again with
                                    // null.
                                    cb.requestDidFinished(response.toString());
                                }
                            } catch (Exception e) {
                                Log.e("post", url + " post error");
                                e.printStackTrace();
                                if (cb != null) {
                                    cb.requestDidFinished(null);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("post", url + " post error " + error.toString());
                            if (cb != null) {
                                cb.requestDidFinished(null);
                            }
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley form-encodes this map as the request body.
                    return params;
                }
            };
            // Same scheme as GET with a 30 s start, so the attempts wait 30, 60 and 120 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 1.0f));


            requestQueue.add(stringRequest);
        }

    }
}
