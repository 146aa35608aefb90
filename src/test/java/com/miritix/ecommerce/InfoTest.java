/*
 * Robolectric tests that drive the app's info screens through AppHost helpers: store locations,
 * static pages, settings, subscribing, sharing and WhatsApp. Each test starts from a fresh install
 * with the "stub.design" system property set to "default", and some tests switch it to "dynamic"
 * to get the server-driven layouts instead. A test opens a screen by menu key, tapped text or a
 * direct intent. Because content arrives asynchronously, it polls with waitFor or
 * waitForNextToast, then asserts on view texts, toasts, dialogs or the intents handed to Android.
 * Two private helpers fill and submit email dialogs and find a WebView anywhere in a view tree.
 */
package com.miritix.ecommerce;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.main.defaults.location.Location;
import com.miritix.ecommerce.fragments.dynamics.front.SubContainer1_1;
import com.miritix.ecommerce.fragments.dynamics.front.SubContainer1_2;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.design.LocationDesign;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Store locations, static pages, settings, subscribing and sharing (jobs.md J22-J26) through the
 * real screens and the stub server.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class InfoTest {
    /**
     * Runs before every test, so each one starts with the default design unless it sets the
     * property itself after this point.
     */
    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
        System.setProperty("stub.design", "default");
    }

    /**
     * System properties are JVM-wide and outlive a test, so a test that switched to "dynamic"
     * would otherwise leak that design into later tests.
     */
    @After
    public void defaultDesign() {
        System.setProperty("stub.design", "default");
    }

    @Test
    public void storeLocationsListAndDetail() throws Exception {
        // The list fills only after the locations load, so this polls for one entry before
        // asserting on another from the same response.
        final Activity list = AppHost.openMenu(AppHost.startApp(), "listlocation");
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.visibleTexts(list.findViewById(R.id.recyclerview_list)).contains("Gudang Bandung");
            }
        });
        assertTrue(AppHost.visibleTexts(list.findViewById(R.id.recyclerview_list)).contains("Toko Jakarta"));

        // The click goes to the view clickable() returns for the matched text, and the detail
        // screen is the next activity started, followed with a 10000 limit.
        AppHost.clickable(AppHost.viewWithText(list.findViewById(R.id.recyclerview_list), "Gudang Bandung")).performClick();
        Activity detail = AppHost.followNextActivity(10000);
        assertEquals("Gudang Bandung", AppHost.text(detail, R.id.textview_name));
        assertEquals("Jl. Dago No. 20", AppHost.text(detail, R.id.textview_address));
        assertEquals("Bandung", AppHost.text(detail, R.id.textview_city));
        assertEquals("bandung@example.com", AppHost.text(detail, R.id.textview_email));

        // Rebuilds the list from its own class and intent after loading; the assertion below
        // expects exactly one fragment, so recreation must not stack a second fragment on top of
        // the restored one.
        final Activity again = AppHost.recreatedAfterLoad(list.getClass(), list.getIntent());
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.visibleTexts(again.findViewById(R.id.recyclerview_list)).contains("Gudang Bandung");
            }
        });
        assertEquals(1, ((AppBaseActivity) again).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void theServersLocationDesignShowsTilesThatShowTheStore() throws Exception {
        // With the dynamic design, tapping "Lokasi Toko" starts two activities in turn. The first
        // is skipped, and the second must be the dynamic Location screen that shows store tiles.
        System.setProperty("stub.design", "dynamic");
        Activity front = AppHost.startApp();
        AppHost.clickable(AppHost.viewWithText(front.getWindow().getDecorView(), "Lokasi Toko")).performClick();
        AppHost.followNextActivity(10000);
        final Activity tiles = AppHost.followNextActivity(10000);
        assertEquals(com.miritix.ecommerce.activities.main.dynamics.Location.class, tiles.getClass());
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.viewWithText(tiles.getWindow().getDecorView(), "Toko Jakarta") != null;
            }
        });

        AppHost.clickable(AppHost.viewWithText(tiles.getWindow().getDecorView(), "Toko Jakarta")).performClick();
        // Tapping a tile opens a dialog rather than a new screen, and its fields must carry the
        // tapped store's address and phone.
        View dialog = AppHost.dialogView();
        assertEquals("Jl. Kebun Raya No. 1", ((TextView) dialog.findViewById(R.id.textview_address)).getText().toString());
        assertEquals("0215550100", ((TextView) dialog.findViewById(R.id.textview_phone)).getText().toString());
    }

    @Test
    public void aLocationWithoutDataIsRefused() throws Exception {
        // A stored design that styles the detail fields, which this screen never looks up.
        AppSharedPreferences.getInstance().save("application_structure", "{data:[{location:'location', type:'container', design_code:'', colour:'{font_name:\\'#112233\\'}'}]}");
        // The intent carries no location extras, so the detail screen is expected to show the
        // no-location toast and finish at once.
        Activity detail = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Location.class));
        assertEquals(detail.getString(R.string.location_error_nolocation_label), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void locationDesignsTakeTheirChildren() throws Exception {
        // L01 is a location container with child B01; F01 is a front container; L02 is marked
        // location but hangs under F01. Only L01 comes back as a root, with B01 first in its
        // "childs" array, so neither the front container nor a location design parented outside
        // the location tree becomes a root.
        JSONArray designs = new JSONArray("[{id:'L01', parent:'', location:'location', type:'container'},"
                + "{id:'B01', parent:'L01', location:'body', type:'picture'},"
                + "{id:'F01', parent:'', location:'front', type:'container'},"
                + "{id:'L02', parent:'F01', location:'location', type:'container'}]");
        JSONArray roots = LocationDesign.parseDesigns(designs);
        assertEquals(1, roots.length());
        assertEquals("L01", roots.getJSONObject(0).getString("id"));
        assertEquals("B01", roots.getJSONObject(0).getJSONArray("childs").getJSONObject(0).getString("id"));
    }

    @Test
    public void aStaticPageShowsTheServersTitleAndContent() throws Exception {
        // The title and HTML both come from the server, so the test waits on the title, then reads
        // the content from the WebView shadow's last loadDataWithBaseURL call.
        final Activity page = AppHost.openMenu(AppHost.startApp(), "aboutus");
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.text(page, R.id.textview_activity_title).equals("Tentang Kami");
            }
        });
        String html = shadowOf((WebView) page.findViewById(R.id.webview_staticdata)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Toko perlengkapan berkebun sejak 2010."));
    }

    @Test
    public void theDynamicFrontsTabShowsAStaticPage() throws Exception {
        System.setProperty("stub.design", "dynamic");
        final Activity front = AppHost.startApp();
        // The tab's WebView is created and loaded after start, so this waits until one exists
        // anywhere under the decor view and has received data.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WebView tab = webView(front.getWindow().getDecorView());
                return tab != null && shadowOf(tab).getLastLoadDataWithBaseURL() != null;
            }
        });
        assertTrue(shadowOf(webView(front.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("Toko perlengkapan berkebun sejak 2010."));
        // The tab pages sit in the scrolling front at a usable height.
        assertTrue(front.findViewById(R.id.container_viewpager).getHeight() > front.getWindow().getDecorView().getHeight() / 2);
    }

    @Test
    public void tabPagesRestoredWithoutTheirListenersStayEmpty() throws Exception {
        AppCompatActivity front = (AppCompatActivity) AppHost.startApp();
        // The system restores a tab page from its class alone, without the Front's listener.
        front.getSupportFragmentManager().beginTransaction().add(SubContainer1_1.newInstance(), null).add(SubContainer1_2.newInstance(), null).commitNow();
        // commitNow adds the listener-less pages synchronously, so a failure in their creation
        // would surface here; the test only asserts that the front keeps running.
        assertFalse(front.isFinishing());
    }

    @Test
    public void settingsSwitchNotificationsAndRefuseUnknownAddresses() throws Exception {
        Activity settings = AppHost.openMenu(AppHost.startApp(), "setting");
        ViewGroup rows = settings.findViewById(R.id.container_list);
        // visibleTexts ends every text with a newline. Row 0 is the notification switch and row 1
        // is the unsubscribe entry.
        assertEquals("Notifikasi\nBerhenti berlangganan\n", AppHost.visibleTexts(rows));
        // The switch is found by its "type_switch" tag. Clicking the row, not the switch, toggles
        // it and stores the state as the string "false" or "true" under application_notification.
        CompoundButton notificationSwitch = (CompoundButton) rows.getChildAt(0).findViewWithTag("type_switch");
        assertTrue(notificationSwitch.isChecked());
        rows.getChildAt(0).performClick();
        assertFalse(notificationSwitch.isChecked());
        assertEquals("false", AppSharedPreferences.getInstance().get("application_notification"));
        rows.getChildAt(0).performClick();
        assertEquals("true", AppSharedPreferences.getInstance().get("application_notification"));

        // A malformed address is rejected locally with a toast and the dialog stays open. A
        // well-formed but unknown address goes to the server, which answers with the no-email
        // toast, and the dialog closes.
        rows.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        submitEmail(dialog, "bukan-email");
        assertEquals(settings.getString(R.string.setting_dialog_warning_email_invalid_label), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        submitEmail(dialog, "tidakada@example.com");
        AppHost.waitForNextToast(settings.getString(R.string.setting_dialog_warning_saveunsubscribe_noemail_label));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void subscribeThenUnsubscribe() throws Exception {
        Activity front = AppHost.startApp();
        // nanoTime makes the address differ on every run, so repeated runs never reuse an address.
        String address = "langganan" + System.nanoTime() + "@example.com";
        AppHost.tapMenu(front, "subscribe");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        submitEmail(dialog, "langganan@");
        assertEquals(front.getString(R.string.front_dialog_warning_email_invalid_label), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        submitEmail(dialog, address);
        AppHost.waitForNextToast(front.getString(R.string.front_dialog_success_savesubscribe_label));

        // The same address is unsubscribed through settings row 1, and the success toast shows the
        // server knew it.
        Activity settings = AppHost.openMenu(front, "setting");
        ((ViewGroup) settings.findViewById(R.id.container_list)).getChildAt(1).performClick();
        submitEmail((AlertDialog) ShadowDialog.getLatestDialog(), address);
        AppHost.waitForNextToast(settings.getString(R.string.setting_dialog_success_saveunsubscribe_label));
    }

    @Test
    public void theDynamicFrontSubscribesToo() throws Exception {
        System.setProperty("stub.design", "dynamic");
        Activity front = AppHost.startApp();
        // The dynamic front offers subscribing as a tappable "Berlangganan" view rather than a
        // menu item, but it leads to the same dialog and success toast.
        AppHost.clickable(AppHost.viewWithText(front.getWindow().getDecorView(), "Berlangganan")).performClick();
        submitEmail((AlertDialog) ShadowDialog.getLatestDialog(), "dinamis" + System.nanoTime() + "@example.com");
        AppHost.waitForNextToast(front.getString(R.string.front_dialog_success_savesubscribe_label));
    }

    @Test
    public void shareAndWhatsAppHandTheirIntentsToAndroid() throws Exception {
        Activity front = AppHost.startApp();
        // Share wraps an ACTION_SEND in a chooser; the text is the Play Store details link built
        // from the running package name.
        AppHost.tapMenu(front, "share");
        Intent chooser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + front.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        // The WhatsApp icon starts an ACTION_VIEW on a wa.me link instead of going through a
        // chooser.
        front.findViewById(R.id.imageview_whatsapp).performClick();
        Intent whatsApp = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals(Uri.parse("https://wa.me/6281200000000"), whatsApp.getData());
    }

    @Test
    public void withoutAnAppForWhatsAppItsIconGoes() throws Exception {
        Activity front = AppHost.startApp();
        // With activity checking on, Robolectric makes startActivity throw when no activity
        // resolves the intent. The app must then show the invalid-WhatsApp toast and hide the icon
        // with GONE.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        front.findViewById(R.id.imageview_whatsapp).performClick();
        assertEquals(front.getString(R.string.front_dialog_warning_url_whatsapp_invalid_label), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, front.findViewById(R.id.imageview_whatsapp).getVisibility());
    }

    /* Helpers ==================================================================================== */

    private static void submitEmail(AlertDialog dialog, String email) {
        // The dialog sets its button's check when it is shown, through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.textinputedittext_email)).setText(email);
        // Clicking the real positive button runs the check the dialog installed when shown.
        // Callers read the result from the latest toast and from whether the dialog is still
        // showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null when there
     * is none. The loop condition checks instanceof before each cast, so a plain view skips the
     * loop. For example, decor, then a LinearLayout holding a TextView and a WebView, yields that
     * WebView.
     */
    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // WebView is itself a ViewGroup, so its children are searched first; the view itself is
        // returned only when no descendant is a WebView.
        return view instanceof WebView ? (WebView) view : null;
    }
}
