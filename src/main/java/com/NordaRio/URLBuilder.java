/*
 * Turns a JSON object's top-level entries into a URL query string, percent-encoding each key and
 * value as UTF-8.
 */
package com.NordaRio;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLBuilder {

    public static String buildUrlParams(JSONObject parameters){
        String paramStr = "?";
        // A null object, or one with no keys, yields just "?".
        if(parameters != null && parameters.names() != null){
            for(int i=0; i<parameters.names().length();i++){
                try {
                    String key_name = parameters.names().getString(i);
                    Object value = parameters.get(parameters.names().getString(i));
                    String pair = encode(key_name)+"="+encode(String.valueOf(value));
                    // The ampersand goes only before pairs after the first, so {a:1, b:"x y"}
                    // could give "?a=1&b=x+y".
                    paramStr += i==0 ? pair : "&"+pair;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any lookup failure discards the pairs built so far.
                    return "?";
                }
            }
        }
        return paramStr;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
