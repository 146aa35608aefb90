/*
 * Drives the catalogue screens against the stub server: the default and dynamic Front screens, the
 * item List and its Search filter, the Item detail and the wishlist. The server design is chosen
 * through the stub.design system property before Pre runs, and Pre then opens the matching Front,
 * which the test follows. Small helpers find views by their visible text, tap the nearest
 * clickable ancestor as a finger would, and answer barcode scans as the scanner app does. Started
 * intents are drained before each tap, so the next started intent is the one that tap caused.
 */
package com.miritix.ecommerce;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.activities.main.defaults.auth.Login;
import com.miritix.ecommerce.activities.main.defaults.item.Item;
import com.miritix.ecommerce.activities.main.defaults.item.List;
import com.miritix.ecommerce.activities.main.defaults.item.Search;

import com.miritix.ecommerce.utilities.design.Design;
import com.miritix.ecommerce.utilities.design.FrontDesign;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalogue jobs of issue 9 through the real screens and the stub server: both Fronts, the
 * item list and its search screen, the item detail and the wishlist.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class CatalogueTest {

    /** Starts the app from Pre with the given server design and returns the Front it opens. */
    private static Activity startFront(String design) throws Exception {
        // Clears everything the app stored, then starts it as a first launch.
        AppHost.freshInstall();
        return restart(design);
    }

    /** Starts the app again from Pre, keeping what it stored. */
    private static Activity restart(String design) throws Exception {
        // The server reads this property to choose the design it sends, so it must be set before
        // Pre asks for it.
        System.setProperty("stub.design", design);
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Pre.class));
        // Pre finishes by starting the Front for the design; the test follows it and fails if none
        // starts within 15 seconds.
        Activity front = AppHost.followNextActivity(15000);
        assertNotNull(front);
        return front;
    }

    /** Logs the seed user in through the Login screen, which goes back through Pre to a Front. */
    private static Activity logIn() throws Exception {
        // Always begins from the default design, so the Front returned after the login is the
        // default one.
        startFront("default");
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        AppHost.logIn(login, "budi@example.com", "rahasia123");
        // A successful login goes back to Pre, which then opens the Front that is returned.
        assertTrue(AppHost.followNextActivity(10000) instanceof Pre);
        return AppHost.followNextActivity(15000);
    }

    /** Waits until the item screen's reload has closed its loading dialog. */
    private static void waitForReload() throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Relies on the latest dialog being the reload's loading dialog; the wait ends
                // once it is no longer showing.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private static void waitForText(final Activity activity, final String text) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains(text);
            }
        });
    }

    private static String texts(Activity activity) {
        // Joins the visible texts of the whole window, so assertions can look for a run of lines
        // in screen order.
        return AppHost.visibleTexts(activity.getWindow().getDecorView());
    }

    /** The first visible view showing exactly this text, or null. */
    private static View findText(View view, String text) {
        // A hidden view hides its whole subtree, so hidden text is never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth-first in child order, so the first match in drawing order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text as a finger would: the nearest clickable view holding it gets the click. */
    private static void tapText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs from the text view up to the nearest ancestor with a click listener, since the
        // card, not the label, often holds the listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The view with this id inside the same card (the nearest ancestor holding one) as the text. */
    private static View inCardOf(Activity activity, String text, int id) {
        View view = findText(activity.getWindow().getDecorView(), text);
        // Climbs until an ancestor contains the id, which picks the button belonging to this
        // product's card.
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    private static Intent nextActivity() {
        Intent intent = AppHost.nextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Answers a barcode scan the activity asked for, as the scanner app would. */
    private static void scan(Activity activity, String contents) {
        // Takes the scanner request the screen started for a result and answers it with RESULT_OK
        // and the scanned text under the zxing result key.
        ShadowActivity.IntentForResult scanRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(scanRequest);
        shadowOf(activity).receiveResult(scanRequest.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
    }

    @Test
    public void defaultFrontOpensFilteredListAndProduct() throws Exception {
        final Activity front = startFront("default");
        assertEquals("com.miritix.ecommerce.activities.main.defaults.Front", front.getClass().getName());
        // Waits for the last product to render before reading the page, then drains the intents
        // started so far.
        waitForText(front, "Gunting Dahan");
        AppHost.drainStartedActivities();
        String page = texts(front);
        // Guest prices: a fractional discount (10%) and an absolute one (Rp 5.000) under the price.
        assertTrue(page, page.contains("Benih Cabai Rawit\nBenih unggul, daya tumbuh 90%\nRp 15.000\nRp 13.500\nDiskon untuk pembelian 3 pak"));
        assertTrue(page, page.contains("Pot Tanah Liat\nPot tanah liat buatan tangan\nRp 25.000\nRp 20.000\nDiskon untuk pembelian 2 buah"));

        // The featured slider holds the server's two banners and moves on after its scroll time.
        ViewPager featured = (ViewPager) ((ViewGroup) front.findViewById(R.id.viewpager_featured)).getChildAt(0);
        assertEquals(View.VISIBLE, front.findViewById(R.id.container_featured).getVisibility());
        assertEquals(2, featured.getAdapter().getCount());
        int shown = featured.getCurrentItem();
        // After one scroll interval the slider moves on; with two banners, (shown + 1) % 2 makes
        // page 1 wrap to page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(front.getResources().getInteger(R.integer.delay_xxx_long)));
        assertEquals((shown + 1) % 2, featured.getCurrentItem());

        tapText(front, "Hijau Lestari");
        Intent brand = nextActivity();
        assertEquals("brand", brand.getStringExtra("searchgroup"));
        // Tapping a brand opens the list filtered by that brand's id.
        assertEquals("2", brand.getStringExtra("id"));

        tapText(front, "Tanaman");
        Intent category = nextActivity();
        assertEquals(List.class.getName(), category.getComponent().getClassName());
        final Activity list = AppHost.start(category);
        // Tanaman holds Benih and Bibit, so the list shows the products of both.
        waitForText(list, "Bibit Mangga Harum Manis");
        String rows = texts(list);
        assertTrue(rows, rows.contains("Benih Cabai Rawit") && rows.contains("Benih Tomat Cherry"));
        assertFalse(rows, rows.contains("Pot Tanah Liat"));

        tapText(front, "Gunting Dahan");
        Intent product = nextActivity();
        assertEquals(Item.class.getName(), product.getComponent().getClassName());
        assertEquals("106", product.getStringExtra("id"));

        tapText(front, "Lihat Semua Produk");
        assertEquals(List.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aStripsTitleImageTakesNoTitleColourAndAnImagesColourTintsItsPicture() throws Exception {
        // Builds one product strip by hand with a title image and a title background colour, and
        // checks that exactly one item view is added.
        AppBaseActivity front = (AppBaseActivity) startFront("dynamic");
        JSONObject design = new JSONObject("{design_code:'0', title:'Benih', row:'1', column:'1', other:{image_title:'design/banner.png'}, colour:{container_item_title_background:'#FF0000'}}");
        LinearLayout strip = new LinearLayout(front);
        FrontDesign.getGroupItemView(front, design, strip, new JSONObject("{data:[{id:'101', name:'Benih Tomat Cherry', price:'12000'}]}"), null);
        assertEquals(1, strip.getChildCount());

        ImageView image = new ImageView(front);
        // A black ColorDrawable is tinted with the given colour string, so its colour must read
        // back as red.
        image.setImageDrawable(new ColorDrawable(Color.BLACK));
        Design.setViewDrawableColor(image, "#FF0000");
        assertEquals(Color.RED, ((ColorDrawable) image.getDrawable()).getColor());
    }

    @Test
    public void dynamicFrontLinksAndSearchBox() throws Exception {
        final Activity front = startFront("dynamic");
        assertEquals("com.miritix.ecommerce.activities.main.dynamics.Front", front.getClass().getName());
        waitForText(front, "Kebunku");
        waitForText(front, "Benih Tomat Cherry");
        AppHost.drainStartedActivities();

        tapText(front, "Kebunku");
        Intent brand = nextActivity();
        assertEquals(List.class.getName(), brand.getComponent().getClassName());
        assertEquals("brand", brand.getStringExtra("searchgroup"));
        assertEquals("3", brand.getStringExtra("id"));

        // A category with sub-categories opens its children; a leaf opens the list.
        tapText(front, "Perlengkapan");
        // Perlengkapan has sub-categories, so tapping it starts nothing and its children are shown
        // on the same screen.
        assertNull(AppHost.nextStartedActivity());
        waitForText(front, "Pupuk");
        tapText(front, "Pupuk");
        Intent category = nextActivity();
        assertEquals("category", category.getStringExtra("searchgroup"));
        assertEquals("6", category.getStringExtra("id"));

        tapText(front, "Benih Tomat Cherry");
        Intent product = nextActivity();
        assertEquals(Item.class.getName(), product.getComponent().getClassName());
        assertEquals("102", product.getStringExtra("id"));

        tapText(front, "Lihat semua");
        Intent all = nextActivity();
        assertEquals(List.class.getName(), all.getComponent().getClassName());
        // The see-all link opens the list with no search group, so no filter is applied.
        assertNull(all.getStringExtra("searchgroup"));

        tapText(front, "WhatsApp");
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The WhatsApp link is wrapped in a chooser; the inner intent carries the wa.me address.
        assertEquals("https://wa.me/6281200000000", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // The search box: its hint from text_search_label, the typed text, then a scanned code.
        EditText searchText = front.findViewById(R.id.textinputedittext_search);
        // The hint is set on the TextInputLayout two parents above the field.
        assertEquals("Cari produk", ((TextInputLayout) searchText.getParent().getParent()).getHint().toString());
        searchText.setText("tomat");
        // The keyboard's search action opens the list with search group item and the typed text as
        // id.
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = nextActivity();
        assertEquals("item", search.getStringExtra("searchgroup"));
        assertEquals("tomat", search.getStringExtra("id"));

        front.findViewById(R.id.imagebutton_scan).performClick();
        // A known product code opens the Item screen, which loads the matching product by its
        // code.
        scan(front, "BNH-TMT");
        Intent scanned = nextActivity();
        assertEquals(Item.class.getName(), scanned.getComponent().getClassName());
        final Activity item = AppHost.start(scanned);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) item.findViewById(R.id.textview_name)).getText().toString().equals("Benih Tomat Cherry");
            }
        });

        // A code the shop does not know closes the detail again.
        front.findViewById(R.id.imagebutton_scan).performClick();
        // An unknown code still opens the Item screen, which then finishes itself and shows the
        // not-found toast.
        scan(front, "TIDAK-ADA");
        final Activity unknown = AppHost.start(nextActivity());
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unknown.isFinishing();
            }
        });
        assertTrue(ShadowToast.showedToast("Produk tidak ditemukan."));
    }

    @Test
    public void itemListSearchFiltersTheList() throws Exception {
        startFront("default");
        final Activity list = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), List.class));
        waitForText(list, "Gunting Dahan");
        AppHost.drainStartedActivities();
        // With no design the search button is a size_xx_short square.
        assertEquals((int) list.getResources().getDimension(R.dimen.size_xx_short), list.findViewById(R.id.imagebutton_search_open).getLayoutParams().height);

        list.findViewById(R.id.imagebutton_search_open).performClick();
        Intent searchIntent = nextActivity();
        assertEquals(Search.class.getName(), searchIntent.getComponent().getClassName());
        final Activity search = AppHost.start(searchIntent);
        // The add buttons open the category and brand lists, which load from the server before
        // their checkboxes can be ticked.
        search.findViewById(R.id.button_category_add).performClick();
        search.findViewById(R.id.button_brand_add).performClick();
        waitForText(search, "Tani Jaya");
        waitForText(search, "Tanaman");
        ((RadioButton) ((RadioGroup) search.findViewById(R.id.container_sort)).findViewWithTag("price_sale_desc")).setChecked(true);
        ((CheckBox) search.findViewById(R.id.container_category_list).findViewWithTag("1")).setChecked(true);
        ((CheckBox) search.findViewById(R.id.container_brand_list).findViewWithTag("1")).setChecked(true);
        ((CheckBox) search.findViewById(R.id.container_brand_list).findViewWithTag("2")).setChecked(true);
        ((EditText) search.findViewById(R.id.textinputedittext_price_max)).setText("14000");
        search.findViewById(R.id.button_search).performClick();
        // Searching closes the screen with RESULT_OK and the chosen filter as extras.
        assertTrue(search.isFinishing());
        Intent filter = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("price_sale_desc", filter.getStringExtra("sort"));
        // The price comes back as a double, not as the typed string.
        assertEquals(14000.0, filter.getDoubleExtra("price_max", -1), 0);

        // Hands the filter back to the list as the system would; the list reloads with it.
        shadowOf(list).receiveResult(searchIntent, Activity.RESULT_OK, filter);
        // Tanaman's products of Tani Jaya or Hijau Lestari up to Rp 14.000: the tomato seeds only.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String rows = texts(list);
                // Category 1 with brands 1 or 2 up to Rp 14.000 leaves only the tomato seeds, so
                // the chilli seeds and the scissors must vanish.
                return rows.contains("Benih Tomat Cherry") && !rows.contains("Benih Cabai Rawit") && !rows.contains("Gunting Dahan");
            }
        });

        // A scan in the search screen fills the text and searches; cancel closes the list.
        list.findViewById(R.id.imagebutton_search_open).performClick();
        Intent again = nextActivity();
        Activity scanSearch = AppHost.start(again);
        scanSearch.findViewById(R.id.imagebutton_barcode).performClick();
        scan(scanSearch, "GNT-DHN");
        // A scan fills the search text, and its result goes back under the search extra.
        assertEquals("GNT-DHN", shadowOf(scanSearch).getResultIntent().getStringExtra("search"));

        list.findViewById(R.id.imagebutton_search_open).performClick();
        Intent third = nextActivity();
        Activity cancelSearch = AppHost.start(third);
        cancelSearch.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelSearch).getResultCode());
        shadowOf(list).receiveResult(third, Activity.RESULT_CANCELED, null);
        // A cancelled search returned to the list closes the list too.
        assertTrue(list.isFinishing());
    }

    @Test
    public void searchScreenReturnsLeafCategoriesAndClampsPrice() throws Exception {
        startFront("default");
        Activity list = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), List.class));
        waitForText(list, "Gunting Dahan");
        AppHost.drainStartedActivities();
        list.findViewById(R.id.imagebutton_search_open).performClick();
        // Passes a starting filter: category 4, brand 3 and a price_max given as a string.
        final Activity search = AppHost.start(nextActivity()
                .putExtra("category", "[{\"id\":\"4\"}]").putExtra("brand", "[{\"id\":\"3\"}]").putExtra("price_max", "50000"));
        waitForText(search, "Kebunku");
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Category 6 is a child of category 4, so its checkbox exists only once the
                // category tree has loaded.
                return ((CheckBox) search.findViewById(R.id.container_category_list).findViewWithTag("6")) != null;
            }
        });
        EditText price = search.findViewById(R.id.textinputedittext_price_max);
        assertEquals("50000", price.getText().toString());
        price.setText("999999");
        // The price field stops at the highest price of the catalogue.
        assertEquals("120000", price.getText().toString());
        search.findViewById(R.id.button_search).performClick();
        Intent filter = shadowOf(search).getResultIntent();
        // A chosen parent category comes back as its leaves.
        assertEquals("[{\"id\":\"5\",\"name\":\"Pot\"},{\"id\":\"6\",\"name\":\"Pupuk\"}]", filter.getStringExtra("category"));
        assertEquals("[{\"id\":\"3\",\"name\":\"Kebunku\"}]", filter.getStringExtra("brand"));
        assertEquals(120000.0, filter.getDoubleExtra("price_max", -1), 0);
        // No sort was passed in, so the first sort option, name_asc, is returned.
        assertEquals("name_asc", filter.getStringExtra("sort"));
    }

    @Test
    public void searchScreenTakesAnUnknownSortNoSortsAndASelfParentedRoot() throws Exception {
        startFront("default");
        Activity list = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), List.class));
        waitForText(list, "Gunting Dahan");
        AppHost.drainStartedActivities();
        list.findViewById(R.id.imagebutton_search_open).performClick();
        Intent request = nextActivity();
        // A sort the options lack checks the first; a root naming itself as parent is listed once.
        final Activity search = AppHost.start(new Intent(request).putExtra("sort", "lama")
                .putExtra("jsoncategory", "[{\"id\":\"9\",\"name\":\"Lain-lain\",\"parent\":\"9\"}]"));
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.findViewById(R.id.container_category_list).findViewWithTag("9") != null;
            }
        });
        // The self-parented root is shown once, not nested inside itself.
        assertEquals(1, ((ViewGroup) search.findViewById(R.id.container_category_list).findViewById(R.id.container_child)).getChildCount());
        search.findViewById(R.id.button_search).performClick();
        assertEquals("name_asc", shadowOf(search).getResultIntent().getStringExtra("sort"));
        // Without sort options the given sort goes back.
        Activity noSorts = AppHost.start(new Intent(request).putExtra("sort", "name_desc").putExtra("jsonsort", "[]"));
        noSorts.findViewById(R.id.button_search).performClick();
        assertEquals("name_desc", shadowOf(noSorts).getResultIntent().getStringExtra("sort"));
    }

    @Test
    public void itemDetailVariantsPromotionAndStock() throws Exception {
        Activity front = startFront("default");
        waitForText(front, "Pot Tanah Liat");
        AppHost.drainStartedActivities();
        tapText(front, "Pot Tanah Liat");
        final Activity item = AppHost.start(nextActivity());
        // No site is chosen yet, so the site dialog opens listing the sites that have the pot.
        AlertDialog dialog = AppHost.waitForSiteDialog();
        String sites = AppHost.visibleTexts(dialog.getWindow().getDecorView());
        // The dialog lists only the sites holding this pot: Toko Jakarta does, Gudang Bandung does
        // not.
        assertTrue(sites, sites.contains("Toko Jakarta") && !sites.contains("Gudang Bandung"));
        // OK without a change takes the dialog's first site.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String page = texts(item);
        // Shows the site's stock line and the diameter choices of the variants.
        assertTrue(page, page.contains("Toko Jakarta\n12 buah") && page.contains("Diameter : \n20 / 35 cm"));
        assertTrue(page, page.contains("Harga : Rp 25.000"));
        assertEquals("Pot Kecil Coklat", ((TextView) item.findViewById(R.id.textview_name)).getText().toString());

        ((RadioButton) item.findViewById(R.id.container_sub_category_1).findViewWithTag("besar")).setChecked(true);
        ((RadioButton) item.findViewById(R.id.container_sub_category_2).findViewWithTag("hitam")).setChecked(true);
        assertEquals("Pot Besar Hitam", ((TextView) item.findViewById(R.id.textview_name)).getText().toString());
        assertEquals("Harga : Rp 42.000", ((TextView) item.findViewById(R.id.textview_price)).getText().toString());

        AppHost.drainStartedActivities();
        item.findViewById(R.id.imageview_share).performClick();
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text begins with the server's share link for the variant's item id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://localhost:8080/share?item=1043&playstore="));

        tapText(front, "Gunting Dahan");
        final Activity scissors = AppHost.start(nextActivity());
        // The scissors' detail shows its buy-two-get-one promotion text.
        waitForText(scissors, "Beli 2 Gratis 1 Sarung Tangan Kebun");
    }

    @Test
    public void wishlistSavedAndDeleted() throws Exception {
        Activity front = logIn();
        waitForText(front, "Benih Tomat Cherry");
        AppHost.drainStartedActivities();
        // The card heart on the logged-in Front adds the product to the wishlist.
        inCardOf(front, "Benih Tomat Cherry", R.id.imageview_wishlist).performClick();
        AppHost.waitForToast("Ditambahkan ke wishlist.");

        // The detail's heart saves and then deletes.
        waitForText(front, "Pupuk Kompos 5 kg");
        AppHost.drainStartedActivities();
        tapText(front, "Pupuk Kompos 5 kg");
        final Activity item = AppHost.start(nextActivity());
        waitForText(item, "Pupuk Kompos 5 kg");
        // Confirms the first site in the site dialog before the heart is used.
        AppHost.waitForSiteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        item.findViewById(R.id.imageview_wishlist).performClick();
        AppHost.waitForToast("Ditambahkan ke wishlist.");
        // The detail reloads behind a loading dialog before the heart knows the saved state.
        waitForReload();
        item.findViewById(R.id.imageview_wishlist).performClick();
        AppHost.waitForToast("Dihapus dari wishlist.");
        waitForReload();
        // Each reload shows the one site with stock once.
        assertEquals(1, ((ViewGroup) item.findViewById(R.id.container_stock)).getChildCount());

        NavigationView navigation = front.findViewById(R.id.navigation);
        MenuBuilder menu = (MenuBuilder) navigation.getMenu();
        // Finds the Favorit entry in the navigation menu by title and runs its action.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Favorit")) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        Intent wished = nextActivity();
        // The wishlist opens the list with mode wishlist in the data bundle.
        assertEquals("wishlist", wished.getBundleExtra("data").getString("mode"));
        final Activity list = AppHost.start(wished);
        waitForText(list, "Benih Tomat Cherry");
        String rows = texts(list);
        // The list starts with the Wishlist header and shows only saved products, so the chilli
        // seeds are absent.
        assertTrue(rows, rows.startsWith("Wishlist\n") && !rows.contains("Benih Cabai Rawit"));
        inCardOf(list, "Benih Tomat Cherry", R.id.imageview_wishlist).performClick();
        AppHost.waitForToast("Dihapus dari wishlist.");
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Removing the last saved product shows the no-items warning.
                return list.findViewById(R.id.textview_noitem_warning).getVisibility() == View.VISIBLE;
            }
        });

        // The dynamic Front's product strips carry the same hearts.
        final Activity dynamicFront = restart("dynamic");
        waitForText(dynamicFront, "Bibit Mangga Harum Manis");
        inCardOf(dynamicFront, "Bibit Mangga Harum Manis", R.id.imageview_wishlist).performClick();
        AppHost.waitForToast("Ditambahkan ke wishlist.");
        // Waits for the strip to show the product again after adding, before the heart is tapped a
        // second time.
        waitForText(dynamicFront, "Bibit Mangga Harum Manis");
        inCardOf(dynamicFront, "Bibit Mangga Harum Manis", R.id.imageview_wishlist).performClick();
        AppHost.waitForToast("Dihapus dari wishlist.");
    }

    @Test
    public void loggedInPriceLabels() throws Exception {
        Activity front = logIn();
        waitForText(front, "Pot Tanah Liat");
        String cards = texts(front);
        // A user sees the member price and the plain price, each cut by its own share of a
        // fractional discount, or by the same amount of an absolute one.
        assertTrue(cards, cards.contains("Harga Member : Rp 13.500\nHarga Member : Rp 12.150\nHarga : Rp 15.000\nHarga : Rp 13.500"));
        // The absolute discount takes the same 5.000 from both: 23.000 becomes 18.000 and 25.000
        // becomes 20.000.
        assertTrue(cards, cards.contains("Harga Member : Rp 23.000\nHarga Member : Rp 18.000\nHarga : Rp 25.000\nHarga : Rp 20.000"));
        Activity list = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), List.class));
        waitForText(list, "Pot Tanah Liat");
        String rows = texts(list);
        assertTrue(rows, rows.contains("Harga Member : Rp 13.500\nHarga Member : Rp 12.150") && rows.contains("Harga : Rp 15.000\nHarga : Rp 13.500"));
        assertTrue(rows, rows.contains("Harga Member : Rp 23.000\nHarga Member : Rp 18.000") && rows.contains("Harga : Rp 25.000\nHarga : Rp 20.000"));
        // This product has no discount, so each label shows a single price.
        assertTrue(rows, rows.contains("Harga Member : Rp 11.000") && rows.contains("Harga : Rp 12.000"));

        // The detail: at 3 packs the green seeds' member price takes its own 10 %; at 1 pack the
        // red seeds show no discount.
        AppHost.drainStartedActivities();
        tapText(front, "Benih Cabai Rawit");
        Activity item = AppHost.start(nextActivity());
        AppHost.waitForSiteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two adds bring the quantity from 1 to 3 packs, which reaches the green seeds' discount.
        item.findViewById(R.id.button_add_quantity).performClick();
        item.findViewById(R.id.button_add_quantity).performClick();
        ((RadioButton) item.findViewById(R.id.container_sub_category_1).findViewWithTag("hijau")).setChecked(true);
        // At 3 packs the member price takes its 10 %: 13.500 becomes 12.150.
        assertEquals("Harga Member : Rp 12.150", AppHost.text(item, R.id.textview_user_price_discount));
        // Two subtracts bring the quantity back to 1 before the red variant is chosen.
        item.findViewById(R.id.button_substract_quantity).performClick();
        item.findViewById(R.id.button_substract_quantity).performClick();
        ((RadioButton) item.findViewById(R.id.container_sub_category_1).findViewWithTag("merah")).setChecked(true);
        assertEquals(View.GONE, item.findViewById(R.id.textview_price_discount).getVisibility());
        // With no discount the plain price is not struck through.
        assertEquals(0, ((TextView) item.findViewById(R.id.textview_price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
