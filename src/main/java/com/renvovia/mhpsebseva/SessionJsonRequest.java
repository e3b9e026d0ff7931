package com.renvovia.mhpsebseva;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionJsonRequest extends c.a.a.x.k {
    public SessionJsonRequest(int method, String url, JSONObject jsonRequest, c.a.a.p.b_2<JSONObject>
            listener, c.a.a.p.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Puts the body under "data" and the headers under "headers". When a PHPSESSID cookie is
     * present, it also adds "SID" and stores the id in ServerConfig.sessionCookie.
     */
    @Override
    protected c.a.a.p<JSONObject> I(c.a.a.k response) {
        try {
            String jsonStringFromResponse = new String(response.b, c.a.a.x.g.f(response.c, "utf-8"));
            JSONObject bodyResponseJson = new JSONObject(jsonStringFromResponse);
            JSONObject simpleResponse = new JSONObject();
            simpleResponse.put("data", bodyResponseJson);

            JSONObject headersJson = new JSONObject(response.c);
            simpleResponse.put("headers", headersJson);

            // All header values are joined into one string, for example "[..., PHPSESSID=abc;
            // path=/]". The cookie search runs on that string.
            String authCookieString = String.valueOf(response.c.values());

            // Pull the PHP session id out of the response headers and keep it for later requests
            if (authCookieString.contains("PHPSESSID")) {
                int sidStartIndex = authCookieString.indexOf("PHPSESSID=");
                int sidEndIndex = authCookieString.indexOf("; path");
                // For "PHPSESSID=abc; path=/" this gives "PHPSESSID=abc", and the split below
                // yields "abc".
                authCookieString = authCookieString.substring(sidStartIndex, sidEndIndex);

                String[] authStrings;
                authStrings = authCookieString.split("=");
                JSONObject sidJson = new JSONObject();
                sidJson.put("SID", authStrings[1]);
                ServerConfig.sessionCookie = authStrings[1];
                simpleResponse.put("SID", sidJson);
                return c.a.a.p.c(simpleResponse, c.a.a.x.g.e(response));
            } else {
                return c.a.a.p.c(simpleResponse, c.a.a.x.g.e(response));
            }
        } catch (UnsupportedEncodingException e) {
            return c.a.a.p.a(new c.a.a.m(e));
        } catch (JSONException je) {
            return c.a.a.p.a(new c.a.a.m(je));
        }
    }
}
