/*
 * Checks the start path, from launching Pre through the Front it opens, against the stub server.
 * Each test reinstalls the app and sets the stub.design property, which Shop reads when it answers
 * auth/authglobal. The tests then check the stored settings and guest menus, the logging of
 * preference names, the warning shown when no menus come back, the dynamic Front, and how
 * AppBaseActivity handles HTTP replies that are not JSON, that arrive after their screen is
 * destroyed, or that fail. tearDown restores the static and system-property switches that a test
 * may have changed, because they outlive the test.
 */
package com.miritix.ecommerce;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.LocalSQLDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start (issue 7): Pre fetches auth/authglobal from the stub server, stores settings and menus
 * and opens the Front the server's design asks for.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with no stored preferences or database rows, so Pre runs its
        // first-start path.
        AppHost.freshInstall();
    }

    @After
    public void tearDown() {
        // sendMenu is a static field of the stub, so a test that clears it would affect every test
        // that follows unless it is reset here.
        stubserver.Shop.sendMenu = true;
        // Clearing the property makes authGlobal fall back to "default".
        System.clearProperty("stub.design");
    }

    private static Activity startFront(String design) throws Exception {
        // This must be set before Pre's authglobal request reaches the stub, because the reply is
        // computed per request.
        System.setProperty("stub.design", design);
        AppHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Pre.class));
        // Waits up to 15 s for Pre to open the Front; returns that activity.
        return AppHost.followNextActivity(15000);
    }

    @Test
    public void preStoresSettingsAndGuestMenusThenOpensDefaultFront() throws Exception {
        Activity front = startFront("default");
        assertEquals("com.miritix.ecommerce.activities.main.defaults.Front", front.getClass().getName());

        JSONObject setting = new JSONObject(AppSharedPreferences.getInstance().get("global_setting", ""));
        // The socket address comes from the seed's settings, passed through authglobal into the
        // stored global_setting.
        assertEquals("http://localhost:8081", setting.getJSONObject("socket").getString("url"));

        // A guest keeps the rows for logged-out users and those for everyone, none that need a login.
        List<String> ids = new ArrayList<>();
        // Reads the menu rows that came from the server, ordered by id, so the list of ids can be
        // compared as one string.
        for (ContentValues row : LocalSQLDatabase.getInstance(front).loadAllData("menu", null, "form = ?", new String[]{"serverdata"}, null, null, "id", null)) {
            ids.add(row.getAsString("id"));
        }
        // Menu ids meant only for logged-in users are absent from this list.
        assertEquals("[M01, M02, M07, M08, M09, M10, M11, M12]", ids.toString());

        // The start logs the names of the stored preferences, not their values.
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Pre.class.getName())) {
            // Keeps the last log line that starts with "Preferences:"; it stays empty if none is
            // logged.
            logged = item.msg.startsWith("Preferences:") ? item.msg : logged;
        }
        // The logged line is passed as the failure message, so a failure shows what was written.
        assertTrue(logged, logged.contains("global_setting") && !logged.contains("localhost:8081"));
    }

    @Test
    public void theFrontMayStopBeforeItsSocketConnects() throws Exception {
        Activity front = startFront("default");
        // The service connection is only posted when the Front stops.
        Robolectric.buildActivity(front.getClass(), front.getIntent()).create().start().stop();
    }

    @Test
    public void aReplyThatIsNotJsonFails() throws Exception {
        AppBaseActivity front = (AppBaseActivity) startFront("default");
        List<String> results = new ArrayList<>();
        AppBaseActivity.OnBaseActivityHttpRequest record = recorder(results);
        // An image is a successful reply whose body is not JSON.
        front.baseActivityPostJsonResponseJson("http://localhost:8080/resource/product/1.png", "", record);
        HashMap<String, Object> form = new HashMap<>();
        form.put("id", "1");
        // The form-data variant is checked too; it takes its fields as a map.
        front.baseActivityPostFormDataResponseJson("http://localhost:8080/resource/product/1.png", form, record);
        // Both requests finish on background work, so the test waits until both callbacks have
        // recorded a result.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 2;
            }
        });
        String error = front.getString(R.string.http_server_error);
        // Both requests fail with the app's generic server-error text rather than reaching
        // onSuccess.
        assertEquals("[" + error + ", " + error + "]", results.toString());
    }

    @Test
    public void aReplyToADestroyedScreenIsDropped() throws Exception {
        Activity front = startFront("default");
        // A second Front, separate from the one Pre opened, so destroying it leaves the rest of
        // the app running.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(front.getClass(), front.getIntent()).setup();
        // Finishes the new screen's own start-up requests first, so the only request left is the
        // one sent below.
        AppHost.finishAppWork();
        List<String> results = new ArrayList<>();
        // A one-connection server on a free loopback port lets the test hold the reply until the
        // screen is gone.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The 50 ms accept timeout keeps each try short, so the main looper can be idled
            // between tries to let the request go out.
            server.setSoTimeout(50);
            ((AppBaseActivity) screen.get()).baseActivityPostJsonResponseJson("http://localhost:" + server.getLocalPort() + "/", "", recorder(results));
            Socket call = null;
            // Tries at most 100 times, about 2 s of idling plus the accept timeouts.
            for (int wait = 0; call == null && wait < 100; wait++) {
                AppHost.idleFor(20);
                try {
                    call = server.accept();
                } catch (SocketTimeoutException e) {
                    // not yet
                }
            }
            // The request is on its way and its task has ended; the screen goes before the reply.
            AppHost.idleFor(100);
            // The screen is destroyed while its request is still waiting for a reply.
            screen.pause().stop().destroy();
            BufferedReader request = new BufferedReader(new InputStreamReader(call.getInputStream()));
            // Reads up to the blank line that ends the request head; the body of "" is never read.
            while (!request.readLine().isEmpty()) {
                // the request's head
            }
            String body = "{\"status\":\"success\",\"data\":{}}";
            // Content-Length and Connection: close let the client read the whole reply and then
            // end.
            call.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
            call.close();
            AppHost.finishAppWork();
        }
        // A valid success reply still reaches neither callback, so a destroyed screen receives
        // nothing.
        assertEquals("[]", results.toString());
    }

    @Test
    public void authGlobalWithoutMenusWarns() throws Exception {
        // authGlobal then puts a null menu with putOpt, which leaves the key out of the reply
        // entirely.
        stubserver.Shop.sendMenu = false;
        startFront("default");
        // Pre still opens the Front but shows the no-menu warning as a toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pre_menu_warning_no_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dynamicDesignOpensDesignedFront() throws Exception {
        final Activity front = startFront("dynamic");
        assertEquals("com.miritix.ecommerce.activities.main.dynamics.Front", front.getClass().getName());
        // The designed block's title, and a product that its getdesigndata reply fills in.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String texts = AppHost.visibleTexts(front.getWindow().getDecorView());
                return texts.contains("Produk Pilihan") && texts.contains("Benih Cabai Rawit");
            }
        }, 10000));
    }

    @Test
    public void commonHttpFailureChoosesItsMessageAndExits() throws Exception {
        AppBaseActivity front = (AppBaseActivity) startFront("default");
        // Each case gives a screen message, a reply body and the toast expected. The screen
        // message wins if it is not empty; otherwise the reply's error is used, then its message,
        // then the generic server-error string. Null and "" are treated alike.
        String[][] cases = {
                {"Pesan layar", "{\"error\":\"Galat\",\"message\":\"Pesan\"}", "Pesan layar"},
                {"", "{\"error\":\"Galat\",\"message\":\"Pesan\"}", "Galat"},
                {"", "{\"message\":\"Pesan\"}", "Pesan"},
                {null, "{}", front.getString(R.string.http_server_error)},
        };
        for (String[] failure : cases) {
            // With exit false, only a toast is shown.
            front.onCommonHttpFailure(new JSONObject(failure[1]), failure[0], false);
            assertEquals(failure[2], ShadowToast.getTextOfLatestToast());
        }
        // Any activities started so far are cleared, so the next check sees only the one that exit
        // starts.
        AppHost.drainStartedActivities();

        // exit clears every stored value and leaves for the home screen.
        front.onCommonHttpFailure(new JSONObject("{}"), "", true);
        // Read with a default of "", so a removed preference compares equal to "".
        assertEquals("", AppSharedPreferences.getInstance().get("global_setting", ""));
        assertTrue(AppHost.nextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The screen finishes as it leaves for the home screen.
        assertTrue(front.isFinishing());
    }

    /** A reply handler that adds "success", or the failure's message, to results. */
    private static AppBaseActivity.OnBaseActivityHttpRequest recorder(final List<String> results) {
        // Calls may come from background work, and the test only reads results after waiting for
        // them.
        return new AppBaseActivity.OnBaseActivityHttpRequest() {
            @Override
            public void onSuccess(JSONObject data) {
                results.add("success");
            }

            @Override
            public void onFailure(JSONObject responseJson, String responseMessage) {
                // The failure's JSON body is ignored; only its message is recorded.
                results.add(responseMessage);
            }
        };
    }
}
