package com.renvovia.mhpsebseva;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionJsonRequest extends com.android.volley.toolbox.JsonObjectRequest {
    public SessionJsonRequest(int method, String url, JSONObject jsonRequest, com.android.volley.Response.Listener<JSONObject>
            listener, com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Puts the body under "data" and the headers under "headers". When a PHPSESSID cookie is
     * present, it also adds "SID" and stores the id in ServerConfig.sessionCookie.
     */
    @Override
    protected com.android.volley.Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            String jsonStringFromResponse = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject bodyResponseJson = new JSONObject(jsonStringFromResponse);
            JSONObject simpleResponse = new JSONObject();
            simpleResponse.put("data", bodyResponseJson);

            JSONObject headersJson = new JSONObject(response.headers);
            simpleResponse.put("headers", headersJson);

            // All header values are joined into one string, for example "[..., PHPSESSID=abc;
            // path=/]". The cookie search runs on that string.
            String authCookieString = String.valueOf(response.headers.values());

            // Pull the PHP session id out of the response headers and keep it for later requests
            if (authCookieString.contains("PHPSESSID")) {
                int sidStartIndex = authCookieString.indexOf("PHPSESSID=");
                int sidEndIndex = sidStartIndex + "PHPSESSID=".length();
                // The id ends at the cookie's first ';', or at the ',' or ']' that ends its header
                // value. For "PHPSESSID=abc; path=/" this gives "PHPSESSID=abc", and the split
                // below yields "abc".
                while (sidEndIndex < authCookieString.length() && ";,]".indexOf(authCookieString.charAt(sidEndIndex)) < 0) {
                    sidEndIndex++;
                }
                authCookieString = authCookieString.substring(sidStartIndex, sidEndIndex);

                String[] authStrings;
                authStrings = authCookieString.split("=");
                JSONObject sidJson = new JSONObject();
                sidJson.put("SID", authStrings[1]);
                ServerConfig.sessionCookie = authStrings[1];
                simpleResponse.put("SID", sidJson);
                return com.android.volley.Response.success(simpleResponse, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return com.android.volley.Response.success(simpleResponse, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            return com.android.volley.Response.error(new com.android.volley.ParseError(e));
        } catch (JSONException je) {
            return com.android.volley.Response.error(new com.android.volley.ParseError(je));
        }
    }
}
