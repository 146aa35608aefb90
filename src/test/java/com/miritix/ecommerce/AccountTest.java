/*
 * Drives the account screens end to end under Robolectric, with every test starting from
 * freshInstall and the default stub design. AppHost opens screens, hands back the next started
 * intent, waits for toasts and reads the stored preferences. Verification codes are read back from
 * the stub server's outbox file. A test that needs a logged-in user either logs in the seeded
 * account or registers and verifies a new address, so each test keeps the order register, verify,
 * log in itself. Addresses and phone numbers are built from System.nanoTime, so each registration
 * gets its own.
 */
package com.miritix.ecommerce;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.activities.main.defaults.auth.Login;
import com.miritix.ecommerce.activities.main.defaults.auth.Password;
import com.miritix.ecommerce.activities.main.defaults.auth.Register;
import com.miritix.ecommerce.activities.main.defaults.auth.Verification;
import com.miritix.ecommerce.activities.main.defaults.profile.Profile;
import com.miritix.ecommerce.services.AppSharedPreferences;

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
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs (jobs.md J10-J14, J27) through the real screens and the stub server, and the
 * field checks of the login, register, verification and password screens.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class AccountTest {
    /**
     * An account the stub server already knows; after logging in with it, the stored current_login
     * has the id "1" and the alias equals this username.
     */
    private static final String SEED_USER = "budi@example.com";
    private static final String SEED_PASSWORD = "rahasia123";

    /**
     * Runs before every test; stub.design is a system property read outside this class, and
     * setting it to "default" gives every test the same design.
     */
    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
        System.setProperty("stub.design", "default");
    }

    /**
     * Covers the menu before and after login, a rejected password, and what a successful login
     * stores.
     */
    @Test
    public void logIn() throws Exception {
        Activity front = AppHost.startApp();
        // Lets the first Front finish its image downloads before the login screen covers it.
        waitForImages(front);
        assertTrue(AppHost.menuPaths(front).contains("login"));
        assertFalse(AppHost.menuPaths(front).contains("logout"));
        Activity login = AppHost.openMenu(front, "login");

        // A wrong password for a known user; the toast carries a fixed text that is not a string
        // resource.
        AppHost.logIn(login, SEED_USER, "salah123");
        waitForText(login, R.id.textview_error, string(R.string.login_error_form_label));
        assertEquals("Username atau password salah", ShadowToast.getTextOfLatestToast());

        AppHost.logIn(login, SEED_USER, SEED_PASSWORD);
        // FLAG_ACTIVITY_CLEAR_TASK on the Pre intent means Back cannot return to the login screen
        // or to the old Front.
        Intent pre = AppHost.waitForNextActivity();
        assertEquals(Pre.class.getName(), pre.getComponent().getClassName());
        assertTrue((pre.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(SEED_USER, AppHost.pref("current_username"));
        assertEquals("1", new JSONObject(AppHost.pref("current_login")).getString("id"));
        assertFalse(AppHost.pref("token").equals(""));
        assertEquals(SEED_USER, AppHost.pref("alias"));

        // waitForNextActivity hands back the intent without starting it, so Pre is started here,
        // and followNextActivity starts whatever Pre opens, with a limit of 10000.
        AppHost.start(pre);
        front = AppHost.followNextActivity(10000);
        // The restarted Front reads the images the first one downloaded from the cache folder.
        waitForImages(front);
        assertTrue(AppHost.menuPaths(front).contains("logout"));
        assertFalse(AppHost.menuPaths(front).contains("login"));
    }

    /**
     * Registers through the WhatsApp option of the channel dialog.
     */
    @Test
    public void register() throws Exception {
        String email = newAddress();
        // "08" plus up to nine clock digits without padding; a nanoTime ending in 123456789 gives
        // 08123456789.
        String phone = "08" + (System.nanoTime() % 1000000000L);
        Activity register = AppHost.openMenu(AppHost.startApp(), "register");
        fillRegister(register, email, phone, "rahasia1");
        register.findViewById(R.id.button_register).performClick();
        // registration_whatsapp_option is set, so the channel dialog asks first.
        AlertDialog channel = (AlertDialog) ShadowDialog.getLatestDialog();
        // The option is found by its tag, so this depends on the tags send_whatsapp and send_email
        // on the toggle group's children.
        channel.findViewById(R.id.toggle_group_verification_option).findViewWithTag("send_whatsapp").performClick();
        channel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent verification = AppHost.waitForNextActivity();
        assertEquals(string(R.string.register_success_form_label), ShadowToast.getTextOfLatestToast());
        assertEquals("register", verification.getStringExtra("mode"));
        // With the WhatsApp channel the code is filed under the phone number, not the address.
        assertNotNull(code(phone, "register"));
        Activity screen = AppHost.start(verification);
        // The screen knows the new user, so it does not ask for the username.
        assertEquals(View.GONE, screen.findViewById(R.id.textinputlayout_username).getVisibility());
    }

    /**
     * Covers an expired code and its resend, a wrong code, and a correct one followed by a login.
     */
    @Test
    public void verify() throws Exception {
        String email = newAddress();
        Activity verification;
        // With the property at 0 the first code is already expired when submitted. It is cleared
        // in finally so later registrations get codes that still work.
        System.setProperty("stub.verification.seconds", "0");
        try {
            verification = registerWithoutChannel(email, "rahasia1");
        } finally {
            System.clearProperty("stub.verification.seconds");
        }
        // The code read now is the expired one; the new code read after the resend must differ
        // from it.
        String expired = code(email, "register");
        submitCode(verification, expired);
        waitForText(verification, R.id.textview_error, "Kode verifikasi sudah kedaluwarsa");
        // An expired code also opens a dialog whose positive button asks for a new code; the toast
        // with verification_description_label confirms the resend.
        AlertDialog resend = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.verification_warning_verification_expired_label), ((TextView) resend.findViewById(android.R.id.message)).getText().toString());
        resend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitForNextToast(string(R.string.verification_description_label));
        String code = code(email, "register");
        assertFalse(code.equals(expired));

        // A code with an extra leading character is rejected with an error text other than the
        // expired one.
        submitCode(verification, "x" + code);
        waitForText(verification, R.id.textview_error, "Kode verifikasi salah");
        submitCode(verification, code);
        // A correct code opens Login with the verification success info, and the registered
        // password then logs in.
        Activity login = AppHost.start(AppHost.waitForNextActivity());
        assertEquals(string(R.string.login_info_verification_success_label), AppHost.text(login, R.id.textview_info));
        AppHost.logIn(login, email, "rahasia1");
        assertEquals(Pre.class.getName(), AppHost.waitForNextActivity().getComponent().getClassName());
        assertEquals(email, AppHost.pref("current_username"));
    }

    /**
     * Resets a forgotten password through the email channel and logs in with the new one.
     */
    @Test
    public void forgotPassword() throws Exception {
        String email = newAddress();
        newUser(email, "rahasia1");
        Activity login = AppHost.openMenu(AppHost.startApp(), "login");
        login.findViewById(R.id.button_forgotpassword).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.textinputedittext_email)).setText(email);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-thread work so the channel dialog, opened after the address
        // dialog, is the latest dialog when it is fetched.
        AppHost.idleFor(0);
        AlertDialog channel = (AlertDialog) ShadowDialog.getLatestDialog();
        // The email channel, so the code is filed under the address.
        channel.findViewById(R.id.toggle_group_verification_option).findViewWithTag("send_email").performClick();
        channel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent verification = AppHost.waitForNextActivity();
        assertEquals(string(R.string.login_dialog_success_forgotpassword_label), ShadowToast.getTextOfLatestToast());
        assertEquals("forgotpassword", verification.getStringExtra("mode"));
        // Opened without the address, the screen asks for it and hands the typed one on.
        Activity screen = AppHost.start(verification.putExtra("username", ""));
        AppHost.setText(screen, R.id.textinputedittext_email, email);
        submitCode(screen, code(email, "forgotpassword"));

        // Reset mode carries on the address typed on the Verification screen as the username, and
        // the Password screen hides the old-password field.
        Intent reset = AppHost.waitForNextActivity();
        assertEquals("resetpassword", reset.getStringExtra("mode"));
        assertEquals(email, reset.getStringExtra("username"));
        Activity password = AppHost.start(reset);
        assertEquals(View.GONE, password.findViewById(R.id.textinputlayout_passwordold).getVisibility());
        AppHost.setText(password, R.id.textinputedittext_passwordnew, "baru1234");
        AppHost.setText(password, R.id.textinputedittext_passwordnew_confirm, "baru1234");
        password.findViewById(R.id.button_submit).performClick();

        // After the reset, Login shows the reset info and only the new password is tried.
        login = AppHost.start(AppHost.waitForNextActivity());
        assertEquals(string(R.string.password_success_changepassword_label), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.login_info_resetpassword_success_label), AppHost.text(login, R.id.textview_info));
        AppHost.logIn(login, email, "baru1234");
        assertEquals(Pre.class.getName(), AppHost.waitForNextActivity().getComponent().getClassName());
        assertEquals(email, AppHost.pref("current_username"));
    }

    /**
     * Changes the password from Profile, then checks the old password is refused and the new one
     * accepted.
     */
    @Test
    public void changePassword() throws Exception {
        String email = newAddress();
        // newUser returns the Login screen that verification opened, so the new account logs in
        // there at once.
        AppHost.logIn(newUser(email, "lama1234"), email, "lama1234");
        AppHost.start(AppHost.waitForNextActivity());
        // Pre is started and followed to the Front, whose menu opens Profile.
        Activity profile = AppHost.openMenu(AppHost.followNextActivity(10000), "profile");
        // Gives Profile time to load before its button is pressed.
        AppHost.idleFor(500);
        profile.findViewById(R.id.button_changepassword).performClick();
        Intent change = AppHost.waitForNextActivity();
        assertEquals("changepassword", change.getStringExtra("mode"));
        Activity password = AppHost.start(change);
        AppHost.setText(password, R.id.textinputedittext_passwordold, "lama1234");
        AppHost.setText(password, R.id.textinputedittext_passwordnew, "baru1234");
        AppHost.setText(password, R.id.textinputedittext_passwordnew_confirm, "baru1234");
        password.findViewById(R.id.button_submit).performClick();
        AppHost.waitForNextToast(string(R.string.password_success_changepassword_label));
        // A change started from Profile finishes the Password screen instead of opening Login.
        assertTrue(password.isFinishing());

        // A fresh Login screen, since the one used earlier has already moved on to Pre.
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        AppHost.logIn(login, email, "lama1234");
        AppHost.waitForNextToast("Username atau password salah");
        AppHost.logIn(login, email, "baru1234");
        assertEquals(Pre.class.getName(), AppHost.waitForNextActivity().getComponent().getClassName());
    }

    /**
     * Logs out from the menu and checks the next Front offers login again.
     */
    @Test
    public void logOut() throws Exception {
        AppHost.logIn(AppHost.openMenu(AppHost.startApp(), "login"), SEED_USER, SEED_PASSWORD);
        AppHost.start(AppHost.waitForNextActivity());
        Activity front = AppHost.followNextActivity(10000);
        assertTrue(AppHost.menuPaths(front).contains("logout"));

        // Logout goes back through Pre with CLEAR_TASK, finishes the Front and leaves no
        // preference keys.
        AppHost.tapMenu(front, "logout");
        Intent pre = AppHost.waitForNextActivity();
        assertEquals(Pre.class.getName(), pre.getComponent().getClassName());
        assertTrue((pre.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertLoggedOut(front);
        AppHost.start(pre);
        front = AppHost.followNextActivity(10000);
        assertTrue(AppHost.menuPaths(front).contains("login"));
        assertFalse(AppHost.menuPaths(front).contains("logout"));
    }

    /** The profile's button and a fail_token reply log out as the menu does. */
    @Test
    public void logOutFromProfileAndOnFailToken() throws Exception {
        // The same intent is started twice: once for the logout button and once with a broken
        // session.
        Intent profileIntent = new Intent(RuntimeEnvironment.getApplication(), Profile.class);
        AppHost.logIn(AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Login.class)), SEED_USER, SEED_PASSWORD);
        // The Pre intent is left unstarted; Profile is opened directly with the stored login.
        AppHost.waitForNextActivity();
        Activity profile = AppHost.start(profileIntent);
        AppHost.idleFor(500);
        profile.findViewById(R.id.button_logout).performClick();
        Intent pre = AppHost.waitForNextActivity();
        assertEquals(Pre.class.getName(), pre.getComponent().getClassName());
        assertLoggedOut(profile);

        AppHost.logIn(AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Login.class)), SEED_USER, SEED_PASSWORD);
        AppHost.waitForNextActivity();
        // The server no longer knows the session's user.
        AppSharedPreferences.getInstance().save("current_login", new JSONObject(AppHost.pref("current_login")).put("id", "999").toString());
        // Opening Profile with a user id the server does not know must end like a logout, with the
        // session-ended toast.
        profile = AppHost.start(profileIntent);
        pre = AppHost.waitForNextActivity();
        assertEquals(Pre.class.getName(), pre.getComponent().getClassName());
        assertEquals("Sesi berakhir, silakan masuk kembali", ShadowToast.getTextOfLatestToast());
        assertLoggedOut(profile);
    }

    /**
     * Submits empty and invalid forms on the login, verification and password screens and checks
     * the warnings each shows.
     */
    @Test
    public void loginVerificationAndPasswordFieldChecks() throws Exception {
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        login.findViewById(R.id.button_login).performClick();
        assertError(login, R.id.textinputedittext_email, R.string.login_warning_username_empty_label);
        assertError(login, R.id.textinputedittext_password, R.string.login_warning_password_empty_label);
        assertEquals(string(R.string.login_error_form_label), AppHost.text(login, R.id.textview_error));

        // Started without a username extra, the Verification screen shows the username field.
        Activity verification = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Verification.class).putExtra("mode", "register"));
        assertEquals(View.VISIBLE, verification.findViewById(R.id.textinputlayout_username).getVisibility());
        verification.findViewById(R.id.button_submit).performClick();
        assertEquals(string(R.string.verification_warning_verification_empty_label), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.http_server_error), AppHost.text(verification, R.id.textview_error));

        Activity password = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Password.class).putExtra("mode", "changepassword").putExtra("username", SEED_USER));
        // Clears earlier toasts so the final check can prove this screen showed none.
        ShadowToast.reset();
        password.findViewById(R.id.button_submit).performClick();
        // An empty password is also shorter than the minimum; that warning is the one left.
        assertError(password, R.id.textinputedittext_passwordold, R.string.password_warning_password_minimum_length_label);
        assertError(password, R.id.textinputedittext_passwordnew, R.string.password_warning_password_minimum_length_label);
        // Both passwords are long enough (six characters is enough here), so only the confirmation
        // mismatch is left.
        AppHost.setText(password, R.id.textinputedittext_passwordold, "rahasia123");
        AppHost.setText(password, R.id.textinputedittext_passwordnew, "baru12");
        AppHost.setText(password, R.id.textinputedittext_passwordnew_confirm, "baru13");
        password.findViewById(R.id.button_submit).performClick();
        assertNull(((EditText) password.findViewById(R.id.textinputedittext_passwordold)).getError());
        assertNull(((EditText) password.findViewById(R.id.textinputedittext_passwordnew)).getError());
        assertError(password, R.id.textinputedittext_passwordnew_confirm, R.string.password_warning_password_confirm_invalid_label);
        // An empty confirmation counts as not matching too.
        AppHost.setText(password, R.id.textinputedittext_passwordnew_confirm, "");
        password.findViewById(R.id.button_submit).performClick();
        assertError(password, R.id.textinputedittext_passwordnew_confirm, R.string.password_warning_password_confirm_invalid_label);
        // Long enough for a toast to appear; none may, as no invalid submit on this screen shows
        // one.
        AppHost.idleFor(300);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks each register field's warning, the password length limit, the warning shown while
     * typing and a register with no channel to choose.
     */
    @Test
    public void registerFieldChecks() throws Exception {
        Activity register = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Register.class));
        // On submit an empty password gets the minimum-length warning, not the empty one.
        register.findViewById(R.id.button_register).performClick();
        assertError(register, R.id.textinputedittext_email, R.string.register_warning_username_empty_label);
        assertError(register, R.id.textinputedittext_name, R.string.register_warning_name_empty_label);
        assertError(register, R.id.textinputedittext_birthdate, R.string.register_warning_birthdate_empty_label);
        assertError(register, R.id.textinputedittext_phone, R.string.register_warning_mobile_empty_label);
        assertError(register, R.id.textinputedittext_password, R.string.register_warning_password_minimum_length_label);
        assertEquals(string(R.string.register_error_form_label), AppHost.text(register, R.id.textview_error));

        // Five characters still fail, and the six of abc123 below pass, so the minimum is six;
        // 0811 is accepted as a phone.
        fillRegister(register, newAddress(), "0811", "abc12");
        register.findViewById(R.id.button_register).performClick();
        assertNull(((EditText) register.findViewById(R.id.textinputedittext_email)).getError());
        assertError(register, R.id.textinputedittext_password, R.string.register_warning_password_minimum_length_label);
        AppHost.setText(register, R.id.textinputedittext_password, "abc123");
        register.findViewById(R.id.button_register).performClick();
        assertNull(((EditText) register.findViewById(R.id.textinputedittext_password)).getError());
        assertError(register, R.id.textinputedittext_passwordconfirm, R.string.register_warning_password_confirm_invalid_label);
        // No screen starts while any field is invalid.
        assertNull(AppHost.nextStartedActivity());

        // While typing, a field left empty shows its own warning once typing pauses.
        AppHost.setText(register, R.id.textinputedittext_password, "");
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) register.findViewById(R.id.textinputedittext_password)).getError() != null;
            }
        }, 5000);
        // While typing, an empty password gets the empty warning, unlike the minimum-length
        // warning a submit gives.
        assertError(register, R.id.textinputedittext_password, R.string.register_warning_password_empty_label);

        // A stored design that does not parse leaves no verification channel to choose: a valid form registers.
        AppSharedPreferences.getInstance().save("application_structure", "{");
        Activity again = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Register.class));
        // "0813" plus up to eight clock digits, so this phone differs from the others the tests
        // register.
        fillRegister(again, newAddress(), "0813" + (System.nanoTime() % 100000000L), "rahasia1");
        again.findViewById(R.id.button_register).performClick();
        assertEquals(Verification.class.getName(), AppHost.waitForNextActivity().getComponent().getClassName());
    }

    /* Steps ====================================================================================== */

    private static void fillRegister(Activity register, String email, String phone, String password) throws Exception {
        AppHost.setText(register, R.id.textinputedittext_email, email);
        AppHost.setText(register, R.id.textinputedittext_name, "Akun Baru");
        // The birth date field opens a date picker instead of taking typed text.
        register.findViewById(R.id.textinputedittext_birthdate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in the picker, so 2 is March and the field reads 05-Mar-2000.
        date.updateDate(2000, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the field update from the picker run before it is read.
        AppHost.idleFor(0);
        assertEquals("05-Mar-2000", AppHost.text(register, R.id.textinputedittext_birthdate));
        AppHost.setText(register, R.id.textinputedittext_phone, phone);
        AppHost.setText(register, R.id.textinputedittext_password, password);
        AppHost.setText(register, R.id.textinputedittext_passwordconfirm, password);
    }

    /** Registers from a Register screen started without the server's settings (no channel dialog). */
    private static Activity registerWithoutChannel(String email, String password) throws Exception {
        Activity register = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Register.class));
        fillRegister(register, email, "0812" + (System.nanoTime() % 100000000L), password);
        register.findViewById(R.id.button_register).performClick();
        // Starts and returns the Verification screen the Register screen opened.
        return AppHost.start(AppHost.waitForNextActivity());
    }

    /** A registered and verified user; returns the Login screen verification opens. */
    private static Activity newUser(String email, String password) throws Exception {
        Activity verification = registerWithoutChannel(email, password);
        // The code read from the outbox is valid, so the screen moves on to Login.
        submitCode(verification, code(email, "register"));
        return AppHost.start(AppHost.waitForNextActivity());
    }

    private static void submitCode(Activity verification, String code) {
        AppHost.setText(verification, R.id.textinputedittext_verification, code);
        verification.findViewById(R.id.button_submit).performClick();
    }

    private static void assertLoggedOut(Activity left) {
        assertTrue(left.isFinishing());
        // clearAllData keeps global_setting only with current_access, which nothing writes.
        assertEquals("[]", AppSharedPreferences.getInstance().get().keySet().toString());
    }

    /* Reading and waiting ======================================================================== */
    private static String newAddress() {
        return "akun" + System.nanoTime() + "@example.com";
    }

    /** The last code the stub server's outbox holds for the address and purpose. */
    private static String code(String address, String purpose) throws Exception {
        // Stays null when no line matches; the loop keeps the last match, so a resent code
        // replaces the earlier one.
        String code = null;
        // The folder comes from the stub.dir property, or stubs/server when it is unset.
        for (String line : Files.readAllLines(new File(System.getProperty("stub.dir", "stubs/server"), "outbox.txt").toPath())) {
            String[] fields = line.split("\t");
            // Only lines of exactly four tab-separated fields count; field 0 is not read.
            if (fields.length == 4 && fields[1].equals(address) && fields[2].equals(purpose)) {
                code = fields[3];
            }
        }
        return code;
    }

    private static void waitForText(final Activity activity, final int id, String expected) throws Exception {
        // Waits for any text first, so a wrong message fails on the equality check instead of
        // running out the 10000 limit.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.text(activity, id).length() > 0;
            }
        }, 10000);
        assertEquals(expected, AppHost.text(activity, id));
    }

    /** Waits until each product image of the default Front shows a bitmap. */
    private static void waitForImages(final Activity front) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View root = front.findViewById(R.id.container_products);
                int all = images(root, false);
                // all > 0 keeps a container with no product images yet from passing at once.
                return all > 0 && images(root, true) == all;
            }
        });
    }

    /** The product image views under the view; with shown, only those that show a bitmap. */
    private static int images(View view, boolean shown) {
        // Counts the view itself when it has the image id and, with shown, holds a BitmapDrawable,
        // so a placeholder of another drawable type is not counted as shown.
        int count = view.getId() == R.id.imageview_image && (!shown || ((ImageView) view).getDrawable() instanceof BitmapDrawable) ? 1 : 0;
        // The ViewGroup check is part of the loop condition, so a plain view ends the walk at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += images(((ViewGroup) view).getChildAt(i), shown);
        }
        return count;
    }

    private static void assertError(Activity activity, int field, int warning) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        // A missing warning is compared as null, so it fails as a value mismatch instead of a
        // NullPointerException.
        assertEquals(string(warning), error == null ? null : error.toString());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
