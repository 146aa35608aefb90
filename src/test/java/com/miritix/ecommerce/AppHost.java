package com.miritix.ecommerce;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.services.socket.Socket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the app under Robolectric: runs the main looper while background
 * work and server replies arrive, starts the activities and services the app asks for, and runs the
 * jobs it schedules. The app's own classes do everything else.
 */
public class AppHost {
    /** Runs the main looper until the condition holds or the time is up; returns the last result. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the main looper for the given time, letting delayed posts and replies arrive. */
    public static void idleFor(long millis) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
    }

    /**
     * Drops the app's singletons that still hold an earlier test's application (its preferences
     * and SQLite database), so the test starts as a fresh install. Call it before starting a screen.
     */
    public static void freshInstall() throws Exception {
        for (Field field : new Field[]{AppSharedPreferences.class.getDeclaredField("instance"), LocalSQLDatabase.class.getDeclaredField("db")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static Application boundServicesOf;
    // The services created in this application by class name: a started service that is already
    // bound gets its start command in the same instance, as on a device.
    private static final java.util.Map<String, Service> services = new java.util.HashMap<>();

    /** Starts an activity as the system would for this intent. */
    public static Activity start(Intent intent) throws Exception {
        if (!intent.getComponent().getClassName().equals(Pre.class.getName())) {
            provideBoundServices();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The next activity intent the app asked for, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app asks for an activity, then starts it. */
    public static Activity followNextActivity(long timeoutMillis) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStartedActivity();
                return next[0] != null && next[0].getComponent() != null;
            }
        }, timeoutMillis);
        return next[0] == null ? null : start(next[0]);
    }

    /**
     * Creates the app's Socket service once, so that a bindService call gets its binder as on a device.
     * Only the screens after Pre bind it, once Pre has stored the server's settings.
     */
    private static void provideBoundServices() {
        Application application = RuntimeEnvironment.getApplication();
        if (boundServicesOf != application) {
            boundServicesOf = application;
            services.clear();
            Intent intent = new Intent(application, Socket.class);
            Socket socket = Robolectric.buildService(Socket.class, intent).create().get();
            services.put(Socket.class.getName(), socket);
            shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), socket.onBind(intent));
        }
    }

    /**
     * Runs each job the app scheduled, then starts each service the app asked for; a service
     * already created for a binding gets the start command, as on a device.
     */
    public static void runScheduledJobsAndServices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.job.JobService> jobClass = (Class<? extends android.app.job.JobService>) Class.forName(job.getService().getClassName());
            Robolectric.buildService(jobClass).create().get().onStartJob(null);
            scheduler.cancel(job.getId());
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            if (boundServicesOf == RuntimeEnvironment.getApplication() && services.containsKey(name)) {
                services.get(name).onStartCommand(service, 0, 1);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(name);
            Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
        }
    }

    /** The texts of the visible views, in screen order. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
