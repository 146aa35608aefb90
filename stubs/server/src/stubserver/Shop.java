/*
 * Answers each app endpoint path and the shipping-cost paths from seed.json plus state kept in
 * memory for the process's lifetime: users, verification codes, wishlists, stock per product and
 * site, orders, receipts, notifications and subscribers. Every public entry point is synchronized
 * on the Shop, so requests change that state one at a time. Saving an order or a receipt adds a
 * notification and sends it through the StubServer to the devices that logged in as that user.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the shop's server (a small replacement written for this project): the answers of
 * every endpoint the app calls, computed from seed.json and the state kept in memory while it runs
 * (users, verification codes, wishlists, stock, orders, receipts, notifications, subscriptions).
 */
public class Shop {
    private static final SecureRandom random = new SecureRandom();
    // A test sets it to false to have auth/authglobal leave out application_menu.
    public static volatile boolean sendMenu = true;

    private final JSONObject seed;
    private final File outbox;
    private final StubServer server;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Map<String, Set<String>> wishlists = new HashMap<>();
    private final Map<String, Integer> stock = new HashMap<>();
    private final Map<String, String> deviceUsers = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final Set<String> subscribers = new LinkedHashSet<>();
    private final Map<String, byte[]> receipts = new HashMap<>();
    // Product or variant id -> the item with the parent's fields under the variant's own.
    private final Map<String, JSONObject> items = new LinkedHashMap<>();

    public Shop(File seedFile, File outbox, StubServer server) throws IOException, JSONException {
        this.seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        this.outbox = outbox;
        this.server = server;
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject user = new JSONObject(seedUsers.getJSONObject(i).toString());
            users.put(user.getString("id"), user);
        }
        JSONArray products = seed.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            items.put(product.getString("id"), product);
            JSONArray variants = product.optJSONArray("variants");
            for (int v = 0; variants != null && v < variants.length(); v++) {
                JSONObject item = new JSONObject(product.toString());
                item.remove("variants");
                JSONObject variant = variants.getJSONObject(v);
                for (Iterator<String> keys = variant.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    item.put(key, variant.get(key));
                }
                item.put("item_group", product.getString("id"));
                items.put(variant.getString("id"), item);
            }
            JSONObject productStock = product.getJSONObject("stock");
            for (Iterator<String> sites = productStock.keys(); sites.hasNext(); ) {
                String site = sites.next();
                stock.put(product.getString("id") + "@" + site, productStock.getInt(site));
            }
        }
        for (int i = 0; i < seed.getJSONArray("notifications").length(); i++) {
            notifications.add(seed.getJSONArray("notifications").getJSONObject(i));
        }
        for (int i = 0; i < seed.getJSONArray("subscribers").length(); i++) {
            subscribers.add(seed.getJSONArray("subscribers").getString(i).toLowerCase());
        }
    }

    /* Replies ==================================================================================== */
    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", "success").put("data", data);
    }

    static JSONObject okData(Object data) throws JSONException {
        return ok(new JSONObject().put("data", data));
    }

    static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("status", "fail").put("error", error);
    }

    static JSONObject failToken() throws JSONException {
        return new JSONObject().put("status", "fail_token").put("error", "Sesi berakhir, silakan masuk kembali");
    }

    /**
     * The reply to one decrypted request of the app. Every request of one run goes through here
     * one at a time.
     */
    public synchronized JSONObject handle(String path, JSONObject req) throws JSONException {
        switch (path) {
            case "auth/authglobal": return authGlobal(req);
            case "auth": return login(req);
            case "auth/register": return register(req);
            case "auth/forgotpassword": return forgotPassword(req);
            case "auth/registerverification": return verify("register", req);
            case "auth/forgotpasswordverification": return verify("forgotpassword", req);
            case "auth/resendregisterverification": return resend("register", req);
            case "auth/resendforgotpasswordverification": return resend("forgotpassword", req);
            case "auth/resetpassword": return resetPassword(req);
            case "auth/changepassword": return changePassword(req);
            case "ecommerce/front/getcategories": return okData(limit(rows("categories"), req.optInt("limit", 0)));
            case "ecommerce/front/getbrands": return okData(limit(rows("brands"), req.optInt("limit", 0)));
            case "ecommerce/front/getfeatured": return okData(seed.getJSONArray("banners"));
            case "ecommerce/front/getproducts":
            case "ecommerce/master/products": return products(req);
            case "ecommerce/front/getdesigndata": return designData(req);
            case "ecommerce/front/checkservernotification": return checkNotifications(req);
            case "ecommerce/master/product": return product(req);
            case "ecommerce/master/promotion": return promotion(req);
            case "ecommerce/master/location": return okData(page(rows("locations"), req));
            case "ecommerce/master/staticdata": return staticData(req);
            case "ecommerce/master/country": return okData(regions("countries", null, null));
            case "ecommerce/master/province": return okData(regions("provinces", "country", s(req, "country")));
            case "ecommerce/master/city": return okData(regions("cities", "province", s(req, "province")));
            case "ecommerce/master/district": return okData(regions("districts", "city", s(req, "city")));
            case "ecommerce/master/subdistrict": return okData(regions("subdistricts", "district", s(req, "district")));
            case "ecommerce/item/searchproperties": return itemSearchProperties(req);
            case "ecommerce/transaction/searchproperties": return okData(new JSONObject().put("sorts", seed.getJSONArray("order_sorts")));
            case "ecommerce/transaction/savewishlist": return wishlist(req, true);
            case "ecommerce/transaction/deletewishlist": return wishlist(req, false);
            case "ecommerce/transaction/savesalesorder": return saveSalesOrder(req);
            case "ecommerce/transaction/getsalesorders": return salesOrders(req, true);
            case "ecommerce/transaction/gethistoryorders": return salesOrders(req, false);
            case "ecommerce/transaction/getsalesorder": return salesOrder(req);
            case "ecommerce/user": return profile(req);
            case "ecommerce/user/updateprofile": return updateProfile(req);
            case "ecommerce/user/getcoupon": return userRows("coupons", req);
            case "ecommerce/user/getvoucher": return userRows("vouchers", req);
            case "ecommerce/user/savesubscribe": return subscribe(req);
            case "ecommerce/user/deletesubscribe": return unsubscribe(req);
            case "ecommerce/message/getnotification": return getNotifications(req);
            default: return null;
        }
    }

    /* Start-up =================================================================================== */
    private JSONObject authGlobal(JSONObject req) throws JSONException {
        JSONObject setting = new JSONObject(seed.getJSONObject("settings").toString());
        JSONArray couriers = new JSONArray();
        for (int i = 0; i < seed.getJSONArray("couriers").length(); i++) {
            JSONObject courier = new JSONObject(seed.getJSONArray("couriers").getJSONObject(i).toString());
            courier.remove("services");
            couriers.put(courier);
        }
        setting.put("shipping_courier_ids", couriers);
        setting.put("version", new JSONObject().put("valid", req.optInt("current_version", 0) >= seed.getInt("minimum_version") ? "valid" : "invalid"));
        stringifyArrays(setting);

        // stub.design=dynamic adds the front/body designs, which make the app open its dynamic Front.
        JSONArray designs = new JSONArray();
        List<JSONArray> sets = new ArrayList<>();
        sets.add(seed.getJSONObject("designs").getJSONArray("common"));
        if ("dynamic".equals(System.getProperty("stub.design", "default"))) {
            sets.add(seed.getJSONObject("designs").getJSONArray("dynamic"));
        }
        for (JSONArray set : sets) {
            for (int i = 0; i < set.length(); i++) {
                JSONObject entry = new JSONObject(set.getJSONObject(i).toString());
                for (String key : new String[]{"other", "colour"}) {
                    JSONObject value = entry.optJSONObject(key);
                    if (value != null) {
                        stringifyArrays(value);
                        entry.put(key, value.toString());
                    }
                }
                designs.put(entry);
            }
        }
        return ok(new JSONObject()
                .put("setting", setting)
                .put("application_structure", new JSONObject().put("data", designs))
                .putOpt("application_menu", sendMenu ? seed.getJSONArray("menus") : null));
    }

    private static void stringifyArrays(JSONObject object) throws JSONException {
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (object.get(key) instanceof JSONArray) {
                object.put(key, object.get(key).toString());
            }
        }
    }

    /* Accounts =================================================================================== */
    private JSONObject userByName(String username) {
        for (JSONObject user : users.values()) {
            if (user.optString("username").equalsIgnoreCase(username.trim()) || user.optString("email").equalsIgnoreCase(username.trim())) {
                return user;
            }
        }
        return null;
    }

    private JSONObject login(JSONObject req) throws JSONException {
        JSONObject user = userByName(s(req, "username"));
        if (user == null || !user.getString("password").equals(s(req, "password"))) {
            return fail("Username atau password salah");
        }
        if (!user.optBoolean("verified")) {
            return fail("Akun belum diverifikasi");
        }
        if (!s(req, "device").equals("")) {
            deviceUsers.put(s(req, "device"), user.getString("id"));
        }
        JSONObject login = new JSONObject();
        for (String key : new String[]{"id", "username", "name", "email", "mobile", "image_url"}) {
            login.put(key, user.optString(key));
        }
        return ok(new JSONObject()
                .put("token", Long.toHexString(random.nextLong()))
                .put("alias", user.getString("username"))
                .put("login", login)
                .put("setting", new JSONObject()));
    }

    private JSONObject register(JSONObject req) throws JSONException {
        String username = s(req, "username").trim();
        if (username.equals("") || s(req, "name").equals("") || s(req, "password").equals("")) {
            return fail("Data pendaftaran belum lengkap");
        }
        if (userByName(username) != null) {
            return fail("Email sudah terdaftar");
        }
        JSONObject user = new JSONObject();
        String id = Integer.toString(users.size() + 1);
        user.put("id", id).put("username", username).put("email", username).put("password", s(req, "password"))
                .put("name", s(req, "name")).put("mobile", s(req, "mobile")).put("birthdate", s(req, "birthdate"))
                .put("verified", false).put("member", "Reguler").put("point", 0).put("cash", 0).put("debt", 0)
                .put("image_url", "user/" + id + ".png").put("send_option", s(req, "send_option"))
                .put("date_end", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
        users.put(id, user);
        sendCode("register", user);
        return ok(new JSONObject().put("username", username));
    }

    private JSONObject forgotPassword(JSONObject req) throws JSONException {
        JSONObject user = userByName(s(req, "email"));
        if (user == null) {
            return fail("Email tidak terdaftar");
        }
        user.put("send_option", s(req, "send_option"));
        sendCode("forgotpassword", user);
        return ok(new JSONObject().put("username", user.getString("username")));
    }

    /**
     * A new six-digit code for the user, valid for stub.verification.seconds (600 unless set),
     * written to the outbox where the real server would e-mail or message it.
     */
    private void sendCode(String purpose, JSONObject user) throws JSONException {
        String code = String.format("%06d", random.nextInt(1000000));
        long expires = System.currentTimeMillis() + 1000L * Long.getLong("stub.verification.seconds", 600L);
        codes.put(purpose + ":" + user.getString("username"), new JSONObject().put("code", code).put("expires", expires));
        String option = user.optString("send_option");
        String address = !option.startsWith("send_whatsapp") ? user.getString("username")
                : user.optString("mobile") + (option.equals("send_whatsapp_email_related") ? " " + user.getString("username") : "");
        String line = now() + "\t" + address + "\t" + purpose + "\t" + code + "\n";
        try (Writer writer = new FileWriter(outbox, true)) {
            writer.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.print("outbox: " + line);
    }

    /** The verification reply for a wrong or expired code, or null when the code is right. */
    private JSONObject checkCode(String purpose, String username, String code) throws JSONException {
        JSONObject stored = codes.get(purpose + ":" + username.trim());
        if (stored == null || !stored.getString("code").equals(code.trim())) {
            return new JSONObject().put("success", false).put("code", "verification_invalid").put("error", "Kode verifikasi salah");
        }
        if (stored.getLong("expires") < System.currentTimeMillis()) {
            return new JSONObject().put("success", false).put("code", "verification_timeout").put("error", "Kode verifikasi sudah kedaluwarsa");
        }
        return null;
    }

    private JSONObject verify(String purpose, JSONObject req) throws JSONException {
        JSONObject user = userByName(s(req, "username"));
        if (user == null) {
            return okData(new JSONObject().put("success", false).put("code", "user_notfound").put("error", "Pengguna tidak ditemukan"));
        }
        JSONObject error = checkCode(purpose, user.getString("username"), s(req, "verification"));
        if (error != null) {
            return okData(error);
        }
        if (purpose.equals("register")) {
            user.put("verified", true);
            codes.remove(purpose + ":" + user.getString("username"));
        }
        return okData(new JSONObject().put("success", true));
    }

    private JSONObject resend(String purpose, JSONObject req) throws JSONException {
        JSONObject user = userByName(s(req, "username"));
        if (user == null) {
            return fail("Pengguna tidak ditemukan");
        }
        if (purpose.equals("register") && user.optBoolean("verified")) {
            return fail("Akun sudah diverifikasi");
        }
        sendCode(purpose, user);
        return ok(new JSONObject().put("username", user.getString("username")));
    }

    private JSONObject checkNewPassword(JSONObject req) throws JSONException {
        if (s(req, "password_new").length() < 6) {
            return fail("Password baru minimal 6 karakter");
        }
        if (!s(req, "password_new").equals(s(req, "password_new_confirm"))) {
            return fail("Konfirmasi password tidak sama");
        }
        return null;
    }

    private JSONObject resetPassword(JSONObject req) throws JSONException {
        JSONObject user = userByName(s(req, "username"));
        if (user == null) {
            return fail("Pengguna tidak ditemukan");
        }
        JSONObject error = checkCode("forgotpassword", user.getString("username"), s(req, "verification"));
        if (error != null) {
            return fail(error.getString("error"));
        }
        JSONObject passwordError = checkNewPassword(req);
        if (passwordError != null) {
            return passwordError;
        }
        user.put("password", s(req, "password_new"));
        codes.remove("forgotpassword:" + user.getString("username"));
        return ok(new JSONObject().put("username", user.getString("username")));
    }

    private JSONObject changePassword(JSONObject req) throws JSONException {
        JSONObject user = userByName(s(req, "username"));
        if (user == null || !user.getString("password").equals(s(req, "password_old"))) {
            return fail("Password lama salah");
        }
        JSONObject passwordError = checkNewPassword(req);
        if (passwordError != null) {
            return passwordError;
        }
        user.put("password", s(req, "password_new"));
        return ok(new JSONObject().put("username", user.getString("username")));
    }

    /* Profile ==================================================================================== */
    private JSONObject profile(JSONObject req) throws JSONException {
        JSONObject user = users.get(s(req, "id"));
        if (user == null) {
            return failToken();
        }
        JSONObject data = new JSONObject();
        for (String key : new String[]{"id", "name", "member", "point", "cash", "debt", "date_end", "email", "mobile", "phone", "fax", "address", "zip",
                "id_country", "id_province", "id_city", "id_district", "id_subdistrict", "image_url"}) {
            data.put(key, user.has(key) ? user.get(key) : "");
        }
        String[] levels = {"country", "countries", "province", "provinces", "city", "cities", "district", "districts", "subdistrict", "subdistricts"};
        for (int i = 0; i < levels.length; i += 2) {
            data.put(levels[i] + "_name", regionName(levels[i + 1], user.optString("id_" + levels[i])));
        }
        data.put("voucher", ownRows("vouchers", user.getString("id")).size());
        data.put("coupon", ownRows("coupons", user.getString("id")).size());
        data.put("member_card_design_html", seed.getString("member_card_html"));
        return okData(data);
    }

    private JSONObject updateProfile(JSONObject req) throws JSONException {
        JSONObject user = users.get(s(req, "id"));
        if (user == null) {
            return failToken();
        }
        if (s(req, "name").trim().equals("") || s(req, "phone").trim().equals("") || s(req, "address").trim().equals("")) {
            return fail("Nama, telepon dan alamat wajib diisi");
        }
        String[][] levels = {{"id_country", "countries", ""}, {"id_province", "provinces", "country"}, {"id_city", "cities", "province"},
                {"id_district", "districts", "city"}, {"id_subdistrict", "subdistricts", "district"}};
        for (int i = 0; i < levels.length; i++) {
            JSONObject region = find(seed.getJSONArray(levels[i][1]), "id", s(req, levels[i][0]));
            if (region == null || (i > 0 && !region.getString(levels[i][2]).equals(s(req, levels[i - 1][0])))) {
                return fail("Wilayah tidak valid: " + levels[i][0]);
            }
        }
        for (String key : new String[]{"name", "mobile", "phone", "fax", "address", "zip", "id_country", "id_province", "id_city", "id_district", "id_subdistrict"}) {
            if (req.has(key)) {
                user.put(key, s(req, key));
            }
        }
        return ok(new JSONObject().put("id", user.getString("id")));
    }

    private JSONArray regions(String list, String parentKey, String parentId) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = seed.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            JSONObject region = all.getJSONObject(i);
            if (parentKey == null || region.getString(parentKey).equals(parentId)) {
                result.put(new JSONObject().put("id", region.getString("id")).put("name", region.getString("name")));
            }
        }
        return result;
    }

    String regionName(String list, String id) throws JSONException {
        JSONObject region = find(seed.getJSONArray(list), "id", id);
        return region == null ? "" : region.getString("name");
    }

    /* Catalogue ================================================================================== */
    private JSONObject discount(JSONObject item) throws JSONException {
        JSONObject discount = item.optJSONObject("discount");
        String time = now();
        if (discount != null && discount.getString("start").compareTo(time) <= 0 && discount.getString("end").compareTo(time) >= 0) {
            return discount;
        }
        return null;
    }

    /** A product or variant as the app's product rows read it, priced for the user (or a guest). */
    private JSONObject row(JSONObject item, JSONObject user) throws JSONException {
        String id = item.getString("id");
        String parent = item.optString("item_group", id);
        JSONObject row = new JSONObject();
        for (String key : new String[]{"id", "code", "name", "note", "note_complete", "unit_sale", "weight", "new", "tax", "price_sale", "category_value_1", "category_value_2"}) {
            row.put(key, item.has(key) ? item.get(key) : "");
        }
        int total = 0;
        for (int i = 0; i < seed.getJSONArray("locations").length(); i++) {
            Integer quantity = stock.get(parent + "@" + seed.getJSONArray("locations").getJSONObject(i).getString("id"));
            total += quantity == null ? 0 : quantity;
        }
        row.put("mitCode", id).put("item_group", parent).put("image_url", "product/" + id + ".png").put("stock", total)
                .put("base_conversion_sale", 1).put("currency_sale", "Rp")
                .put("category", item.getString("category")).put("brand", item.getString("brand"))
                .put("id_user", user == null ? "" : user.getString("id")).put("user_name", user == null ? "" : user.getString("name"))
                .put("price_custom", user == null ? 0 : item.getDouble("price_custom"))
                .put("id_wishlist", user != null && wishlist(user).contains(parent) ? user.getString("id") + "_" + parent : "");
        JSONObject discount = discount(item);
        String[] keys = {"code_discount", "code", "id_discount", "id", "type_discount", "type", "note_discount", "note", "amount_discount", "amount",
                "quantity_discount", "quantity", "discount_quantity", "quantity", "discount_date_start", "start", "discount_date_end", "end"};
        for (int i = 0; i < keys.length; i += 2) {
            row.put(keys[i], discount != null ? discount.get(keys[i + 1]) : keys[i].contains("quantity") || keys[i].startsWith("amount") ? 0 : "");
        }
        return row;
    }

    private Set<String> wishlist(JSONObject user) throws JSONException {
        Set<String> set = wishlists.get(user.getString("id"));
        if (set == null) {
            set = new LinkedHashSet<>();
            wishlists.put(user.getString("id"), set);
        }
        return set;
    }

    private boolean inCategory(String category, Set<String> wanted) throws JSONException {
        while (!category.equals("")) {
            if (wanted.contains(category)) {
                return true;
            }
            JSONObject row = find(seed.getJSONArray("categories"), "id", category);
            category = row == null ? "" : row.getString("parent");
        }
        return false;
    }

    private static Set<String> ids(JSONArray array) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object value = array.get(i);
            ids.add(value instanceof JSONObject ? ((JSONObject) value).getString("id") : value.toString());
        }
        return ids;
    }

    private static double bound(String value, double fallback) {
        try {
            double number = Double.parseDouble(value);
            return number > 0 ? number : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Product rows: by ids (or codes), else filtered by the wishlist, search text, categories (with
     * their sub-categories), brands and price range, sorted, then paged by page and limit.
     */
    private JSONObject products(JSONObject req) throws JSONException {
        JSONObject user = users.get(s(req, "id_user"));
        List<JSONObject> rows = new ArrayList<>();
        if (req.has("ids")) {
            for (String id : ids(req.getJSONArray("ids"))) {
                for (JSONObject item : items.values()) {
                    if (!item.has("item_group") && (item.getString("id").equals(id) || item.getString("code").equalsIgnoreCase(id) || hasVariant(item, id))) {
                        rows.add(row(item, user));
                    }
                }
            }
            return okData(list(rows));
        }
        JSONObject search = req.has("search") ? req.getJSONObject("search") : new JSONObject();
        String text = s(search, "search").trim().toLowerCase();
        Set<String> categories = ids(search.optJSONArray("category"));
        Set<String> brands = ids(search.optJSONArray("brand"));
        double min = bound(s(search, "price_min"), 0);
        double max = bound(s(search, "price_max"), Double.MAX_VALUE);
        boolean wished = s(req, "filter").equals("wishlist");
        if (wished && user == null) {
            return failToken();
        }
        for (JSONObject item : items.values()) {
            if (item.has("item_group")) {
                continue;
            }
            JSONObject row = row(item, user);
            double price = user != null && row.getDouble("price_custom") > 0 ? row.getDouble("price_custom") : row.getDouble("price_sale");
            if ((wished && row.getString("id_wishlist").equals(""))
                    || (!text.equals("") && !(row.getString("name") + " " + row.getString("code") + " " + row.getString("note")).toLowerCase().contains(text))
                    || (!categories.isEmpty() && !inCategory(item.getString("category"), categories))
                    || (!brands.isEmpty() && !brands.contains(item.getString("brand")))
                    || price < min || price > max) {
                continue;
            }
            rows.add(row);
        }
        sort(rows, s(search, "sort"));
        return okData(page(rows, req));
    }

    private static boolean hasVariant(JSONObject product, String id) throws JSONException {
        JSONArray variants = product.optJSONArray("variants");
        return variants != null && find(variants, "id", id) != null;
    }

    private JSONObject product(JSONObject req) throws JSONException {
        JSONObject user = users.get(s(req, "id_user"));
        JSONObject item = items.get(s(req, "id"));
        // A scanned barcode arrives as the product's code.
        for (JSONObject candidate : items.values()) {
            if (item == null && candidate.getString("code").equalsIgnoreCase(s(req, "id"))) {
                item = candidate;
            }
        }
        if (item == null) {
            return fail("Produk tidak ditemukan");
        }
        JSONObject product = items.get(item.optString("item_group", item.getString("id")));
        String id = product.getString("id");
        JSONObject data = row(product, user);
        JSONArray detail = new JSONArray();
        JSONArray variants = product.optJSONArray("variants");
        for (int i = 0; variants != null && i < variants.length(); i++) {
            detail.put(row(items.get(variants.getJSONObject(i).getString("id")), user));
        }
        JSONObject type = new JSONObject();
        JSONObject subType = new JSONObject();
        JSONObject types = product.optJSONObject("detail_type");
        for (Iterator<String> keys = types == null ? Collections.<String>emptyIterator() : types.keys(); keys.hasNext(); ) {
            String key = keys.next();
            type.put(key, new JSONObject().put(key, new JSONObject().put("name", types.getString(key))));
            JSONObject options = new JSONObject();
            JSONObject values = product.getJSONObject("values").getJSONObject(key);
            for (Iterator<String> valueKeys = values.keys(); valueKeys.hasNext(); ) {
                String value = valueKeys.next();
                options.put(value, new JSONObject().put("name", values.getString(value)));
            }
            subType.put(key, options);
        }
        JSONArray pictures = new JSONArray();
        for (int i = 1; i <= product.optInt("pictures", 0); i++) {
            pictures.put(new JSONObject().put("id", id + "_" + i).put("sequence", i).put("id_item", id)
                    .put("name", product.getString("name")).put("image_url", "product/" + id + "_" + i + ".png"));
        }
        JSONArray stocks = new JSONArray();
        JSONArray locations = seed.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            Integer quantity = stock.get(id + "@" + locations.getJSONObject(i).getString("id"));
            if (quantity != null) {
                stocks.put(new JSONObject().put("site_id", locations.getJSONObject(i).getString("id"))
                        .put("site_name", locations.getJSONObject(i).getString("name")).put("stock", quantity));
            }
        }
        data.put("detail", detail).put("detail_type", type).put("detail_sub_type", subType)
                .put("specification", product.optJSONArray("specification") == null ? new JSONArray() : product.getJSONArray("specification"))
                .put("promotion", product.optJSONArray("promotion") == null ? new JSONArray() : product.getJSONArray("promotion"))
                .put("picture", pictures).put("stock", stocks);
        return okData(data);
    }

    private JSONObject itemSearchProperties(JSONObject req) throws JSONException {
        double saleMin = Double.MAX_VALUE, saleMax = 0, customMin = Double.MAX_VALUE, customMax = 0;
        for (JSONObject item : items.values()) {
            saleMin = Math.min(saleMin, item.getDouble("price_sale"));
            saleMax = Math.max(saleMax, item.getDouble("price_sale"));
            customMin = Math.min(customMin, item.getDouble("price_custom"));
            customMax = Math.max(customMax, item.getDouble("price_custom"));
        }
        JSONArray categories = new JSONArray();
        for (JSONObject category : rows("categories")) {
            categories.put(new JSONObject().put("id", category.getString("id")).put("name", category.getString("name")).put("parent", category.getString("parent")));
        }
        return okData(new JSONObject().put("sorts", seed.getJSONArray("item_sorts")).put("categories", categories)
                .put("brands", seed.getJSONArray("brands"))
                .put("prices", new JSONObject().put("price_sale_min", saleMin).put("price_sale_max", saleMax)
                        .put("price_custom_min", customMin).put("price_custom_max", customMax)));
    }

    private JSONObject wishlist(JSONObject req, boolean save) throws JSONException {
        JSONObject user = users.get(s(req, "id_user"));
        if (user == null) {
            return failToken();
        }
        JSONObject item = items.get(s(req, "id_item"));
        if (item == null) {
            return fail("Produk tidak ditemukan");
        }
        String product = item.optString("item_group", item.getString("id"));
        if (save) {
            wishlist(user).add(product);
        } else {
            wishlist(user).remove(product);
        }
        return ok(new JSONObject().put("id_item", product).put("total_data", wishlist(user).size()));
    }

    /**
     * Rows of a front design block: promotions, the block's products (filtered by its link), brands,
     * categories, or the store locations of a location container.
     */
    private JSONObject designData(JSONObject req) throws JSONException {
        JSONObject entry = null;
        JSONObject designs = seed.getJSONObject("designs");
        for (String set : new String[]{"common", "dynamic"}) {
            if (entry == null) {
                entry = find(designs.getJSONArray(set), "id", s(req, "id"));
            }
        }
        if (entry == null) {
            return fail("Desain tidak ditemukan");
        }
        JSONObject extra = req.optJSONObject("extra") == null ? new JSONObject() : req.getJSONObject("extra");
        int limit = extra.optInt("query_limit", 0);
        JSONArray rows = new JSONArray();
        String type = entry.getString("type").toLowerCase();
        if (entry.getString("location").equalsIgnoreCase("location")) {
            for (JSONObject location : rows("locations")) {
                location.put("image_url", seed.getJSONObject("settings").getString("url_resource") + location.getString("image_url"));
                rows.put(location);
            }
        } else if (type.equals("promotion")) {
            rows = seed.getJSONArray("banners");
        } else if (type.equals("groupitem")) {
            String[] link = entry.optString("link").split("-", 2);
            JSONObject search = new JSONObject();
            if (link.length == 2) {
                search.put(link[0].equals("item_list_brand") ? "brand" : "category", new JSONArray().put(new JSONObject().put("id", link[1])));
            }
            JSONArray products = products(new JSONObject().put("id_user", s(extra, "id_user")).put("search", search).put("page", 0).put("limit", limit))
                    .getJSONObject("data").getJSONArray("data");
            for (int i = 0; i < products.length(); i++) {
                rows.put(products.getJSONObject(i).put("link", "item"));
            }
        } else if (type.equals("brand") || type.startsWith("category")) {
            for (JSONObject row : rows(type.equals("brand") ? "brands" : "categories")) {
                rows.put(row.put("link", type.equals("brand") ? "item_list_brand" : "item_list_category").put("link_code", row.getString("id")));
            }
        }
        if (!type.equals("categorymulti")) {
            rows = limit(list(rows), limit);
        }
        return okData(rows);
    }

    private JSONObject promotion(JSONObject req) throws JSONException {
        if (users.get(s(req, "id_user")) == null) {
            return failToken();
        }
        JSONObject promotion = activePromotion(s(req, "id"));
        if (promotion == null) {
            return ok(new JSONObject());
        }
        return okData(new JSONObject().put("code", promotion.getString("code")).put("name", promotion.getString("name")).put("total", promotion.getDouble("total")));
    }

    private JSONObject activePromotion(String code) throws JSONException {
        JSONArray promotions = seed.getJSONArray("promotions");
        String time = now();
        for (int i = 0; i < promotions.length(); i++) {
            JSONObject promotion = promotions.getJSONObject(i);
            if (!code.trim().equals("") && promotion.getString("code").equalsIgnoreCase(code.trim())
                    && promotion.getString("start").compareTo(time) <= 0 && promotion.getString("end").compareTo(time) >= 0) {
                return promotion;
            }
        }
        return null;
    }

    /* Orders ===================================================================================== */
    /**
     * Prices every line from the catalogue (the user's price, the item discount from its minimum
     * quantity), the promotion from its code and the tax from the settings; takes the stock from
     * the chosen site; stores the order and tells the user's devices.
     */
    private JSONObject saveSalesOrder(JSONObject req) throws JSONException {
        JSONObject user = users.get(s(req, "id_user"));
        if (user == null) {
            return failToken();
        }
        JSONArray lines = req.optJSONArray("items");
        if (lines == null || lines.length() == 0) {
            return fail("Keranjang kosong");
        }
        String site = s(req, "location");
        JSONObject settings = seed.getJSONObject("settings");
        JSONArray detail = new JSONArray();
        Map<String, Integer> taken = new HashMap<>();
        double total = 0, itemDiscount = 0, taxable = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject item = items.get(s(line, "id"));
            int quantity = (int) bound(s(line, "quantity"), 0);
            if (item == null || quantity <= 0) {
                return fail("Produk tidak valid: " + s(line, "id"));
            }
            JSONObject row = row(item, user);
            String product = row.getString("item_group");
            if (!site.equals("")) {
                Integer available = stock.get(product + "@" + site);
                int wanted = quantity + (taken.containsKey(product) ? taken.get(product) : 0);
                if (available == null || available < wanted) {
                    return fail("Stok " + row.getString("name") + " tidak cukup");
                }
                taken.put(product, wanted);
            }
            double price = row.getDouble("price_custom") > 0 ? row.getDouble("price_custom") : row.getDouble("price_sale");
            double amount = row.getDouble("amount_discount");
            boolean discounted = !row.getString("code_discount").equals("") && quantity >= row.getInt("quantity_discount");
            double unitDiscount = !discounted ? 0 : amount > 0 && amount < 1 ? price * amount : amount;
            total += price * quantity;
            itemDiscount += unitDiscount * quantity;
            if (bound(row.getString("tax"), 0) != 0) {
                taxable += (price - unitDiscount) * quantity;
            }
            detail.put(new JSONObject().put("id", row.getString("id")).put("name", row.getString("name")).put("image_url", row.getString("image_url"))
                    .put("conversion", 1).put("unit", row.getString("unit_sale")).put("currency", "Rp").put("price", price).put("quantity", quantity)
                    .put("code_discount", discounted ? row.getString("code_discount") : "").put("id_discount", discounted ? row.getString("id_discount") : "")
                    .put("amount_discount", discounted ? amount : 0));
        }
        for (Map.Entry<String, Integer> entry : taken.entrySet()) {
            stock.put(entry.getKey() + "@" + site, stock.get(entry.getKey() + "@" + site) - entry.getValue());
        }
        JSONObject promotion = activePromotion(s(req, "code_discount"));
        double promotionTotal = promotion == null ? 0 : promotion.getDouble("total");
        double taxRate = bound(settings.optString("tax"), 0);
        double tax = settings.optString("tax_type").equals("1") ? (taxable - promotionTotal) * taxRate / 100 : 0;

        String id = Integer.toString(orders.size() + 1);
        String code = String.format("SO%05d", orders.size() + 1);
        StringBuilder note = new StringBuilder();
        JSONObject shipping = req.optJSONObject("shipping");
        if (shipping != null) {
            JSONObject courier = shipping.optJSONObject("courier");
            JSONObject cost = shipping.optJSONObject("courier_cost");
            note.append("Kirim ke ").append(s(shipping, "destination_address")).append(" dengan ")
                    .append(courier == null ? "" : s(courier, "name")).append(" ").append(cost == null ? "" : s(cost, "name"))
                    .append(", ongkir Rp ").append(cost == null ? "0" : s(cost, "description"));
        }
        if (promotion != null) {
            note.append(note.length() > 0 ? "; " : "").append("Promo ").append(promotion.getString("name"));
        }
        JSONObject order = new JSONObject().put("id", id).put("code", code).put("name", "Pesanan " + code).put("date", now())
                .put("id_user", user.getString("id")).put("total", total + tax).put("tax", tax).put("amount_discount", itemDiscount + promotionTotal)
                .put("user_address", user.optString("address")).put("user_city", regionName("cities", user.optString("id_city")))
                .put("user_phone", user.optString("phone")).put("note", note.toString()).put("image_url", "").put("stage", 1)
                .put("location", site).put("detail", detail);
        orders.add(order);
        notifyUser(user.getString("id"), "Pesanan " + code + " diterima",
                "Pesanan " + code + " sebesar Rp " + Math.round(total + tax - itemDiscount - promotionTotal) + " menunggu pembayaran");
        return ok(new JSONObject().put("id", id).put("code", code).put("grandtotal", total + tax - itemDiscount - promotionTotal));
    }

    private JSONObject orderRow(JSONObject order) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"id", "code", "name", "date", "total", "amount_discount"}) {
            row.put(key, order.get(key));
        }
        return row;
    }

    /** The user's orders, newest first; the order list also filters and sorts by its search. */
    private JSONObject salesOrders(JSONObject req, boolean searched) throws JSONException {
        JSONObject user = users.get(s(req, "id_user"));
        if (user == null) {
            return failToken();
        }
        JSONObject search = req.optJSONObject("search") == null ? new JSONObject() : req.getJSONObject("search");
        JSONObject date = search.optJSONObject("date") == null ? new JSONObject() : search.getJSONObject("date");
        String text = s(search, "search").trim().toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject order = orders.get(i);
            String day = order.getString("date").substring(0, 10);
            if (order.getString("id_user").equals(user.getString("id"))
                    && (!searched || ((order.getString("code") + " " + order.getString("name")).toLowerCase().contains(text)
                    && (s(date, "start").equals("") || day.compareTo(s(date, "start")) >= 0)
                    && (s(date, "end").equals("") || day.compareTo(s(date, "end")) <= 0)))) {
                rows.add(orderRow(order));
            }
        }
        if (searched) {
            sort(rows, s(search, "sort"));
        }
        return okData(page(rows, req));
    }

    private JSONObject findOrder(String id, String userId) throws JSONException {
        for (JSONObject order : orders) {
            if (order.getString("id").equals(id) && order.getString("id_user").equals(userId)) {
                return order;
            }
        }
        return null;
    }

    private JSONObject salesOrder(JSONObject req) throws JSONException {
        if (users.get(s(req, "id_user")) == null) {
            return failToken();
        }
        JSONObject order = findOrder(s(req, "id"), s(req, "id_user"));
        if (order == null) {
            return fail("Pesanan tidak ditemukan");
        }
        JSONObject header = new JSONObject();
        for (String key : new String[]{"id", "code", "name", "user_address", "user_city", "user_phone", "note", "image_url", "total", "amount_discount"}) {
            header.put(key, order.get(key));
        }
        header.put("date", order.getString("date").substring(0, 10));
        JSONArray statuses = new JSONArray();
        JSONArray names = seed.getJSONArray("order_statuses");
        for (int i = 0; i < names.length(); i++) {
            int stage = order.getInt("stage");
            statuses.put(new JSONObject().put("status", names.getString(i)).put("type", i < stage ? "done" : i == stage ? "current" : "disabled"));
        }
        header.put("order_statuses", statuses);
        return ok(new JSONObject().put("header", header).put("detail", order.getJSONArray("detail")));
    }

    /** The receipt of an order (multipart field photo, for order id); served under receipt/. */
    public synchronized JSONObject saveBill(String id, byte[] photo) throws JSONException {
        JSONObject order = null;
        for (JSONObject candidate : orders) {
            if (candidate.getString("id").equals(id)) {
                order = candidate;
            }
        }
        if (order == null) {
            return fail("Pesanan tidak ditemukan");
        }
        if (photo == null || photo.length == 0) {
            return fail("Foto bukti pembayaran kosong");
        }
        String path = "receipt/" + id + "_" + (receipts.size() + 1) + ".png";
        receipts.put(path, photo);
        order.put("image_url", path).put("stage", Math.max(order.getInt("stage"), 2));
        notifyUser(order.getString("id_user"), "Bukti pembayaran diterima", "Bukti pembayaran pesanan " + order.getString("code") + " diterima");
        return ok(new JSONObject().put("image_url", path).put("message", "Bukti pembayaran berhasil dikirim"));
    }

    public synchronized byte[] receipt(String path) {
        return receipts.get(path);
    }

    /* Notifications ============================================================================== */
    /** Stores a notification (recipient "" = everyone) and returns the socket message for it. */
    public synchronized JSONObject addNotification(String recipient, String title, String content) throws JSONException {
        JSONObject notification = new JSONObject().put("id", Integer.toString(notifications.size() + 1)).put("recipient", recipient)
                .put("title", title).put("content", content).put("time_processed", now())
                .put("image_url", "notification/" + (notifications.size() + 1) + ".png").put("url", "").put("string_json", "").put("id_link", "");
        notifications.add(notification);
        return new JSONObject().put("id", notification.getString("id")).put("recipient", recipient).put("type", recipient.equals("") ? "broadcast" : "private")
                .put("subject", title).put("notification", content).put("time", notification.getString("time_processed"))
                .put("image_url", notification.getString("image_url")).put("image", notification.getString("image_url"))
                .put("url", "").put("string_json", "").put("id_link", "");
    }

    public synchronized String lastNotificationTime() throws JSONException {
        return notifications.get(notifications.size() - 1).getString("time_processed");
    }

    private void notifyUser(String userId, String title, String content) throws JSONException {
        JSONObject message = addNotification(userId, title, content);
        List<String> devices = new ArrayList<>();
        for (Map.Entry<String, String> entry : deviceUsers.entrySet()) {
            if (entry.getValue().equals(userId)) {
                devices.add(entry.getKey());
            }
        }
        if (server != null) {
            server.sendPrivate(devices, message.toString());
        }
    }

    private List<JSONObject> visibleNotifications(String userId, String after) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            JSONObject notification = notifications.get(i);
            String recipient = notification.getString("recipient");
            if ((recipient.equals("") || recipient.equals(userId)) && notification.getString("time_processed").compareTo(after) > 0) {
                rows.add(notification);
            }
        }
        return rows;
    }

    private JSONObject getNotifications(JSONObject req) throws JSONException {
        return okData(page(visibleNotifications(s(req, "id_user"), ""), req));
    }

    private JSONObject checkNotifications(JSONObject req) throws JSONException {
        return okData(list(visibleNotifications(s(req, "id_user"), s(req, "last_notification_time"))));
    }

    /* Other lists ================================================================================ */
    private List<JSONObject> ownRows(String list, String userId) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : rows(list)) {
            if (row.getString("id_user").equals(userId)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private JSONObject userRows(String list, JSONObject req) throws JSONException {
        if (users.get(s(req, "id_user")) == null) {
            return failToken();
        }
        return okData(page(ownRows(list, s(req, "id_user")), req));
    }

    private JSONObject staticData(JSONObject req) throws JSONException {
        JSONObject page = seed.getJSONObject("static").optJSONObject(s(req, "id"));
        if (page == null) {
            return fail("Halaman tidak ditemukan");
        }
        return okData(new JSONArray().put(page));
    }

    private JSONObject subscribe(JSONObject req) throws JSONException {
        String email = (s(req, "email").equals("") ? s(req, "username") : s(req, "email")).trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("Email tidak valid");
        }
        subscribers.add(email);
        return ok(new JSONObject().put("email", email).put("total_data", 1));
    }

    private JSONObject unsubscribe(JSONObject req) throws JSONException {
        return ok(new JSONObject().put("total_data", subscribers.remove(s(req, "email").trim().toLowerCase()) ? 1 : 0));
    }

    /* Shipping-cost API ========================================================================== */
    /**
     * The reply of /starter/province, /starter/city or /starter/cost, in the rajaongkir wrapper.
     * Costs: a service's rate per started kilogram, times 1 within the city, 2 within the province
     * and 3 between provinces.
     */
    public synchronized JSONObject shipping(String path, Map<String, String> query, JSONObject body) throws JSONException {
        JSONObject wrapper = new JSONObject().put("query", body.length() > 0 ? body : new JSONObject(query));
        JSONArray results = new JSONArray();
        String key = body.has("key") ? s(body, "key") : query.containsKey("key") ? query.get("key") : "";
        if (!key.equals(seed.getJSONObject("settings").getString("shipping_key"))) {
            return new JSONObject().put("rajaongkir", wrapper.put("status", new JSONObject().put("code", 400).put("description", "Invalid key")));
        }
        if (path.endsWith("/province")) {
            for (JSONObject province : rows("provinces")) {
                results.put(new JSONObject().put("province_id", province.getString("id")).put("province", province.getString("name")));
            }
        } else if (path.endsWith("/city")) {
            for (JSONObject city : rows("cities")) {
                if (query.get("province") == null || city.getString("province").equals(query.get("province"))) {
                    results.put(new JSONObject().put("city_id", city.getString("id")).put("province_id", city.getString("province"))
                            .put("city_name", city.getString("name")).put("postal_code", city.getString("zip")));
                }
            }
        } else {
            JSONObject origin = find(seed.getJSONArray("cities"), "id", s(body, "origin"));
            JSONObject destination = find(seed.getJSONArray("cities"), "id", s(body, "destination"));
            JSONObject courier = find(seed.getJSONArray("couriers"), "id", s(body, "courier").toLowerCase());
            int weight = (int) bound(s(body, "weight"), 0);
            String error = origin == null ? "Invalid origin" : destination == null ? "Invalid destination" : courier == null ? "Invalid courier" : weight <= 0 ? "Weight must be greater than 0" : null;
            if (error != null) {
                return new JSONObject().put("rajaongkir", wrapper.put("status", new JSONObject().put("code", 400).put("description", error)));
            }
            int zone = origin.getString("id").equals(destination.getString("id")) ? 1 : origin.getString("province").equals(destination.getString("province")) ? 2 : 3;
            int kilograms = (weight + 999) / 1000;
            JSONArray costs = new JSONArray();
            JSONArray services = courier.getJSONArray("services");
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                costs.put(new JSONObject().put("service", service.getString("service")).put("description", service.getString("description"))
                        .put("cost", new JSONArray().put(new JSONObject().put("value", service.getInt("rate") * kilograms * zone)
                                .put("etd", service.getString("etd")).put("note", ""))));
            }
            results.put(new JSONObject().put("code", courier.getString("id")).put("name", courier.getString("name")).put("costs", costs));
        }
        return new JSONObject().put("rajaongkir", wrapper.put("status", new JSONObject().put("code", 200).put("description", "OK")).put("results", results));
    }

    /* Helpers ==================================================================================== */
    static String s(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** Copies of the rows of a seed list, free to change. */
    private List<JSONObject> rows(String list) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = seed.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            rows.add(new JSONObject(array.getJSONObject(i).toString()));
        }
        return rows;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static JSONArray list(List<JSONObject> rows) {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) {
            array.put(row);
        }
        return array;
    }

    private static JSONArray limit(List<JSONObject> rows, int limit) {
        return list(limit > 0 && rows.size() > limit ? rows.subList(0, limit) : rows);
    }

    /** One page: page is 0-based; limit 0 or missing gives everything. */
    private static JSONArray page(List<JSONObject> rows, JSONObject req) {
        int limit = req.optInt("limit", 0);
        if (limit <= 0) {
            return list(rows);
        }
        int from = Math.min(rows.size(), req.optInt("page", 0) * limit);
        return list(rows.subList(from, Math.min(rows.size(), from + limit)));
    }

    /** Sort ids are field_asc or field_desc; numbers compare as numbers. */
    private static void sort(List<JSONObject> rows, String sort) {
        int split = sort.lastIndexOf('_');
        if (split <= 0) {
            return;
        }
        final String field = sort.substring(0, split);
        final int direction = sort.substring(split + 1).equals("desc") ? -1 : 1;
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                double x = a.optDouble(field, Double.NaN), y = b.optDouble(field, Double.NaN);
                int result = Double.isNaN(x) || Double.isNaN(y) ? a.optString(field).compareToIgnoreCase(b.optString(field)) : Double.compare(x, y);
                return direction * result;
            }
        });
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
