/*
 * Drives the app's notification flow end to end under Robolectric against the stub server's
 * socket.io and HTTP API. Each test starts from a fresh install with the default design, then does
 * one of three things: starts the app, or a single screen, or the Socket service. It then pushes,
 * reminds or taps, and checks the tray notifications, the stored notification_text preference, the
 * bell count, and the dialogs and activities that open. Tray notifications are read by id from the
 * shadow NotificationManager: id 10 holds the latest message and id 1 the one posted once
 * connected. closeSocket runs before and after every test, so a socket left by an earlier
 * application is gone before the next connects.
 */
package com.miritix.ecommerce;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritix.ecommerce.activities.NotificationRequestTemp;
import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.activities.main.defaults.item.Item;
import com.miritix.ecommerce.activities.main.defaults.notification.List;
import com.miritix.ecommerce.activities.main.defaults.setting.Application;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.socket.Socket;
import com.miritix.ecommerce.utilities.common.Folder;
import com.miritix.ecommerce.utilities.common.Crypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The socket service's notifications and the notifications list (jobs.md J21, §3) through the real
 * screens, the stub server's socket.io and its HTTP API.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class NotificationTest {
    @Before
    public void freshInstall() throws Exception {
        // The socket is held statically, so one left by the previous test's application must be
        // dropped before this install starts its own.
        closeSocket();
        AppHost.freshInstall();
        // Shop.authGlobal reads this property; "default" sends only the common designs, so Pre
        // opens the plain Front.
        System.setProperty("stub.design", "default");
    }

    /**
     * The socket outlives the test's application; the next test connects its own. Its handler
     * drops it and posts a restart to this test's main looper, which ends with the test.
     */
    @After
    public void closeSocket() throws Exception {
        // Disconnecting is asynchronous: the handler clears the static reference later, so this
        // polls for it.
        if (Socket.getSocket() != null) {
            Socket.getSocket().disconnect();
            // Waits at most 100 × 20 ms = 2 s, then carries on whether or not the reference was
            // cleared.
            for (int wait = 0; Socket.getSocket() != null && wait < 100; wait++) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void aPushPostsTheNotificationWhoseTapShowsIt() throws Exception {
        final Activity front = connectedFront();
        // Once connected, notification id 1 carries the shop's name as its title, separate from
        // the message notifications posted under id 10.
        assertEquals("Toko Kebun", notification(1).extras.getString(Notification.EXTRA_TITLE));

        // A broadcast has an empty recipient, so every connected device receives it.
        StubServer.broadcast("Promo pupuk", "Diskon pupuk 10%");
        Notification posted = waitForNotification("Diskon pupuk 10%");
        assertEquals("Notifikasi", posted.extras.getString(Notification.EXTRA_TITLE));
        // The pushed text is also kept in preferences; the bell's count is derived from it.
        assertEquals("Diskon pupuk 10%", AppSharedPreferences.getInstance().get("notification_text"));
        // The count on the Front's bell updates asynchronously, so it is polled rather than read
        // once.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.text(front, R.id.textview_notification_total).equals("1");
            }
        });

        // Starting the intent saved in the notification's PendingIntent stands for the user
        // tapping the tray entry.
        AppHost.start(shadowOf(posted.contentIntent).getSavedIntent());
        // The tap goes through an intermediate screen, so the next activity it starts is followed,
        // waiting up to 10 s.
        AppHost.followNextActivity(10000);
        View dialog = AppHost.dialogView();
        assertEquals("Promo pupuk", ((TextView) dialog.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("Diskon pupuk 10%", ((TextView) dialog.findViewById(R.id.textview_description)).getText().toString());
    }

    @Test
    public void aReminderMakesTheAppFetchWhatItMissed() throws Exception {
        connectedFront();
        // The server's time must be newer than the time the service stored when it started.
        AppHost.idleFor(1100);
        // The reminder makes the app ask checkservernotification for everything after its last
        // time; the reply then goes to the tray like a push.
        StubServer.remindNotifications("Stok baru", "Bibit cabai tersedia");
        waitForNotification("Bibit cabai tersedia");
        assertEquals("Bibit cabai tersedia", AppSharedPreferences.getInstance().get("notification_text"));
    }

    @Test
    public void withTheSettingOffAPushIsKeptButNotPosted() throws Exception {
        connectedFront();
        // The settings screen is opened directly, on top of the connected Front.
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Application.class));
        ((ViewGroup) settings.findViewById(R.id.container_list)).getChildAt(0).performClick();
        // Preferences store the setting as a string, so "false" is compared as text.
        assertEquals("false", AppSharedPreferences.getInstance().get("application_notification"));

        StubServer.broadcast("Senyap", "Tidak tampil");
        // The text is stored even with the setting off, so waiting for it proves the push arrived
        // before checking that nothing was posted.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Tidak tampil".equals(AppSharedPreferences.getInstance().get("notification_text"));
            }
        });
        // Id 10 holds no notification, since none was posted for this push.
        assertNull(notification(10));
    }

    @Test
    public void theBellListsTheNotificationsAndARowOpensOne() throws Exception {
        // Seeding the preference gives the bell a count of 1 without a socket or a push.
        AppSharedPreferences.getInstance().save("notification_text", "Diskon pupuk 10%");
        Activity front = AppHost.startApp();
        assertEquals("1", AppHost.text(front, R.id.textview_notification_total));
        front.findViewById(R.id.imageview_notification).performClick();
        final Activity list = AppHost.followNextActivity(10000);
        // Opening the list counts as reading, so the stored text is cleared.
        assertNull(AppSharedPreferences.getInstance().get("notification_text"));
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The rows load over HTTP from getnotification, so the test waits for the seeded
                // welcome row to appear.
                return AppHost.visibleTexts(list.findViewById(R.id.recyclerview_list)).contains("Selamat datang");
            }
        });

        AppHost.clickable(AppHost.viewWithText(list.findViewById(R.id.recyclerview_list), "Selamat datang")).performClick();
        View dialog = AppHost.dialogView();
        assertEquals("Selamat datang", ((TextView) dialog.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("Selamat datang di Toko Kebun", ((TextView) dialog.findViewById(R.id.textview_description)).getText().toString());
        // Its link is item-101: the image opens that item.
        dialog.findViewById(R.id.imageview_image).performClick();
        // The item screen is only recorded as the next started activity, not built.
        Intent item = AppHost.waitForNextActivity();
        assertEquals(Item.class.getName(), item.getComponent().getClassName());
        assertEquals("101", item.getStringExtra("id"));

        // Opened again, the row's image comes from the same address, which the cache folder holds once.
        AppHost.clickable(AppHost.viewWithText(list.findViewById(R.id.recyclerview_list), "Selamat datang")).performClick();
        // Image saving happens in background work, so it is finished before the cache folder is
        // counted.
        AppHost.finishAppWork();
        // Two openings of the same row leave one file, so the second reuses the cached image
        // rather than downloading a copy.
        assertEquals(1, new File(Folder.getFolder(list, "imagesnotification")).list().length);

        // A recreated list shows its one fragment's rows again.
        final Activity again = AppHost.recreatedAfterLoad(List.class, list.getIntent());
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.visibleTexts(again.findViewById(R.id.recyclerview_list)).contains("Selamat datang");
            }
        });
        // Recreation must not stack a second copy of the list's fragment on the restored one.
        assertEquals(1, ((List) again).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anImageLinkOpensAPageOrAnItemList() throws Exception {
        List list = (List) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), List.class));
        // A web address opens through a chooser that wraps a view intent for that address.
        com.miritix.ecommerce.utilities.dialog.Notification.commonImageClickAction(list, link("https://example.com/promo"));
        Intent page = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, page.getAction());
        assertEquals(Uri.parse("https://example.com/promo"), ((Intent) page.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // An item_list_brand-N or item_list_category-N link opens the item list with searchgroup
        // set to brand or category and id set to N.
        com.miritix.ecommerce.utilities.dialog.Notification.commonImageClickAction(list, link("item_list_brand-2"));
        Intent brand = AppHost.nextStartedActivity();
        assertEquals("brand", brand.getStringExtra("searchgroup"));
        assertEquals("2", brand.getStringExtra("id"));
        com.miritix.ecommerce.utilities.dialog.Notification.commonImageClickAction(list, link("item_list_category-5"));
        Intent category = AppHost.nextStartedActivity();
        assertEquals("category", category.getStringExtra("searchgroup"));
        assertEquals("5", category.getStringExtra("id"));

        // A link matching none of these forms starts nothing.
        com.miritix.ecommerce.utilities.dialog.Notification.commonImageClickAction(list, link("lainnya"));
        assertNull(AppHost.nextStartedActivity());
    }

    @Test
    public void aTrayButtonOpensOnlyAWebLink() throws Exception {
        // A web request is handed to a viewer and the screen finishes.
        Activity web = Robolectric.buildActivity(NotificationRequestTemp.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationRequestTemp.class).putExtra("request", "https://example.com/")).setup().get();
        assertEquals(Uri.parse("https://example.com/"), AppHost.nextStartedActivity().getData());
        assertTrue(web.isFinishing());
        // Any other request starts nothing, but the screen still finishes.
        Activity other = Robolectric.buildActivity(NotificationRequestTemp.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationRequestTemp.class).putExtra("request", "item-101")).setup().get();
        assertNull(AppHost.nextStartedActivity());
        assertTrue(other.isFinishing());
    }

    @Test
    public void aMessageDecryptsWithTheKeyItWasEncryptedWith() {
        String iv = Crypt.generateRandomInitializationVector();
        // Decryption takes only the key, not the IV used to encrypt, and must still restore the
        // plain text.
        assertEquals("Diskon pupuk", Crypt.decrypt("kunci", Crypt.encrypt("kunci", iv, "Diskon pupuk")));
    }

    @Test
    public void aMalformedSocketAddressLeavesNoSocket() {
        // The space in the host makes the socket address unusable, so starting the service must
        // leave the static socket null.
        AppSharedPreferences.getInstance().save("global_setting", "{socket:{url:'http://toko kebun/'}}");
        Robolectric.buildService(Socket.class).create().startCommand(0, 1);
        assertNull(Socket.getSocket());
    }

    @Test
    public void aDestroyedServiceClosesTheSocket() throws Exception {
        connectedFront();
        // The current socket is kept so that its state can be checked after the service that
        // opened it is gone.
        com.github.nkzawa.socketio.client.Socket socket = Socket.getSocket();
        // A separately built service instance is destroyed; this still closes the shared static
        // socket.
        Robolectric.buildService(Socket.class).create().destroy();
        // Disconnecting completes asynchronously, so the main looper is idled before checking.
        AppHost.idleFor(500);
        assertFalse(socket.connected());
        assertNull(Socket.getSocket());
        // The next start connects it again, with the new instance's listeners.
        Robolectric.buildService(Socket.class).create().startCommand(0, 1);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Socket.getSocket() != null && Socket.getSocket().connected();
            }
        });
        // Gives the new connection time to send register before the broadcast.
        AppHost.idleFor(300);
        StubServer.broadcast("Promo bibit", "Bibit diskon 5%");
        waitForNotification("Bibit diskon 5%");
    }

    /* Helpers ==================================================================================== */

    /** The Front, with the Socket service that Pre's restart broadcast starts connected to the stub. */
    private static Activity connectedFront() throws Exception {
        Activity front = AppHost.startApp();
        // Pre's restart broadcast is delayed, so idling past it lets it fire before the queued
        // services and jobs are run.
        AppHost.idleFor(1200);
        AppHost.runScheduledJobsAndServices();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Socket.getSocket() != null && Socket.getSocket().connected();
            }
        });
        // register is sent right after the connection opens.
        AppHost.idleFor(300);
        return front;
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadow = shadowOf(manager);
        // Gives null when nothing is posted under that id.
        return shadow.getNotification(id);
    }

    private static Notification waitForNotification(final String text) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns an absent text into "null", which never equals a real
                // message, so the poll keeps waiting.
                return notification(10) != null && text.equals(String.valueOf(notification(10).extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        });
        return notification(10);
    }

    private static Common link(String url) {
        // Only the url varies between the tests' links; the other fields are fixed filler.
        Common common = new Common("1", "Judul", "Isi", "notification/1.png");
        common.setUrl(url);
        return common;
    }
}
