/*
 * Volley JSON request that reshapes each response: the parsed body goes under "data" and the
 * response headers under "headers". When a header value holds a PHPSESSID cookie, its value is
 * also added under "SID" and stored in the static ServerConfig.sessionCookie. A body that is not a
 * JSON object, or an unknown charset, becomes a ParseError instead of a success.
 */
package com.renvovia.mhpsebseva;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

public class SessionJsonRequest extends JsonObjectRequest {
    public SessionJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject>
            listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the Content-Type header, falling back to UTF-8
            // when none is given.
            String jsonStringFromResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject bodyResponseJson = new JSONObject(jsonStringFromResponse);
            JSONObject simpleResponse = new JSONObject();
            simpleResponse.put("data", bodyResponseJson);

            JSONObject headersJson = new JSONObject(response.headers);
            simpleResponse.put("headers", headersJson);

            // String.valueOf on the values collection produces one bracketed, comma-separated text
            // of every header value, so a single search covers all headers.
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
                // The same id is kept twice: wrapped as {"SID": id} in the result, and as a static
                // string shared across the app.
                sidJson.put("SID", authStrings[1]);
                ServerConfig.sessionCookie = authStrings[1];
                simpleResponse.put("SID", sidJson);
                // Both branches succeed with cache headers parsed from the response; they differ
                // only in whether SID was added.
                return Response.success(simpleResponse, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return Response.success(simpleResponse, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
