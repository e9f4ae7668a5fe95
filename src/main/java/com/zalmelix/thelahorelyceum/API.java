/*
 * Sends GET and form-encoded POST requests to the portal server and returns each response body as
 * a string. Both methods build one shared OkHttpClient on first use, with a 10 s connect, 60 s
 * write and 300 s read timeout, and later calls reuse it. Each URL is the server base with the
 * endpoint name appended. Any exception yields a fixed error string instead of being thrown, so
 * callers must inspect the returned text.
 */
package com.zalmelix.thelahorelyceum;

import android.content.ContentValues;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class API {

    /**
     * Shared by GET and POST; stays null until the first request or API() builds it.
     */
    private static OkHttpClient objClient;

    public void API(){
        if (objClient==null){
            OkHttpClient.Builder objBuilder=new OkHttpClient.Builder();
            objBuilder.connectTimeout(10, TimeUnit.SECONDS);
            objBuilder.writeTimeout(60, TimeUnit.SECONDS);
            objBuilder.readTimeout(300, TimeUnit.SECONDS);
            objClient= objBuilder.build() ;
        }
    }

    // The portal's address; a run can point the app at another server with the system property portal.server
    static public String getApiServer(String strEndPointName) {
        return System.getProperty("portal.server", "https://portal.example/api/parents/")+strEndPointName;
    }

    public static String GET(String strEndPointName) {
        if (objClient==null){
            OkHttpClient.Builder objBuilder=new OkHttpClient.Builder();
            objBuilder.connectTimeout(10, TimeUnit.SECONDS);
            objBuilder.writeTimeout(60, TimeUnit.SECONDS);
            objBuilder.readTimeout(300, TimeUnit.SECONDS);
            objClient= objBuilder.build();
        }

        try {
            Request objRequest = new Request.Builder().url(getApiServer(strEndPointName)).build();

            // A null body throws here and so also ends in the error string.
            return objClient.newCall(objRequest).execute().body().string();
        } catch (Exception e) {

            // Every exception, whatever its cause, maps to this same text.
            return "{'Status':'ERROR','Message':'Request failed due to time-out. please try again'}";
        }

    }


    public static String POST(String strEndPointName, ContentValues objParameters) {
        if (objClient==null){

            OkHttpClient.Builder objBuilder=new OkHttpClient.Builder();
            objBuilder.connectTimeout(10, TimeUnit.SECONDS);
            objBuilder.writeTimeout(60, TimeUnit.SECONDS);
            objBuilder.readTimeout(300, TimeUnit.SECONDS);
            objClient= objBuilder.build();
        }

        try{
            // With no parameters the request still posts, with an empty form.
            if (objParameters == null)
                objParameters = new ContentValues();

            FormBody.Builder objBuider = new FormBody.Builder();

            // Each value is sent as its toString(), so an Integer 5 becomes "5"; a null value
            // throws and returns the error string.
            for (Map.Entry<String, Object> objItem : objParameters.valueSet()) {
                objBuider.add(objItem.getKey(), objItem.getValue().toString());
            }

            Request objRequest = new Request.Builder().url(getApiServer(strEndPointName)).post(objBuider.build()).build();

            return objClient.newCall(objRequest).execute().body().string();
        } catch (Exception e) {
            return "{'Status':'ERROR','Message':'Request failed due to time-out. please try again'}";
        }

    }
}
