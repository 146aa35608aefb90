/*
 * Keeps a static handle to the running Application, shares one lazily created SocketRestarter and
 * registers it as a broadcast receiver when the app starts. The receiver listens for a custom
 * restart action plus boot-completed, quick-boot and package-replaced broadcasts.
 * registerRestarterReceiver unregisters before registering, so calling it again replaces the
 * registration instead of doubling it. The remaining static fields are request codes and string
 * keys shared with other code.
 */
package com.miritix.ecommerce;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.miritix.ecommerce.services.socket.SocketRestarter;

import okhttp3.OkHttpClient;

public class App extends Application
{
    public static final boolean log = true;
    /**
     * The request codes cover each integer from 0 to 15 exactly once.
     */
    public static final int authRequest = 0;
    public static final int itemDetailRequest = 1;
    public static final int mapFineLocationRequest = 2;
    public static final int couponListRequest = 12;
    public static final int transactionStorageImageRequest = 15;
    public static final int transactionCameraImageRequest = 14;
    public static final int voucherListRequest = 13;
    public static final int bluetoothDeviceRequest = 3;
    public static final int itemSearchRequest = 4;
    public static final int salesOrderSearchRequest = 5;
    public static final int locationSearchRequest = 6;
    public static final int itemCartRequest = 7;
    public static final int itemSearchRequestCart = 8;
    public static final int shippingRequest = 9;
    public static final int transactionSearchRequest = 10;
    public static final int notificationSearchRequest = 11;
    /**
     * This custom action is one of the four actions added to the restart filter.
     */
    public static String restartSocketIntentLabel = "com.miritix.ecommerce.socketrestart";
    public static String notificationRequestIntentLabel = "notificationrequest";
    public static String sharedPreferencesNotificationTextIndex = "notification_text";
    public static String sharedPreferencesNotificationDebugTextIndex = "notification_debug_text";
    public static String cryptDefaultInitializationVectorSuffix = "IV_SUFFIX";
    public static String cryptDefaultKey = "PLACEHOLDER_KEY_";
    public static String sharedPreferencesSocketToken = "socket_token";

    /**
     * Assigned only in onCreate, so getInstance returns null until the Application has been
     * created.
     */
    private static App instance;
    private static SocketRestarter socketRestarter;
    private static OkHttpClient client;

    public static synchronized App getInstance() {
        return instance;
    }

    /**
     * Lazy creation keeps one shared receiver, so the unregister and register calls below act on
     * the same object.
     */
    public static SocketRestarter getSocketInstance() {
        if(socketRestarter == null) {
            socketRestarter = new SocketRestarter();
        }
        return socketRestarter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerRestarterReceiver(instance);
    }

    public static void registerRestarterReceiver(Context context) {
        try {
            // On the first call nothing is registered yet, so this throws; the exception is only
            // printed and registration goes ahead.
            context.unregisterReceiver(getSocketInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.wtf(App.class.getName(), "Receiver being registered");
        IntentFilter restartfilter = new IntentFilter();
        restartfilter.addAction(restartSocketIntentLabel);
        restartfilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        restartfilter.addAction("android.intent.action.QUICKBOOT_POWERON");
        restartfilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);

        try {
            // If registering through the given context fails, it retries through the application
            // context; a second failure is only printed, which leaves the receiver unregistered.
            context.registerReceiver(getSocketInstance(), restartfilter);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                context.getApplicationContext().registerReceiver(getSocketInstance(), restartfilter);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        Log.wtf(App.class.getName(), "Receiver Done registered");
    }
}
