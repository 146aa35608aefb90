package com.miritix.ecommerce.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.utilities.common.Image;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Http {
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType pngMediaType = MediaType.parse("image/png");

    private static OkHttpClient client;
    private static Handler mainHandler;

    /**
     * Both methods run on the main thread. data is the Response with its body already read into
     * memory, so body().string() may be called there; in onFailure it is null when no reply came.
     * error is never null.
     */
    public interface AppHttpResponse {
        void onSuccess(int statusCode, Call call, Object data);
        void onFailure(int statusCode, Call call, Object data, Throwable error);
    }

    /**
     * The bitmap is null when the image could not be read or downloaded.
     */
    public interface AfterDownloadImage {
        void afterDownload(Bitmap bitmap);
    }

    /**
     * Posts body as it is, usually the encrypted "b64:iv" text of Crypt.encrypt.
     */
    public static void appPostJsonResponseJson(String url, String body, AppHttpResponse appHttpResponse) {
        try {
            send(new Request.Builder().url(getUrl(url)).post(RequestBody.create(jsonMediaType, body)).build(), appHttpResponse);
        } catch (Exception e) {
            deliverFailure(0, null, null, e, appHttpResponse);
        }
    }

    /**
     * multipart/form-data: a Bitmap value goes as a PNG file part named after its key, any other
     * value as a text field. Null values are left out.
     */
    public static void appPostFormDataResponseJson(String url, Map<String, Object> params, AppHttpResponse appHttpResponse) {
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() instanceof Bitmap) {
                    builder.addFormDataPart(param.getKey(), param.getKey() + ".png", RequestBody.create(pngMediaType, Image.bitmapToByteArray((Bitmap) param.getValue())));
                } else if (param.getValue() != null) {
                    builder.addFormDataPart(param.getKey(), param.getValue().toString());
                }
            }
            send(new Request.Builder().url(getUrl(url)).post(builder.build()).build(), appHttpResponse);
        } catch (Exception e) {
            deliverFailure(0, null, null, e, appHttpResponse);
        }
    }

    public static void appGetNoneResponseJson(String url, AppHttpResponse appHttpResponse) {
        try {
            send(new Request.Builder().url(getUrl(url)).get().build(), appHttpResponse);
        } catch (Exception e) {
            deliverFailure(0, null, null, e, appHttpResponse);
        }
    }

    /**
     * A long toast, so the message still shows after the screen finishes.
     */
    public static void failedJsonResponseAction(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Absolute URLs go out unchanged. Relative paths get the server_url resource in front, which
     * ends with "/".
     */
    private static String getUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return App.getInstance().getString(R.string.server_url) + url;
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private static void send(Request request, final AppHttpResponse appHttpResponse) {
        Log.wtf(Http.class.getName(), "Request: " + request.method() + " " + request.url());
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(0, call, null, e, appHttpResponse);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final int statusCode = response.code();
                final Response bufferedResponse;
                try {
                    // The body is read here, off the main thread, and kept in memory.
                    ResponseBody body = response.body();
                    bufferedResponse = response.newBuilder().body(ResponseBody.create(body.contentType(), body.bytes())).build();
                } catch (IOException e) {
                    deliverFailure(statusCode, call, null, e, appHttpResponse);
                    return;
                } finally {
                    response.close();
                }
                if (response.isSuccessful()) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            appHttpResponse.onSuccess(statusCode, call, bufferedResponse);
                        }
                    });
                } else {
                    deliverFailure(statusCode, call, bufferedResponse, new IOException("HTTP " + statusCode + " " + response.message()), appHttpResponse);
                }
            }
        });
    }

    private static void deliverFailure(final int statusCode, final Call call, final Object data, final Throwable error, final AppHttpResponse appHttpResponse) {
        Log.wtf(Http.class.getName(), "Request failed: " + statusCode + ", " + error);
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                appHttpResponse.onFailure(statusCode, call, data, error);
            }
        });
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
