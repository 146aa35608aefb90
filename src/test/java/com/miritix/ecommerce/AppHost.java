package com.miritix.ecommerce;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;
import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.services.socket.Socket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
     * Runs the main looper, for at most 10 s, until the app has no HTTP call in its okhttp client,
     * no task in the AsyncTask pool (Image's loads, the screens' tasks) and no task due on a
     * java.util.Timer of its own (the text fields' delayed checks), so that their late posts run
     * in the test that started them. AppTestRunner calls it after every test.
     */
    public static void finishAppWork() throws Exception {
        final Field clientField = Http.class.getDeclaredField("client");
        clientField.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                OkHttpClient client = (OkHttpClient) clientField.get(null);
                return (client == null || client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0)
                        && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !timerTaskDue() && shadowOf(Looper.getMainLooper()).isIdle();
            }
        }, 10000);
    }

    /**
     * Whether a Timer the app made (its thread is named "Timer-N") has a task to run: with none,
     * the thread waits without a time limit.
     */
    private static boolean timerTaskDue() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.getState() != Thread.State.WAITING) {
                return true;
            }
        }
        return false;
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

    /** Starts an activity, lets its first loads finish, then recreates it as a rotation does. */
    public static <T extends Activity> T recreatedAfterLoad(Class<T> activityClass, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        finishAppWork();
        return controller.recreate().get();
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

    /** Runs the main looper until the condition holds, failing the test after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue("waited 10 s in vain", idleUntil(condition, 10000));
    }

    /** Starts the app from Pre as the launcher does and follows it to the Front it opens. */
    public static Activity startApp() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), Pre.class));
        return followNextActivity(10000);
    }

    /** Waits for the next activity the app asks for (a server reply usually comes first). */
    public static Intent waitForNextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStartedActivity();
                return next[0] != null;
            }
        }, 10000);
        assertNotNull("no activity started", next[0]);
        return next[0];
    }

    /** Forgets the activities the app asked for so far. */
    public static void drainStartedActivities() {
        while (nextStartedActivity() != null) {
            continue;
        }
    }

    /** The paths of the default Front's drawer rows. */
    public static String menuPaths(Activity front) {
        Menu menu = ((NavigationView) front.findViewById(R.id.navigation)).getMenu();
        StringBuilder paths = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            paths.append(((TextView) menu.getItem(i).getActionView().findViewById(R.id.textview_temp_path)).getText()).append(' ');
        }
        return paths.toString();
    }

    /** Taps the default Front's drawer row of the path. */
    public static void tapMenu(Activity front, String path) {
        Menu menu = ((NavigationView) front.findViewById(R.id.navigation)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (((TextView) menu.getItem(i).getActionView().findViewById(R.id.textview_temp_path)).getText().toString().equals(path)) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu row " + path + " in " + menuPaths(front));
    }

    /** Taps the drawer row of the path and starts the screen it asks for. */
    public static Activity openMenu(Activity front, String path) throws Exception {
        tapMenu(front, path);
        return followNextActivity(10000);
    }

    /** Types the user name and password into the Login screen and taps its button. */
    public static void logIn(Activity login, String username, String password) {
        setText(login, R.id.textinputedittext_email, username);
        setText(login, R.id.textinputedittext_password, password);
        login.findViewById(R.id.button_login).performClick();
    }

    /** Forgets the toasts so far, waits for the next one and checks its text. */
    public static void waitForNextToast(String expected) throws Exception {
        ShadowToast.reset();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the latest toast shows the text, then forgets the toasts so that a later wait needs a new one. */
    public static void waitForToast(final String text) throws Exception {
        assertTrue(text, idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        ShadowToast.reset();
    }

    /** Waits for the item or cart screen's dialog that asks for a stock site. */
    public static AlertDialog waitForSiteDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.spinner_site) != null;
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The window of the latest dialog. */
    public static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** The first view (visible or not) showing exactly this text, or null. */
    public static View viewWithText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view, or its nearest clickable ancestor. */
    public static View clickable(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The text of the activity's text view. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the text into the activity's text field. */
    public static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The app's stored preference, or "". */
    public static String pref(String key) {
        return AppSharedPreferences.getInstance().get(key, "");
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
