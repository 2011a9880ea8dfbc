package com.brivenia.face.video.loadlady;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a GET or POST request and parses the response body as one JSON object. The stream, text
 * and result are static, so every instance shares them.
 */
public class JsonHttpFetcher {
 
    static InputStream responseStream = null;
    static JSONObject result = null;
    static String responseText = "";
 
    // constructor
    public JsonHttpFetcher() {
 
    }
    /**
     * Any method other than "POST" or "GET" sends no request. A request that fails, or a body that
     * does not parse, gives null, never an earlier call's result.
     */
    public JSONObject fetch(String url, String method,
            List<NameValuePair> params) {
 
        responseStream = null;
        responseText = "";
        result = null;
        // Making HTTP request
        try {
            // check for request method
            if(method == "POST"){
                // request method is POST
                // defaultHttpClient
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                responseStream = httpEntity.getContent();
                 
            }else if(method == "GET"){
                // request method is GET
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // GET sends params as a form-encoded query string, so a space in a value becomes
                // "+". An empty list still appends a bare "?".
                String paramString = URLEncodedUtils.format(params, "utf-8");
                url += "?" + paramString;
                HttpGet httpGet = new HttpGet(url);
                 
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                responseStream = httpEntity.getContent();
            }           
 
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
             
        try {
            // The body is decoded as UTF-8 and each line gets a "\n". If reading fails, a log
            // entry is written, the stream is closed and responseText stays empty.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            responseText = sb.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
            try { responseStream.close(); } catch (Exception closeError) { }
        }
             
        // try parse the string to a JSON object
        try {
            // If parsing fails, null is returned.
            result = new JSONObject(responseText);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
 
        // return JSON object
        return result;
 
    }
}
