/*
 * Times an HTTP GET to a configurable URL with a shared OkHttp client and reports the elapsed
 * milliseconds to a listener. init must run before testConnection, because the client and the
 * handler are used there without null checks. The handler is created on the thread that first
 * calls init, and it carries OkHttp's background callbacks back to that thread so the listener can
 * update views.
 */
package com.example.pingwifi;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiConnection {

    /**
     * This is static and shared by every caller, so setPinUrl changes the address that the next
     * testConnection requests.
     */
    private static String pinUrl = "http://www.google.com";

    public static void setPinUrl(String url){ pinUrl = url; }

    public static String getPinUrl(){
        return pinUrl;
    }

    public interface OnTestConnectionListener {
        void onRequestSuccess(String timeInterval);
        void onRequestFail(String error);
        void onNetworkOrServerFailed(String error);
    }


    private static Handler handler;
    private static OkHttpClient client;

    /**
     * Each object is built only while its field is null, so later calls keep the first ones and
     * the handler stays tied to the looper of the first caller.
     */
    public static void init(Context mContext) {
        if (handler == null) {
            handler = new Handler();
        }

        if (client == null) {
            // 設置超時時間為30秒
            client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        }
    }

    public static void testConnection(final OnTestConnectionListener listener) {
        Request request = new Request.Builder()
                .url(pinUrl)
                .build();

        // This is taken before enqueue, so the interval also covers queueing, connecting and
        // receiving the response headers.
        final long startTime = System.currentTimeMillis();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestFail("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                long endTime = System.currentTimeMillis();
                // The body is never read, and closing the response here releases its connection
                // back to the client.
                response.close();
                // Both branches report success with the same elapsed value; for example, a start
                // of 1000 and an end of 1350 give "350".
                if (endTime <= startTime + 5000){
                    final long timeInterval = endTime - startTime;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestSuccess(String.valueOf(timeInterval));
                        }
                    });
                }else{
                    final long timeInterval = (endTime - startTime);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestSuccess(String.valueOf(timeInterval));
                        }
                    });

                }
            }
        });
    }
}
