/*
 * Robolectric tests that log in once per test and then drive the account screens through their
 * real views: profile editing and field checks, the member card page, the orders list with search
 * and detail, receipt upload, vouchers and coupons. Each test starts activities through AppHost
 * and waits for the server's replies with idle, which polls a Callable until it holds or fails
 * after its limit. The waiters below all build on idle, while the step helpers fill, click and
 * hand results back between screens. The login activity from logIn is kept so placeOrder can post
 * orders through the app's own request path before an orders screen opens. Tests share the
 * server's data, so a test that edits the profile saves the expected values back at its end.
 */
package com.miritix.ecommerce;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.activities.main.defaults.auth.Login;
import com.miritix.ecommerce.activities.main.defaults.coupon.List;
import com.miritix.ecommerce.activities.main.defaults.membercard.MemberCard;
import com.miritix.ecommerce.activities.main.defaults.profile.Profile;
import com.miritix.ecommerce.activities.main.defaults.transaction.Transaction;
import com.miritix.ecommerce.activities.main.defaults.transaction.TransactionUser;
import com.miritix.ecommerce.activities.main.defaults.voucher.Voucher;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.design.FrontDesign;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J15-J20 of a logged-in user: profile, member card, orders, receipts, vouchers, coupons. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class MyAccountTest {
    /**
     * The application, used to build intents, read strings and grant or deny permissions.
     */
    private Application app;
    /**
     * The Login activity that logIn starts; placeOrder sends its request through it after the
     * login has finished.
     */
    private AppBaseActivity login;

    /** Logs in as the seed user through the Login screen, then lets Pre store the server's settings. */
    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cast is needed because placeOrder later calls baseActivityPostJsonResponseJson on
        // this activity.
        login = (AppBaseActivity) AppHost.start(new Intent(app, Login.class));
        ((EditText) login.findViewById(R.id.textinputedittext_email)).setText("budi@example.com");
        ((EditText) login.findViewById(R.id.textinputedittext_password)).setText("rahasia123");
        // The click sends the login request; the next started activity is only expected to be Pre
        // once the server has replied.
        login.findViewById(R.id.button_login).performClick();
        // waitForActivity drops any started activity that is not Pre, then the Pre intent is
        // started so it can fetch and store the settings.
        AppHost.start(waitForActivity(Pre.class));
        // Pre has stored the settings once it asks for the Front.
        waitForActivity(null);
    }

    /**
     * Saves the profile twice, reads it back in a fresh screen between saves, follows the voucher
     * and coupon rows, and checks that a recreated screen loads again.
     */
    @Test
    public void editProfileSavesTheNewValues() throws Exception {
        Activity profile = loadedProfile();
        // Both counts must be filled in before the profile counts as loaded; a single assertTrue
        // checks both.
        assertTrue(AppHost.text(profile, R.id.textview_voucher).equals("1 Voucher") && AppHost.text(profile, R.id.textview_coupon).equals("1 Kupon"));
        // The profile's screen and design write none of the user's data to the system log.
        for (String tag : new String[]{com.miritix.ecommerce.fragments.defaults.profile.Profile.class.getName(), FrontDesign.class.getName()}) {
            // Checks every logged message under the profile fragment's tag and the design class's
            // tag, so no message may hold the login e-mail.
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(tag)) {
                assertFalse(log.msg, log.msg.contains("budi@example.com"));
            }
        }
        // A region field is as tall as the other fields, its value below its label.
        assertEquals(profile.findViewById(R.id.textinputedittext_address).getHeight(), profile.findViewById(R.id.autocompletetextview_country).getHeight());
        // fillAndSave waits for the success toast, so the server has stored these values before
        // the screen is reopened.
        fillAndSave(profile, "0215550199", "Jl. Mawar No. 7", "Palmerah", "Slipi");
        // A new screen reads ecommerce/user again and shows what the server now holds.
        Activity reopened = loadedProfile();
        assertEquals("0215550199", AppHost.text(reopened, R.id.textinputedittext_phone));
        assertEquals("Jl. Mawar No. 7", AppHost.text(reopened, R.id.textinputedittext_address));
        assertEquals("Slipi", AppHost.text(reopened, R.id.autocompletetextview_subdistrict));
        // Saves again with the values the other tests rely on, such as the sub-district that
        // memberCardGetsTheDesignAndTheUsersCodes expects.
        fillAndSave(reopened, "0215550101", "Jl. Melati No. 5", "Kebon Jeruk", "Kedoya Utara");

        ((View) reopened.findViewById(R.id.textview_voucher).getParent()).performClick();
        // The click only records the intent; nextStartedActivity takes it off the queue, so the
        // coupon check below sees its own intent.
        assertEquals(com.miritix.ecommerce.activities.main.defaults.voucher.List.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        ((View) reopened.findViewById(R.id.textview_coupon).getParent()).performClick();
        assertEquals(List.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

        // A recreated screen loads the profile into its restored fragment.
        waitForText(AppHost.recreatedAfterLoad(Profile.class, null), R.id.textview_voucher, "1 Voucher");
    }

    @Test
    public void profileChecksEachFieldInOrder() throws Exception {
        Activity profile = loadedProfile();
        AppHost.setText(profile, R.id.textinputedittext_name, "");
        assertSubmitWarns(profile, R.string.profile_warning_name_invalid_label);
        AppHost.setText(profile, R.id.textinputedittext_name, "Budi");
        AppHost.setText(profile, R.id.textinputedittext_phone, "");
        assertSubmitWarns(profile, R.string.profile_warning_phone_invalid_label);
        AppHost.setText(profile, R.id.textinputedittext_phone, "0215550101");
        AppHost.setText(profile, R.id.textinputedittext_address, "");
        assertSubmitWarns(profile, R.string.profile_warning_address_invalid_label);
        AppHost.setText(profile, R.id.textinputedittext_address, "Jl. Melati No. 5");
        AppHost.setText(profile, R.id.autocompletetextview_subdistrict, "Atlantis");
        // The sub-district check replies asynchronously, so the test waits for the warning text
        // before submitting.
        waitForText(profile, R.id.textview_warning_subdistrict, app.getString(R.string.profile_warning_subdistrict_invalid_label));
        assertSubmitWarns(profile, R.string.profile_warning_subdistrict_invalid_label);
        AppHost.setText(profile, R.id.autocompletetextview_country, "Atlantis");
        waitForText(profile, R.id.textview_warning_country, app.getString(R.string.profile_warning_country_invalid_label));
        assertSubmitWarns(profile, R.string.profile_warning_country_invalid_label);
    }

    @Test
    public void memberCardGetsTheDesignAndTheUsersCodes() throws Exception {
        // The screen loads its page into a WebView; the test reads what the shadow recorded
        // instead of rendering it.
        Activity card = AppHost.start(new Intent(app, MemberCard.class));
        final WebView webView = card.findViewById(R.id.webview_member_card);
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView).getLastLoadDataWithBaseURL() != null;
            }
        });
        // The loaded HTML must define setMemberCard, the function that the later script calls.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("function setMemberCard(o)"));
        // The page has loaded: the WebView tells its client.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("setMemberCard(") && script.endsWith(");"));
        // Cuts off the "setMemberCard(" prefix and the two closing characters ");" to leave the
        // JSON argument.
        JSONObject member = new JSONObject(script.substring("setMemberCard(".length(), script.length() - 2));
        assertEquals("1", member.getString("id"));
        assertEquals("Budi Santoso", member.getString("name"));
        assertEquals("Kedoya Utara", member.getString("subdistrict"));
        // Both images are PNG data URIs; decode reads them with ZXing and each must carry the
        // member id.
        assertEquals("1", decode(member.getString("qrcode_image")));
        assertEquals("1", decode(member.getString("barcode_image")));
    }

    @Test
    public void ordersListSearchAndOpenAnOrder() throws Exception {
        // Places one order of two units of item 102 with no promotion, so the list and the search
        // have something to find.
        final JSONObject placed = placeOrder("102", 2, "");
        Activity orders = AppHost.start(new Intent(app, TransactionUser.class));
        // The first pager page shows the placed order's heading, and the second page holds the
        // list that the search acts on.
        final ViewPager tabs = orders.findViewById(R.id.container_profile);
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppHost.visibleTexts(tabs.getChildAt(0)).contains("Pesanan " + placed.getString("code"));
            }
        });
        // The second tab's list fills asynchronously; the test waits for at least one row before
        // searching.
        tabs.setCurrentItem(1);
        final RecyclerView list = tabs.getChildAt(1).findViewById(R.id.recyclerview_list);
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        final View warning = tabs.getChildAt(1).findViewById(R.id.textview_noitem_warning);
        // A code that matches no order must hide the list and show the no-item warning.
        searchOrders(orders, "SO99999", false);
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.GONE && warning.getVisibility() == View.VISIBLE;
            }
        });
        // The next search that finds the order shows the list again.
        searchOrders(orders, placed.getString("code"), true);
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, warning.getVisibility());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row click only records the intent; the test starts it to open the order screen.
        Activity order = AppHost.start(AppHost.nextStartedActivity());
        waitForText(order, R.id.textinputedittext_id, placed.getString("id"));
        // The design gives no size for the date and its label, so both keep the layout's.
        assertTrue(((TextView) order.findViewById(R.id.textview_date_label)).getTextSize() > 0 && ((TextView) order.findViewById(R.id.textview_date)).getTextSize() > 0);
        String texts = AppHost.visibleTexts(order.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Menunggu pembayaran") && texts.contains(app.getString(R.string.transaction_header_order_status_label)));
        // 2 x 11.000 plus 10 % tax.
        assertEquals("Rp. 24.200,00", AppHost.text(order, R.id.textview_grandtotal));
        ((ViewPager) order.findViewById(R.id.viewpager_container)).setCurrentItem(1);
        // Gives the pager time to switch to the items page before its texts are read.
        AppHost.idleFor(300);
        texts = AppHost.visibleTexts(order.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Benih Tomat Cherry"));
    }

    @Test
    public void ordersAndAnOrderComeBackAfterARecreation() throws Exception {
        final JSONObject placed = placeOrder("102", 1, "");
        TransactionUser orders = AppHost.recreatedAfterLoad(TransactionUser.class, null);
        final View tabs = orders.findViewById(R.id.container_profile);
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppHost.visibleTexts(tabs).contains("Pesanan " + placed.getString("code"));
            }
        });
        // Each restored list fragment must fill its own adapter; a fragment left empty after the
        // recreation makes idle time out.
        for (Fragment fragment : orders.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.miritix.ecommerce.fragments.defaults.transaction.List) {
                final RecyclerView list = fragment.getView().findViewById(R.id.recyclerview_list);
                idle(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return list.getAdapter().getItemCount() > 0;
                    }
                });
            }
        }

        // The order screen only needs the id inside the "order" extra, passed as JSON text.
        Intent intent = new Intent(app, Transaction.class).putExtra("order", new JSONObject().put("id", placed.getString("id")).toString());
        waitForText(AppHost.recreatedAfterLoad(Transaction.class, intent), "Menunggu pembayaran");
    }

    @Test
    public void theOrdersListShowsItsFirstPageLoadingOnceTheSearchOptionsArrive() throws Exception {
        // Remembers the latest dialog so the loop can tell the screen's new dialog from an older
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity orders = AppHost.start(new Intent(app, TransactionUser.class));
        // One main-looper task at a time, up to the one that handles the search options' reply.
        long end = System.currentTimeMillis() + 10000;
        // Runs main-looper tasks one by one until a new dialog has shown and closed, and stops
        // right there; running more tasks could let the first page finish and hide its progress
        // bar.
        while (ShadowDialog.getLatestDialog() == before || ShadowDialog.getLatestDialog().isShowing()) {
            assertTrue("waited 10 s in vain", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        View loading = null;
        // Takes the progress bar of the transaction list fragment; if no such fragment exists,
        // loading stays null and the assertion fails.
        for (Fragment list : ((AppCompatActivity) orders).getSupportFragmentManager().getFragments()) {
            if (list instanceof com.miritix.ecommerce.fragments.defaults.transaction.List) {
                loading = list.getView().findViewById(R.id.progressbar_list);
            }
        }
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    /**
     * Worked through: 3 x 13.500 = 40.500; the discounts are 4.050 and 20.000, together 24.050;
     * the tax is 10 % of 40.500 - 24.050 = 16.450, which is 1.645; the total is 40.500 + 1.645 =
     * 42.145; and the grand total is 42.145 - 24.050 = 18.095.
     */
    @Test
    public void grandTotalIsTotalLessDiscounts() throws Exception {
        // Total 42.145 (3 x 13.500 plus 10 % tax on what the discounts leave), discounts 24.050
        // (the item's 10 % and the 20.000 promotion).
        JSONObject placed = placeOrder("101", 3, "KEBUN20");
        Activity order = openOrder(placed);
        waitForText(order, R.id.textview_grandtotal, "Rp. 18.095,00");
    }

    @Test
    public void uploadReceiptFromCameraOrGallery() throws Exception {
        JSONObject placed = placeOrder("102", 1, "");
        Activity order = openOrder(placed);
        // Waiting for the id makes sure the order has loaded before the upload button is used.
        waitForText(order, R.id.textinputedittext_id, placed.getString("id"));

        // With storage denied, choosing the gallery (item 1) must ask for the permission before
        // starting any picker.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chooseReceiptSource(order, 1);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(order).getLastRequestedPermission().requestedPermissions[0]);
        // Passes the denial to the activity's handler, which must answer with the storage-denied
        // toast.
        order.onRequestPermissionsResult(15, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.transaction_header_warning_storage_denied_label), ShadowToast.getTextOfLatestToast());

        // Both permissions are granted now, so each source starts its device activity straight
        // away.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The camera returns a thumbnail; the gallery returns the address of the picked image.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The camera's result carries the bitmap under the "data" extra, and the same bitmap is
        // what the header must show.
        uploadReceipt(order, 0, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", photo), photo);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The expected image is whatever the content resolver returns for the picked address, so
        // the check compares against the same bitmap the screen reads.
        uploadReceipt(order, 1, Intent.ACTION_PICK, new Intent().setData(picked), MediaStore.Images.Media.getBitmap(app.getContentResolver(), picked));
    }

    @Test
    public void vouchersListAndDetail() throws Exception {
        // Opens the voucher list, checks a row and its value, then opens the first voucher's
        // detail.
        Activity vouchers = AppHost.start(new Intent(app, com.miritix.ecommerce.activities.main.defaults.voucher.List.class));
        waitForText(vouchers, "VCR01");
        assertTrue(AppHost.visibleTexts(vouchers.getWindow().getDecorView()).contains("Rp 25.000"));
        RecyclerView list = vouchers.findViewById(R.id.recyclerview_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity voucher = AppHost.start(AppHost.nextStartedActivity());
        String texts = AppHost.visibleTexts(voucher.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Kode Voucher VCR01 bernilai RP25.000") && texts.contains("Voucher Berlaku Mulai 01-01-2026 - 31-12-2027"));

        // A voucher without a number for its value, or without data under a design that styles the
        // fields, is refused.
        AppSharedPreferences.getInstance().save("application_structure", "{data:[{location:'location', type:'container', design_code:'', colour:'{font_name:\\'#112233\\'}'}]}");
        for (Intent refused : new Intent[]{new Intent(app, Voucher.class).putExtra("data", "{id:'VCR09', value:''}"), new Intent(app, Voucher.class)}) {
            // Clears the toasts so the assertion reads the toast of this start and not of the
            // previous one.
            ShadowToast.reset();
            assertTrue(AppHost.start(refused).isFinishing());
            assertEquals(app.getString(R.string.voucher_error_nolocation_label), ShadowToast.getTextOfLatestToast());
        }

        // A recreated list shows its one fragment's vouchers again.
        vouchers = AppHost.recreatedAfterLoad(com.miritix.ecommerce.activities.main.defaults.voucher.List.class, null);
        waitForText(vouchers, "VCR01");
        // The recreated list must reuse its restored fragment; two fragments would mean a second
        // one was added.
        assertEquals(1, ((AppBaseActivity) vouchers).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void couponsList() throws Exception {
        // Opens the coupon list, then checks that a recreated list still shows its coupon from a
        // single fragment.
        Activity coupons = AppHost.start(new Intent(app, List.class));
        waitForText(coupons, "KPN01");
        String texts = AppHost.visibleTexts(coupons.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Kupon gratis ongkir") && texts.contains("*Berlaku untuk pengiriman JNE REG"));

        coupons = AppHost.recreatedAfterLoad(List.class, null);
        waitForText(coupons, "KPN01");
        assertEquals(1, ((List) coupons).getSupportFragmentManager().getFragments().size());
    }

    /* Steps ====================================================================================== */
    private Activity loadedProfile() throws Exception {
        // A profile counts as loaded once the name is filled in and the sub-district has settled.
        Activity profile = AppHost.start(new Intent(app, Profile.class));
        waitForText(profile, R.id.textinputedittext_name, "Budi Santoso");
        idle(subdistrictSettled(profile));
        return profile;
    }

    /**
     * Holds once the sub-district field has a value, its warning is hidden and the submit button
     * is enabled, which means the sub-district lookup has finished and accepted it.
     */
    private Callable<Boolean> subdistrictSettled(final Activity profile) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppHost.text(profile, R.id.autocompletetextview_subdistrict).equals("")
                        && profile.findViewById(R.id.textview_warning_subdistrict).getVisibility() != View.VISIBLE
                        && profile.findViewById(R.id.button_submit).isEnabled();
            }
        };
    }

    /**
     * Order matters: changing the district empties the sub-district, so the new sub-district may
     * only be typed after that warning shows, and submit only after it has settled.
     */
    private void fillAndSave(Activity profile, String phone, String address, String district, String subdistrict) throws Exception {
        AppHost.setText(profile, R.id.textinputedittext_phone, phone);
        AppHost.setText(profile, R.id.textinputedittext_address, address);
        AppHost.setText(profile, R.id.autocompletetextview_district, district);
        // The district's sub-districts arrive and the emptied field is marked until one is chosen.
        waitForText(profile, R.id.textview_warning_subdistrict, app.getString(R.string.profile_warning_subdistrict_invalid_label));
        AppHost.setText(profile, R.id.autocompletetextview_subdistrict, subdistrict);
        idle(subdistrictSettled(profile));
        profile.findViewById(R.id.button_submit).performClick();
        waitForToast(app.getString(R.string.profile_success_submitprofile_label));
    }

    /**
     * Clicks submit and expects the given warning as the latest toast, with no waiting, so the
     * check must show its toast during the click.
     */
    private void assertSubmitWarns(Activity profile, int warning) throws Exception {
        profile.findViewById(R.id.button_submit).performClick();
        assertEquals(app.getString(warning), ShadowToast.getTextOfLatestToast());
    }

    /** Picks the source, feeds the device's result, and waits for the header to show the stored image. */
    private void uploadReceipt(Activity order, int source, String action, Intent result, final Bitmap image) throws Exception {
        chooseReceiptSource(order, source);
        Intent device = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(action, device.getAction());
        // Counts the toasts first, so the wait below only ends on a toast shown after the result
        // arrives.
        final int toasts = ShadowToast.shownToastCount();
        // Hands the device's result back to the order screen as if the camera or gallery had
        // returned it.
        shadowOf(order).receiveResult(device, Activity.RESULT_OK, result);
        final ImageView receipt = order.findViewById(R.id.imageview_receipt);
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The header must show a bitmap with the same pixels as the expected image, as
                // well as a new toast.
                return ShadowToast.shownToastCount() > toasts && receipt.getVisibility() == View.VISIBLE
                        && receipt.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) receipt.getDrawable()).getBitmap().sameAs(image);
            }
        });
        assertEquals("Bukti pembayaran berhasil dikirim", ShadowToast.getTextOfLatestToast());
    }

    /** Searches the orders from their search screen, from today on when fromToday is set. */
    private void searchOrders(Activity orders, String text, boolean fromToday) throws Exception {
        // The search screen is a separate activity; its intent is taken from the queue and started
        // by hand.
        orders.findViewById(R.id.imagebutton_search_open).performClick();
        Intent searchIntent = AppHost.nextStartedActivity();
        Activity search = AppHost.start(searchIntent);
        AppHost.setText(search, R.id.textinputedittext_search, text);
        if (fromToday) {
            // Opens the start-date picker and confirms it with its preset date, without choosing
            // another.
            search.findViewById(R.id.container_datestart).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        search.findViewById(R.id.button_search).performClick();
        // Delivers the search screen's result code and intent to the orders screen under the
        // intent that started the search.
        shadowOf(orders).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private void chooseReceiptSource(Activity order, int which) {
        // Opens the source dialog, then clicks the list item at the given position, so which is a
        // position in the dialog's list.
        order.findViewById(R.id.button_upload_receipt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    /** Places an order through the app's own request path, as the cart does; returns the reply's data. */
    private JSONObject placeOrder(String item, int quantity, String promotion) throws Exception {
        // A one-element array lets the callback hand its reply out of the anonymous class;
        // onFailure leaves it null, so a failed request makes idle time out.
        final JSONObject[] reply = new JSONObject[1];
        // The quantity goes in as a string, and an empty promotion code means the order has no
        // promotion.
        JSONObject order = new JSONObject().put("id_user", "1").put("code_discount", promotion)
                .put("items", new JSONArray().put(new JSONObject().put("id", item).put("quantity", Integer.toString(quantity))));
        // The body is encrypted with the app's default key and an initialization vector built from
        // the current time in milliseconds.
        login.baseActivityPostJsonResponseJson("ecommerce/transaction/savesalesorder",
                Crypt.encrypt(App.cryptDefaultKey, Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis())), order.toString()),
                new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        reply[0] = response.optJSONObject("data");
                    }

                    @Override
                    public void onFailure(JSONObject response, String error) {
                    }
                });
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return reply[0];
    }

    private Activity openOrder(JSONObject placed) throws Exception {
        // Opens the order screen for the placed order, passing only its id in the "order" extra.
        Intent intent = new Intent(app, Transaction.class).putExtra("order", new JSONObject().put("id", placed.getString("id")).toString());
        return AppHost.start(intent);
    }

    /* Looking ==================================================================================== */
    private static String decode(String dataUri) throws Exception {
        // Cuts off the "data:image/png;base64," prefix, so the string must start with exactly that
        // prefix.
        byte[] png = Base64.decode(dataUri.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing binarizes the pixels and reads the code, whether QR or barcode, and throws if it
        // finds none.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * Every poll takes one started intent off the queue, so intents that don't match are dropped;
     * with wanted null, any started activity matches.
     */
    private Intent waitForActivity(final Class<?> wanted) throws Exception {
        final Intent[] next = new Intent[1];
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = AppHost.nextStartedActivity();
                return next[0] != null && (wanted == null || next[0].getComponent().getClassName().equals(wanted.getName()));
            }
        });
        return next[0];
    }

    /**
     * Waits until the view with the given id shows exactly the given text.
     */
    private static void waitForText(final Activity activity, final int id, final String text) throws Exception {
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.text(activity, id).equals(text);
            }
        });
    }

    /**
     * Waits until any visible text in the activity's window contains the given text.
     */
    private static void waitForText(final Activity activity, final String text) throws Exception {
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.visibleTexts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /**
     * Compares against the latest toast only, so an earlier toast with the same text ends the wait
     * as well.
     */
    private static void waitForToast(final String text) throws Exception {
        idle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Fails with "timed out" when AppHost.idleUntil returns false for the condition under the
     * 15000 limit.
     */
    private static void idle(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", AppHost.idleUntil(condition, 15000));
    }
}
