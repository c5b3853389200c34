/*
 * Sends blocking HTTP GET and POST calls to paths under Constants.BASE_URL and reduces every reply
 * to a four-key map from result(): state, x_jwt, msg and data. A GetType or PostType constant
 * picks which params entries go into the query string or JSON body, and whether the caller's token
 * goes out as the x-jwt header. Success is judged by the integer "code" inside the JSON body, not
 * the HTTP status. On success, any X-JWT response header comes back as x_jwt. The shared instance
 * holds no state between calls.
 */
package com.pridenor.temperature.Utils.NetworkUtils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.github.kevinsawicki.http.HttpRequest;
import com.pridenor.temperature.Constants.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    private static NetworkUtils sharedInstance;

    /**
     * Locking on the class object stops two threads from each creating an instance on the first
     * call.
     */
    @SuppressWarnings("unused")
    public static NetworkUtils getInstance() {
        synchronized (NetworkUtils.class) {
            if (sharedInstance == null){
                sharedInstance = new NetworkUtils();
            }
        }
        return sharedInstance;
    }

    /**
     * params must hold every key the type reads, or .toString() throws NullPointerException, which
     * no catch here handles. The call blocks on network I/O, so Android requires it to run off the
     * main thread.
     */
    public Map<String, Object> GET(int getType, String urlPath, Map<String, Object> params) {

        String urlString = "";

        // Uri.encode percent-escapes each value, e.g. "a+b" becomes "a%2Bb", so reserved
        // characters cannot split the query string.
        switch (getType) {
            case GetType.GET_TYPE_SMS:
                urlString = Constants.BASE_URL + urlPath + "?" + "phone=" + Uri.encode(params.get("phoneNumber").toString());
                break;
            case GetType.GET_TYPE_SMS_SIGN_IN:
                urlString = Constants.BASE_URL + urlPath + "?" + "captcha=" + Uri.encode(params.get("verification").toString());
                break;
            case GetType.GET_TYPE_SIGN_IN:
                urlString = Constants.BASE_URL + urlPath + "?" +"username=" + Uri.encode(params.get("phoneNumber").toString()) + "&" + "password=" + Uri.encode(params.get("password").toString());
                break;
            case GetType.GET_TYPE_FIRMWARE:
                urlString = Constants.BASE_URL + urlPath;
                break;
        }

        try {
            HttpRequest httpGetRequest = HttpRequest.get(urlString);
            // Only SMS sign-in and firmware queries carry the caller's token; the other two types
            // go without one.
            switch (getType) {
                case GetType.GET_TYPE_SMS:
                case GetType.GET_TYPE_SIGN_IN:
                    break;
                case GetType.GET_TYPE_SMS_SIGN_IN:
                case GetType.GET_TYPE_FIRMWARE:
                    httpGetRequest.header("x-jwt", params.get("x_jwt").toString());
                    break;
            }
            // Ten seconds, in milliseconds; set before body(), which opens the connection and
            // reads the whole reply.
            httpGetRequest.connectTimeout(10000);

            String httpResponseString = httpGetRequest.body();
            try {
                JSONObject jsonObject = new JSONObject(httpResponseString);
                // getInt throws JSONException when "code" is missing or not numeric, which lands
                // in the "error" branch below.
                int code = jsonObject.getInt("code");
                switch (code) {
                    case 200:
                        Map<String, List<String>> headers;
                        headers = httpGetRequest.headers();
                        if (headers.containsKey("X-JWT")) {
                            String httpResponseXJWT;
                            // List.toString() yields "[token]"; the brackets are stripped below
                            httpResponseXJWT = headers.get("X-JWT").toString();
                            if (httpResponseXJWT.equals("")) {
                                return result("success", "no_x_jwt", jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                            } else {
                                // Worked example: the header list ["abc"] prints as "[abc]", 5
                                // characters, and substring(1, 4) gives "abc". Repeated headers
                                // come back joined, as "a, b".
                                return result("success", TextUtils.substring(httpResponseXJWT, 1, httpResponseXJWT.length() - 1), jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                            }
                        } else {
                            // "no_x_jwt" stands in wherever no token is returned. msg and data are
                            // still copied as text, so a JSON object in data reaches the caller as
                            // a string to parse. get() throws JSONException if either key is
                            // absent.
                            return result("success", "no_x_jwt", jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                        }
                    case 404:
                        // A body code of 404 drops the server message and returns the generic
                        // placeholders.
                        return result("failure", "no_x_jwt", "error_message", "no_data");
                    default:
                        Log.i("体温贴", "GET ### msg: " + jsonObject.get("msg").toString());
                        // Any whitespace in the message, e.g. "token expired", swaps in
                        // "error_message", while "expired" would be passed through.
                        boolean containSpace = containSpace(jsonObject.get("msg").toString());
                        if (containSpace) {
                            Log.i("体温贴", "包含空格");
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else {
                            // A JSON null msg prints as "null", so that text also counts as no
                            // message.
                            if (jsonObject.get("msg").toString() == null || jsonObject.get("msg").toString().equals("") || jsonObject.get("msg").toString().equals("null")) {
                                return result("failure", "no_x_jwt", "error_message", "no_data");
                            } else {
                                return result("failure", "no_x_jwt", jsonObject.get("msg").toString(), "no_data");
                            }
                        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Unparseable bodies and missing keys give state "error" rather than "failure".
                return result("error", "no_x_jwt", "error_message", "no_data");
            }
        } catch (HttpRequest.HttpRequestException e) {
            e.printStackTrace();
            // HttpRequestException wraps I/O failures such as timeouts or an unreachable host.
            return result("error", "no_x_jwt", "error_message", "no_data");
        }
    }

    /**
     * The JSON body holds only the params entries the type names; entries missing from params are
     * stored as null. Each of the six types reads x_jwt with toString(), so that key is required.
     */
    public Map<String, Object> POST(int postType, String urlPath, Map<String, Object> params) {

        String urlString = "";
        Map<String, Object> map = new HashMap<>();

        switch (postType) {
            case PostType.POST_TYPE_REGISTER:
                urlString = Constants.BASE_URL + urlPath;
                map.put("password", params.get("password"));
                break;
            case PostType.POST_TYPE_STATUS:
                urlString = Constants.BASE_URL + urlPath;
                map.put("lastUpdateTime", params.get("lastUpdateTime"));
                map.put("lat", params.get("lat"));
                map.put("lng", params.get("lng"));
                map.put("temperature", params.get("temperature"));
                break;
            // Same four fields as STATUS and STATUS_BY_FAILURE, plus isAlarm.
            case PostType.POST_TYPE_STATUS_WARNING:
                urlString = Constants.BASE_URL + urlPath;
                map.put("isAlarm", params.get("isAlarm"));
                map.put("lastUpdateTime", params.get("lastUpdateTime"));
                map.put("lat", params.get("lat"));
                map.put("lng", params.get("lng"));
                map.put("temperature", params.get("temperature"));
                break;
            case PostType.POST_TYPE_FEEDBACK:
                urlString = Constants.BASE_URL + urlPath;
                map.put("feedback", params.get("feedback"));
                break;
            case PostType.POST_TYPE_FIRMWARE_UPGRADE_LOG:
                urlString = Constants.BASE_URL + urlPath;
                map.put("status", params.get("status"));
                map.put("version", params.get("version"));
                map.put("log", params.get("log"));
                break;
            case PostType.POST_TYPE_STATUS_BY_FAILURE:
                urlString = Constants.BASE_URL + urlPath;
                map.put("lastUpdateTime", params.get("lastUpdateTime"));
                map.put("lat", params.get("lat"));
                map.put("lng", params.get("lng"));
                map.put("temperature", params.get("temperature"));
                break;
        }

        try {
            HttpRequest httpRequest = HttpRequest.post(urlString);
            switch (postType) {
                case PostType.POST_TYPE_REGISTER:
                case PostType.POST_TYPE_STATUS:
                case PostType.POST_TYPE_STATUS_WARNING:
                case PostType.POST_TYPE_FEEDBACK:
                case PostType.POST_TYPE_FIRMWARE_UPGRADE_LOG:
                case PostType.POST_TYPE_STATUS_BY_FAILURE:
                    httpRequest.header("x-jwt", params.get("x_jwt").toString());
                    break;
            }
            httpRequest.connectTimeout(10000);
            // Headers are set before send(), since a connection cannot take new request properties
            // once its body is being written.
            httpRequest.contentType("application/json");
            httpRequest.accept("application/json");
            // fastjson turns the map into the body, e.g. {"feedback":"ok"}. send() must precede
            // body(), which ends the request and reads the reply.
            httpRequest.send(JSON.toJSONString(map));

            String httpResponseString = httpRequest.body();
            try {
                JSONObject jsonObject = new JSONObject(httpResponseString);
                int code = jsonObject.getInt("code");
                // Handling matches GET: the same code branches, bracket stripping and placeholder
                // strings.
                switch (code) {
                    case 200:
                        Map<String, List<String>> headers;
                        headers = httpRequest.headers();
                        if (headers.containsKey("X-JWT")) {
                            String httpResponseXJWT;
                            // List.toString() yields "[token]"; the brackets are stripped below
                            httpResponseXJWT = headers.get("X-JWT").toString();
                            if (httpResponseXJWT.equals("")) {
                                return result("success", "no_x_jwt", jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                            } else {
                                return result("success", TextUtils.substring(httpResponseXJWT, 1, httpResponseXJWT.length() - 1), jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                            }
                        } else {
                            return result("success", "no_x_jwt", jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                        }
                    case 404:
                        return result("failure", "no_x_jwt", "error_message", "no_data");
                    default:
                        Log.i("体温贴", "POST ### msg: " + jsonObject.get("msg").toString());
                        boolean containSpace = containSpace(jsonObject.get("msg").toString());
                        if (containSpace) {
                            Log.i("体温贴", "包含空格");
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else {
                            if (jsonObject.get("msg").toString() == null || jsonObject.get("msg").toString().equals("") || jsonObject.get("msg").toString().equals("null")) {
                                return result("failure", "no_x_jwt", "error_message", "no_data");
                            } else {
                                return result("failure", "no_x_jwt", jsonObject.get("msg").toString(), "no_data");
                            }
                        }
                }
            } catch (JSONException e) {
                // Unlike GET, exceptions here are returned as "error" without printing a stack
                // trace.
                return result("error", "no_x_jwt", "error_message", "no_data");
            }
        } catch (HttpRequest.HttpRequestException e) {
            return result("error", "no_x_jwt", "error_message", "no_data");
        }

    }


    /**
     * Every return in GET and POST goes through here. state is "success", "failure" or "error",
     * and callers read these four keys by name.
     */
    private Map<String, Object> result(@NonNull String state, @NonNull String x_jwt, @NonNull String msg, @Nullable String data) {
        Map<String, Object> map = new HashMap<>();
        map.put("state", state);
        map.put("x_jwt", x_jwt);
        map.put("msg", msg);
        map.put("data", data);
        return map;
    }

    @SuppressWarnings("all")
    private boolean containSpace(CharSequence string) {
        // The pattern is compiled on each call. find() matches a whitespace run anywhere, so "a b"
        // and "ab\t" both return true.
        Pattern pattern = Pattern.compile("\\s+");
        Matcher matcher = pattern.matcher(string);
        return matcher.find();
    }

}
