/*
 * Drives the cart and checkout through the real Item, Cart and shipping screens against the stub
 * server, and checks both what the screens show and what lands in the local SQLite cart table and
 * on the server. Each test starts from a fresh install, then calls startApp, which runs Pre so the
 * server's global settings are stored, and logs in unless the user is null. Helpers open screens
 * the way the app does, answer the site dialog and other dialogs by their text, and wait on the
 * main looper until rows, toasts or totals appear. The server keeps its state across tests, so
 * data created in one test, such as new accounts, must not collide with data from another.
 */
package com.miritix.ecommerce;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.activities.main.defaults.auth.Login;
import com.miritix.ecommerce.activities.main.defaults.item.Cart;
import com.miritix.ecommerce.activities.main.defaults.item.Item;
import com.miritix.ecommerce.activities.main.defaults.profile.Profile;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.utilities.common.Crypt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buying jobs (pick a stock site, add to cart, edit the cart, shipping, place the order)
 * through the real screens and the stub server, and the rules they rest on.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class CartTest {
    /**
     * Upper bound in milliseconds for every idleUntil wait in this class. A condition that is
     * still false after this long fails the assertion wrapped around it.
     */
    private static final long WAIT = 10000;

    /**
     * Runs before every test, so no test sees the preferences, cart rows or login left behind by
     * an earlier one.
     */
    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
    }

    @Test
    public void pickStockSite() throws Exception {
        // The seed account; the rest of the test depends on its stored profile and address on the
        // server.
        startApp("budi@example.com", "rahasia123");
        // Opening an item with no site stored brings up the site dialog, and the label shows the
        // not-chosen text until a site is picked.
        Item item = openItem("102");
        assertEquals("Toko belum dipilih", AppHost.text(item, R.id.textview_current_user_site_label));
        pickSite("Gudang Bandung");
        // The chosen site is stored as JSON in the current_user_site preference; Gudang Bandung is
        // the server's site "2".
        assertEquals("2", new JSONObject(AppHost.pref("current_user_site")).getString("site_id"));
        assertEquals("Toko: Gudang Bandung", AppHost.text(item, R.id.textview_current_user_site_label));
        item.findViewById(R.id.button_add_cart).performClick();

        // The site is now stored, so item 106 opens without the dialog, and button_site_change
        // reopens it to switch to Toko Jakarta.
        item = openItem("106");
        item.findViewById(R.id.button_site_change).performClick();
        pickSite("Toko Jakarta");
        item.findViewById(R.id.button_add_cart).performClick();

        // The cart offers the sites its rows hold and shows the chosen site's rows only.
        Cart cart = (Cart) AppHost.start(new Intent(app(), Cart.class));
        // A promotion typed before the site is chosen finds no rows to check yet.
        AppHost.setText(cart, R.id.textinputedittext_promotion, "KEBUN20");
        // Lets the promotion text watcher run its check while no site is chosen yet, before the
        // cart's site dialog is read.
        AppHost.idleFor(1500);
        // Two entries, because the two cart rows were added at two different sites.
        assertEquals(2, ((Spinner) AppHost.waitForSiteDialog().findViewById(R.id.spinner_site)).getCount());
        pickSite("Toko Jakarta");
        waitForRow(cart, "Gunting Dahan");
        assertEquals("Toko: Toko Jakarta", AppHost.text(cart, R.id.textview_current_user_site_label));
        // Item 102 was stored under Gudang Bandung, so it is filtered out of the Toko Jakarta
        // view.
        assertNull(row(cart, "Benih Tomat Cherry"));
    }

    @Test
    public void addToCart() throws Exception {
        startApp("budi@example.com", "rahasia123");
        // Without a site the item is not added.
        Item item = openItem("102");
        // Dismisses the site dialog with no choice, so the add must be refused.
        AppHost.waitForSiteDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        item.findViewById(R.id.button_add_cart).performClick();
        assertEquals("Toko belum dipilih", ShadowToast.getTextOfLatestToast());
        assertNull(cartRow("102"));

        item.findViewById(R.id.button_site_change).performClick();
        pickSite("Toko Jakarta");
        // The field starts at 1, so two adds and one subtract give 1 + 2 - 1 = 2, which is the
        // quantity stored below.
        item.findViewById(R.id.button_add_quantity).performClick();
        item.findViewById(R.id.button_add_quantity).performClick();
        item.findViewById(R.id.button_substract_quantity).performClick();
        item.findViewById(R.id.button_add_cart).performClick();
        assertEquals("Produk ditambahkan ke keranjang.", ShadowToast.getTextOfLatestToast());
        // A successful add closes the item screen.
        assertTrue(item.isFinishing());
        assertEquals(2, cartRow("102").getAsDouble("quantity"), 0);
        // location_id holds the chosen site's id; Toko Jakarta is "1".
        assertEquals("1", cartRow("102").getAsString("location_id"));

        // Adding it again adds to the stored quantity.
        item = openItem("102");
        // After a subtract the field reads 1; adding then sums with the stored row, 2 + 1 = 3,
        // instead of replacing it.
        item.findViewById(R.id.button_substract_quantity).performClick();
        assertEquals("1", AppHost.text(item, R.id.edittext_quantity));
        item.findViewById(R.id.button_add_cart).performClick();
        assertEquals(3, cartRow("102").getAsDouble("quantity"), 0);
    }

    @Test
    public void addingAgainWithoutStockDisplayAddsToTheQuantity() throws Exception {
        // Runs as a guest. With view_stock set to "0" no site is picked, yet a repeat add must
        // still sum quantities: 1 from the first add plus 2 from the second gives 3.
        startApp(null, null);
        setSetting("view_stock", "0");
        openItem("105").findViewById(R.id.button_add_cart).performClick();
        Item item = openItem("105");
        item.findViewById(R.id.button_add_quantity).performClick();
        item.findViewById(R.id.button_add_cart).performClick();
        assertEquals(3, cartRow("105").getAsDouble("quantity"), 0);
    }

    @Test
    public void editCart() throws Exception {
        startApp("budi@example.com", "rahasia123");
        // Item 106 is added with no site argument because the site stored by the first add is
        // reused.
        addToCart("102", "Toko Jakarta");
        addToCart("106", null);
        Cart cart = openCart("Toko Jakarta", "Benih Tomat Cherry");
        assertNotNull(row(cart, "Gunting Dahan"));

        // Quantity: +, a typed 0 becomes 1, and - below 1 asks to remove (cancelled here).
        row(cart, "Benih Tomat Cherry").findViewById(R.id.imageview_add).performClick();
        assertEquals(2, cartRow("102").getAsDouble("quantity"), 0);
        ((TextView) row(cart, "Benih Tomat Cherry").findViewById(R.id.edittext_quantity)).setText("0");
        AppHost.idleFor(100);
        assertEquals("1", ((TextView) row(cart, "Benih Tomat Cherry").findViewById(R.id.edittext_quantity)).getText().toString());
        assertEquals(1, cartRow("102").getAsDouble("quantity"), 0);
        // Subtracting from 1 would drop below 1, so the cart asks to remove the row instead;
        // cancelling leaves the quantity at 1.
        row(cart, "Benih Tomat Cherry").findViewById(R.id.imageview_subtract).performClick();
        answer("Hapus Benih Tomat Cherry dari keranjang?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, cartRow("102").getAsDouble("quantity"), 0);

        // Removal after its confirmation; the cart reloads.
        row(cart, "Gunting Dahan").findViewById(R.id.imageview_remove).performClick();
        answer("Hapus Gunting Dahan dari keranjang?", DialogInterface.BUTTON_POSITIVE);
        assertNull(cartRow("106"));
        // Removing a row reloads the cart, which asks for the site again before it redraws the
        // rows.
        pickSite("Toko Jakarta");
        waitForRow(cart, "Benih Tomat Cherry");
        assertNull(row(cart, "Gunting Dahan"));

        // The promotion code, found and not found.
        ((TextView) cart.findViewById(R.id.textinputedittext_promotion)).setText("KEBUN20");
        // The check runs on the server, so the test waits for the toast rather than reading the
        // label straight away.
        AppHost.waitForToast("Kode promo berhasil dipakai.");
        assertEquals("Potongan belanja Rp 20.000", AppHost.text(cart, R.id.textview_promotion_name));
        ((TextView) cart.findViewById(R.id.textinputedittext_promotion)).setText("SALAH");
        AppHost.waitForToast("Kode promo tidak ditemukan.");
        // An unknown code hides the promotion label that the earlier valid code showed.
        assertEquals(View.GONE, cart.findViewById(R.id.textview_promotion_name).getVisibility());

        // Only delivery option 1 offers shipping.
        RadioGroup options = cart.findViewById(R.id.radiogroup_shipping_option);
        // The first radio child is delivery option 1, the only one that shows the shipping button.
        assertEquals("Dikirim kurir", ((TextView) options.getChildAt(0)).getText().toString());
        options.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.button_shipping).getVisibility());
        options.getChildAt(1).performClick();
        assertEquals(View.GONE, cart.findViewById(R.id.button_shipping).getVisibility());

        // Removing the last row leaves the empty cart, whose "shop more" asks for the item search.
        row(cart, "Benih Tomat Cherry").findViewById(R.id.imageview_remove).performClick();
        answer("Hapus Benih Tomat Cherry dari keranjang?", DialogInterface.BUTTON_POSITIVE);
        // With no rows left, the empty-cart container is shown in place of the product list.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.container_product_empyty).getVisibility());
        cart.findViewById(R.id.button_allproducts).performClick();
        // The cart finishes with a result extra asking its caller to open the item search.
        assertEquals("search_item", shadowOf(cart).getResultIntent().getStringExtra("resultfromcart"));
        assertTrue(cart.isFinishing());
    }

    @Test
    public void chooseShipping() throws Exception {
        startApp("budi@example.com", "rahasia123");
        addToCart("102", "Toko Jakarta");
        Cart cart = openCart("Toko Jakarta", "Benih Tomat Cherry");
        ((RadioGroup) cart.findViewById(R.id.radiogroup_shipping_option)).getChildAt(0).performClick();
        // Clears earlier start requests so the next started activity is the shipping screen opened
        // by the button.
        AppHost.drainStartedActivities();
        cart.findViewById(R.id.button_shipping).performClick();
        Intent request = AppHost.nextStartedActivity();
        Activity shipping = AppHost.start(request);

        // Couriers from the settings; province and city of the profile from the shipping-cost API.
        Spinner couriers = shipping.findViewById(R.id.spinner_courier);
        assertEquals("JNE", ((Common) couriers.getItemAtPosition(0)).getName());
        Spinner cities = shipping.findViewById(R.id.spinner_city);
        // The city spinner is filled only after the shipping-cost API replies, so the test waits
        // for a selection and for no dialog to be showing.
        assertTrue(AppHost.idleUntil(() -> cities.getSelectedItem() != null && loaded(), WAIT));
        // A short extra idle lets any pending selection callbacks settle before the province and
        // city are read.
        AppHost.idleFor(200);
        assertEquals("DKI Jakarta", ((Common) ((Spinner) shipping.findViewById(R.id.spinner_province)).getSelectedItem()).getName());
        assertEquals("Jakarta Barat", ((Common) cities.getSelectedItem()).getName());
        assertEquals("Jl. Melati No. 5", AppHost.text(shipping, R.id.textinputedittext_destination));

        // A courier with no service on the route leaves no cost to submit.
        couriers.setSelection(3);
        AppHost.idleFor(100);
        shipping.findViewById(R.id.button_shipping_checkprice).performClick();
        assertTrue(AppHost.idleUntil(() -> shipping.findViewById(R.id.container_shipping_price).getVisibility() == View.VISIBLE && loaded(), WAIT));
        assertEquals(View.GONE, shipping.findViewById(R.id.button_submit).getVisibility());
        couriers.setSelection(0);
        AppHost.idleFor(100);

        // An empty address is refused.
        ((TextView) shipping.findViewById(R.id.textinputedittext_destination)).setText("");
        shipping.findViewById(R.id.button_shipping_checkprice).performClick();
        // The address is validated before any request, so the toast is there at once.
        assertEquals("Alamat tujuan belum diisi.", ShadowToast.getTextOfLatestToast());

        ((TextView) shipping.findViewById(R.id.textinputedittext_destination)).setText("Jl. Mawar No. 7");
        shipping.findViewById(R.id.button_shipping_checkprice).performClick();
        Spinner costs = shipping.findViewById(R.id.spinner_couriercost);
        // For JNE on this route the cost spinner holds two services; the second one is chosen and
        // its label is checked exactly.
        assertTrue(AppHost.idleUntil(() -> costs.getCount() == 2 && loaded(), WAIT));
        costs.setSelection(1);
        assertEquals("Yakin Esok Sampai (18.000, 1-1 HARI)", ((Common) costs.getSelectedItem()).getName());
        shipping.findViewById(R.id.button_submit).performClick();
        // Submitting returns RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(shipping).getResultCode());

        // The cart shows the choice.
        shadowOf(cart).receiveResult(request, Activity.RESULT_OK, shadowOf(shipping).getResultIntent());
        assertEquals("JNE, Yakin Esok Sampai (18.000, 1-1 HARI)", AppHost.text(cart, R.id.textview_shipping_courier));
        // The destination line joins province and city with a comma, then the typed address on the
        // next line.
        assertEquals("DKI Jakarta, Jakarta Barat\nJl. Mawar No. 7", AppHost.text(cart, R.id.textview_shipping_destination));
    }

    @Test
    public void placeOrder() throws Exception {
        startApp("budi@example.com", "rahasia123");
        addToCart("102", "Toko Jakarta");
        Cart cart = openCart("Toko Jakarta", "Benih Tomat Cherry");
        ((RadioGroup) cart.findViewById(R.id.radiogroup_shipping_option)).getChildAt(1).performClick();
        cart.findViewById(R.id.button_submit).performClick();
        AppHost.waitForToast("Pesanan berhasil dikirim.");
        assertTrue(cart.isFinishing());
        // A sent order empties its rows from the local cart.
        assertNull(cartRow("102"));

        // Reads the newest sales order of user "1" back from the server with the same encrypted
        // request the app uses.
        JSONObject order = ask("ecommerce/transaction/getsalesorders", new JSONObject().put("id_user", "1").put("page", 0).put("limit", 10)
                .put("search", new JSONObject())).getJSONObject("data").getJSONArray("data").getJSONObject(0);
        // The order total the server stored for one unit of item 102; the server's order detail
        // should also hold item 102 with quantity 1.
        assertEquals(12100, order.getDouble("total"), 0.001);
        JSONObject line = ask("ecommerce/transaction/getsalesorder", new JSONObject().put("id_user", "1").put("id", order.getString("id")))
                .getJSONObject("data").getJSONArray("detail").getJSONObject(0);
        assertEquals("102", line.getString("id"));
        assertEquals(1, line.getInt("quantity"));
    }

    @Test
    public void totalsWithDiscountTaxAndWeight() throws Exception {
        startApp("budi@example.com", "rahasia123");
        // Item 101 at quantity 3 is the one line that reaches its quantity discount.
        addToCart("101", "Toko Jakarta", 3);
        addToCart("104", null, 1);
        addToCart("103", null, 1);
        Cart cart = openCart("Toko Jakarta", "Bibit Mangga 50 cm");
        // Tax type 1 (10 %, added): 101 at 3 gets its 10 % discount, 104 below 2 none, 103 is untaxed.
        assertTotals(cart, "129.450", "5.945", "135.395", "3,65 kg");
        row(cart, "Pot Kecil Coklat").findViewById(R.id.imageview_add).performClick();
        // One more pot adds 13.000 to the subtotal, 1.300 (10 %) to the tax and 1,5 kg to the
        // weight, so 142.450 + 7.245 = 149.695.
        assertTotals(cart, "142.450", "7.245", "149.695", "5,15 kg");
        ((TextView) cart.findViewById(R.id.textinputedittext_promotion)).setText("KEBUN20");
        AppHost.waitForToast("Kode promo berhasil dipakai.");
        // The Rp 20.000 promotion is taken off the taxed amount, so the tax falls by 2.000 to
        // 5.245, and the grand total is 142.450 + 5.245 - 20.000 = 127.695.
        assertTotals(cart, "142.450", "5.245", "127.695", "5,15 kg");

        // Tax type 2: included in the prices; any other type: no tax.
        setSetting("tax_type", "2");
        // With tax included in the prices, the tax shown is the 72.450 taxed amount times 10/110 =
        // 6.586,364, and the grand total equals the subtotal.
        assertTotals(openCart("Toko Jakarta", "Bibit Mangga 50 cm"), "142.450", "6.586,364", "142.450", "5,15 kg");
        setSetting("tax_type", "0");
        assertTotals(openCart("Toko Jakarta", "Bibit Mangga 50 cm"), "142.450", "0", "142.450", "5,15 kg");
    }

    @Test
    public void cartImageWidthFromTheDesignIsInDp() throws Exception {
        startApp(null, null);
        addToCart("102", "Toko Jakarta");
        // At xhdpi one dp is two pixels, so the design's item_width of 50 must become a 100-pixel
        // image width.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        // Replaces the stored screen design with a single cart container whose other field carries
        // the item width.
        AppSharedPreferences.getInstance().save("application_structure", new JSONObject().put("data", new JSONArray().put(new JSONObject()
                .put("location", "cart").put("type", "container").put("design_code", "").put("other", "{\"item_width\":\"50\"}"))).toString());
        Cart cart = openCart("Toko Jakarta", "Benih Tomat Cherry");
        assertEquals(100, row(cart, "Benih Tomat Cherry").findViewById(R.id.imageview_image).getLayoutParams().width);
    }

    @Test
    public void checkoutChecksInOrder() throws Exception {
        // No login: the login screen.
        startApp(null, null);
        addToCart("102", "Toko Jakarta");
        Cart cart = openCart("Toko Jakarta", "Benih Tomat Cherry");
        AppHost.drainStartedActivities();
        cart.findViewById(R.id.button_submit).performClick();
        assertEquals(Login.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

        // A profile without an address: the profile screen.
        String user = "baru" + System.nanoTime() + "@example.com";
        ask("auth/register", new JSONObject().put("username", user).put("name", "Pembeli Baru").put("password", "rahasia123").put("mobile", "0812"));
        // The account is verified with the code the server wrote to its outbox file for this
        // address.
        ask("auth/registerverification", new JSONObject().put("username", user).put("verification", lastCode(user)));
        logIn(user, "rahasia123");
        cart = openCart("Toko Jakarta", "Benih Tomat Cherry");
        AppHost.drainStartedActivities();
        cart.findViewById(R.id.button_submit).performClick();
        assertEquals("Lengkapi profil Anda terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        assertEquals(Profile.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        // An account with no address gets a toast, is sent to Profile, and the cart closes.
        assertTrue(cart.isFinishing());

        // A complete profile: shipping for delivery option 1 comes before the promotion code, which
        // asks before sending.
        logIn("budi@example.com", "rahasia123");
        cart = openCart("Toko Jakarta", "Benih Tomat Cherry");
        ((TextView) cart.findViewById(R.id.textinputedittext_promotion)).setText("SALAH");
        AppHost.waitForToast("Kode promo tidak ditemukan.");
        ((RadioGroup) cart.findViewById(R.id.radiogroup_shipping_option)).getChildAt(0).performClick();
        cart.findViewById(R.id.button_submit).performClick();
        assertEquals("Pilih pengiriman terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) cart.findViewById(R.id.radiogroup_shipping_option)).getChildAt(1).performClick();
        cart.findViewById(R.id.button_submit).performClick();
        // Declining to go on without the promotion sends nothing, so the cart row stays.
        answer("Kode promo tidak valid. Lanjutkan tanpa promo?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, cartRow("102").getAsDouble("quantity"), 0);

        // A login the server no longer knows has no profile: logged out.
        AppSharedPreferences.getInstance().save("current_login", new JSONObject().put("id", "999").put("username", "hilang@example.com").toString());
        cart = openCart("Toko Jakarta", "Benih Tomat Cherry");
        cart.findViewById(R.id.button_submit).performClick();
        assertEquals("Data profil tidak dapat dibaca.", ShadowToast.getTextOfLatestToast());
        // A failed profile read logs the user out, which empties current_username.
        assertEquals("", AppHost.pref("current_username"));
    }

    /* Helpers ==================================================================================== */
    private static Application app() {
        // The application of the current Robolectric sandbox, used as the Context for intents and
        // the database.
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app (Pre stores the server's settings), then logs in unless user is null. */
    private static void startApp(String user, String password) throws Exception {
        // Pre fetches the server's settings; the wait ends once global_setting is no longer empty.
        AppHost.start(new Intent(app(), Pre.class));
        assertTrue(AppHost.idleUntil(() -> !AppHost.pref("global_setting").equals(""), WAIT));
        if (user != null) {
            logIn(user, password);
        }
    }

    private static void logIn(String user, String password) throws Exception {
        // Waits until current_username equals the user, which the Login screen only stores after a
        // successful login.
        Activity login = AppHost.start(new Intent(app(), Login.class));
        AppHost.logIn(login, user, password);
        assertTrue(AppHost.idleUntil(() -> AppHost.pref("current_username").equals(user), WAIT));
    }

    private static void setSetting(String key, String value) throws Exception {
        // Rewrites one key inside the stored global_setting JSON and keeps every other key, so
        // screens opened afterwards read the new value.
        AppSharedPreferences.getInstance().save("global_setting", new JSONObject(AppHost.pref("global_setting")).put(key, value).toString());
    }

    /** The verification code the stub last sent to the address (stubs/server/outbox.txt). */
    private static String lastCode(String address) throws Exception {
        // Reads the outbox file from the directory named by the stub.dir system property, one
        // tab-separated line per message. Only lines with four fields whose second field is the
        // address count, and because later lines overwrite code, the last match wins; null if none
        // match.
        String code = null;
        for (String line : Files.readAllLines(new File(System.getProperty("stub.dir"), "outbox.txt").toPath())) {
            String[] fields = line.split("\t");
            if (fields.length == 4 && fields[1].equals(address)) {
                code = fields[3];
            }
        }
        return code;
    }

    /** The stub server's reply to one request, sent as the app sends its own. */
    private static JSONObject ask(String path, JSONObject body) throws Exception {
        // A one-slot array lets the callback hand its reply back to this method, which waits on
        // it.
        final JSONObject[] reply = new JSONObject[1];
        // Builds an initialization vector from the current time and encrypts the body with the
        // app's default key, as the app does for its own posts.
        String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
        Http.appPostJsonResponseJson(path, Crypt.encrypt(App.cryptDefaultKey, iv, body.toString()), new Http.AppHttpResponse() {
            @Override
            public void onSuccess(int statusCode, Call call, Object data) {
                try {
                    reply[0] = new JSONObject(((Response) data).body().string());
                } catch (Exception e) {
                    // An unreadable body, like a failed request below, yields an empty object, so
                    // the wait always ends and callers then fail on missing keys instead of timing
                    // out.
                    reply[0] = new JSONObject();
                }
            }

            @Override
            public void onFailure(int statusCode, Call call, Object data, Throwable error) {
                reply[0] = new JSONObject();
            }
        });
        // Null means no callback has run yet; the wait runs the looper so the response can be
        // delivered.
        assertTrue(AppHost.idleUntil(() -> reply[0] != null, WAIT));
        return reply[0];
    }

    /** Opens the item screen as the item list does: id and the product's row from master/products. */
    private static Item openItem(String id) throws Exception {
        // A guest has no stored login, so an empty object is parsed and optString sends an empty
        // id_user.
        JSONObject login = new JSONObject(AppHost.pref("current_login").equals("") ? "{}" : AppHost.pref("current_login"));
        JSONObject reply = ask("ecommerce/master/products", new JSONObject().put("id_user", login.optString("id")).put("ids", new JSONArray().put(id)));
        // Takes the first product of the reply, which is the requested id, and passes it as the
        // item extra as the list screen would.
        JSONObject row = reply.getJSONObject("data").getJSONArray("data").getJSONObject(0);
        Item item = (Item) AppHost.start(new Intent(app(), Item.class).putExtra("id", id).putExtra("item", row.toString()));
        // The screen has loaded once its name field is no longer empty.
        assertTrue(AppHost.idleUntil(() -> !AppHost.text(item, R.id.textview_name).equals(""), WAIT));
        return item;
    }

    /** Chooses the named site in the site dialog and presses OK. */
    private static void pickSite(String name) throws Exception {
        AlertDialog dialog = AppHost.waitForSiteDialog();
        Spinner spinner = dialog.findViewById(R.id.spinner_site);
        // No break: if several entries share the name the last one is selected, and if none match
        // the dialog's current selection is confirmed.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Common) spinner.getItemAtPosition(i)).getName().equals(name)) {
                spinner.setSelection(i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK handler's posted work run before the caller reads the screen.
        AppHost.idleFor(100);
    }

    /** No loading dialog (or any other) is showing. */
    private static boolean loaded() {
        // Any dialog still showing counts as loading, not only the loading dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** Presses a button of the showing dialog that asks the given question. */
    private static void answer(String message, int button) throws Exception {
        // Waits until the newest dialog is a showing AlertDialog with exactly this message, so a
        // stale or different dialog is never answered.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), WAIT));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.idleFor(100);
    }

    /** Adds the item to the cart through its screen, first choosing the site when one is named. */
    private static void addToCart(String id, String site, int quantity) throws Exception {
        Item item = openItem(id);
        if (site != null) {
            pickSite(site);
        }
        // The screen starts at 1, so quantity - 1 clicks: a quantity of 3 makes two clicks.
        for (int i = 1; i < quantity; i++) {
            item.findViewById(R.id.button_add_quantity).performClick();
        }
        item.findViewById(R.id.button_add_cart).performClick();
        // A finished item screen is the sign that the add succeeded.
        assertTrue(item.isFinishing());
    }

    private static void addToCart(String id, String site) throws Exception {
        addToCart(id, site, 1);
    }

    /** Opens the cart, chooses the site and waits for the named row. */
    private static Cart openCart(String site, String name) throws Exception {
        // The cart asks for the site first, and the named row appears only after the site is
        // chosen and the rows are loaded.
        Cart cart = (Cart) AppHost.start(new Intent(app(), Cart.class));
        pickSite(site);
        waitForRow(cart, name);
        return cart;
    }

    /** The cart's row view of the named item, or null. */
    private static View row(Cart cart, String name) {
        ViewGroup products = cart.findViewById(R.id.container_products);
        // The rows sit in the single child of container_products; any other child count means no
        // list is shown and gives null.
        ViewGroup rows = products.getChildCount() == 1 ? (ViewGroup) products.getChildAt(0) : null;
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            // Rows are matched by their exact name text, so the first row with that name is
            // returned.
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.textview_name)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static void waitForRow(Cart cart, String name) throws Exception {
        // The item name is the assertion message, so a timeout says which row never appeared.
        assertTrue(name, AppHost.idleUntil(() -> row(cart, name) != null, WAIT));
    }

    /** The SQLite cart row of the item, or null. */
    private static ContentValues cartRow(String id) {
        // Reads the cart table by item id; only the id, quantity and location_id columns are
        // loaded.
        ArrayList<ContentValues> rows = LocalSQLDatabase.getInstance(app()).loadAllData("cart", new String[]{"id", "quantity", "location_id"},
                " id = ? ", new String[]{id}, "", "", "", "");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void assertTotals(Cart cart, String subtotal, String tax, String grandTotal, String weight) throws Exception {
        // The result of the wait is ignored on purpose, so a timeout falls through to the
        // assertions below, which say which value differs.
        AppHost.idleUntil(() -> AppHost.text(cart, R.id.textview_subtotal).equals(subtotal) && AppHost.text(cart, R.id.textview_tax).equals(tax)
                && AppHost.text(cart, R.id.textview_grandtotal).equals(grandTotal) && AppHost.text(cart, R.id.textview_weighttotal).equals(weight), WAIT);
        assertEquals(subtotal, AppHost.text(cart, R.id.textview_subtotal));
        assertEquals(tax, AppHost.text(cart, R.id.textview_tax));
        assertEquals(grandTotal, AppHost.text(cart, R.id.textview_grandtotal));
        assertEquals(weight, AppHost.text(cart, R.id.textview_weighttotal));
    }
}
