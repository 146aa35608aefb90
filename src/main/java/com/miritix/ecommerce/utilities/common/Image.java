package com.miritix.ecommerce.utilities.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

public class Image {
    /**
     * Same as the overload below, keeping the downloaded copy in the cache folder.
     */
    public static void getImageLocalOrServer(AppBaseActivity activity, String url, ImageView imageView, boolean local, String subFolder, int width, int height, boolean refresh, Http.AfterDownloadImage afterDownloadImage) {
        getImageLocalOrServer(activity, url, imageView, local, subFolder, width, height, refresh, false, afterDownloadImage);
    }

    /**
     * Reads the image from the cache folder subFolder (utilities/common/Folder), or downloads it
     * through Http and keeps a copy there. refresh skips the cached copy and downloads again, and
     * noCache leaves the downloaded copy out of the folder. local is false at every call and is
     * not read. A width and height above 0 scale the bitmap to that size in px; 0 keeps its own
     * size. The bitmap goes into imageView when one is given, and afterDownloadImage gets it on
     * the UI thread, or null when it could not be read or downloaded.
     */
    public static void getImageLocalOrServer(final AppBaseActivity activity, final String url, final ImageView imageView, boolean local, String subFolder, final int width, final int height, final boolean refresh, final boolean noCache, final Http.AfterDownloadImage afterDownloadImage) {
        Folder.setFolder(activity, subFolder);
        // The whole URL, with every character that is not safe in a file name replaced, so two
        // files of the same name in different server folders do not share a copy.
        final File file = new File(Folder.getFolder(activity, subFolder), url.replaceAll("[^A-Za-z0-9._-]", "_"));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (!refresh && file.isFile()) {
                    try (BufferedSource source = Okio.buffer(Okio.source(file))) {
                        byte[] bytes = source.readByteArray();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    Log.wtf(Image.class.getName(), "Image from local: " + file);
                    showImage(activity, bitmap, imageView, width, height, afterDownloadImage);
                    return;
                }
                Http.appGetNoneResponseJson(url, new Http.AppHttpResponse() {
                    @Override
                    public void onSuccess(int statusCode, Call call, Object data) {
                        Bitmap bitmap = null;
                        try {
                            byte[] bytes = ((Response) data).body().bytes();
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null && !noCache) {
                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                fileOutputStream.write(bytes);
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.wtf(Image.class.getName(), "Image from server: " + url + ", " + (bitmap != null));
                        showImage(activity, bitmap, imageView, width, height, afterDownloadImage);
                    }

                    @Override
                    public void onFailure(int statusCode, Call call, Object data, Throwable error) {
                        Log.wtf(Image.class.getName(), "Image failed: " + url + ", " + error.getMessage());
                        showImage(activity, null, imageView, width, height, afterDownloadImage);
                    }
                });
            }
        });
    }

    private static void showImage(AppBaseActivity activity, Bitmap image, final ImageView imageView, int width, int height, final Http.AfterDownloadImage afterDownloadImage) {
        final Bitmap bitmap = (image != null && width > 0 && height > 0) ? Bitmap.createScaledBitmap(image, width, height, true) : image;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageView != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                afterDownloadImage.afterDownload(bitmap);
            }
        });
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
