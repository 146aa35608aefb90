package com.miritix.ecommerce.utilities.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;

import java.util.UUID;

public class Other {
    private static final int largeLogChunkLength = 4000;

    /**
     * "#RRGGBB" or "#AARRGGBB" as an ARGB int. Empty or invalid text gives 0, which the design
     * helpers read as "leave as is".
     */
    public static int setColourFromHexString(String hex) {
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            Log.wtf(Other.class.getName(), "Invalid colour: " + hex);
        }
        return 0;
    }

    public static int dp_to_px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float sp_to_px(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * The login request and the socket registration both send this id, so it must stay the same
     * between calls. The ANDROID_ID is used; a device without one gets a random id that is kept in
     * a preferences file of its own, so clearing the app's data on logout does not change it.
     */
    public static String generateDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.equals("")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            deviceId = sharedPreferences.getString("id", "");
            if (deviceId.equals("")) {
                deviceId = UUID.randomUUID().toString();
                sharedPreferences.edit().putString("id", deviceId).commit();
            }
        }
        return deviceId;
    }

    /**
     * Logs the text in chunks, because logcat cuts a single entry at about 4 KB.
     */
    public static void largeLog(String tag, String text) {
        for (int i = 0; i < text.length(); i += largeLogChunkLength) {
            Log.wtf(tag, text.substring(i, Math.min(text.length(), i + largeLogChunkLength)));
        }
    }
}
