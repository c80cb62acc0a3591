package com.synerex.nasoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    private mdcUser open() {
        return open(startApp(), R.id.menu_account, mdcUser.class);
    }

    private static void type(mdcUser user, int field, String text) {
        ((EditText) user.findViewById(field)).setText(text);
    }

    private static void click(mdcUser user, int button) {
        user.findViewById(button).performClick();
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String status(mdcUser user) {
        return ((TextView) user.findViewById(R.id.status)).getText().toString();
    }

    private static void register(mdcUser user, String name, String password) {
        type(user, R.id.registerUsername, name);
        type(user, R.id.registerPassword, password);
        type(user, R.id.confirmPassword, password);
        type(user, R.id.email, name + "@mail.example");
        click(user, R.id.cmdRegister);
        settle();
    }

    private static void login(mdcUser user, String name, String password) {
        type(user, R.id.loginUsername, name);
        type(user, R.id.loginPassword, password);
        click(user, R.id.login);
        settle();
    }

    @Test
    public void registerChecksNamePasswordConfirmationEmailThenTheMatch() {
        mdcUser user = open();
        click(user, R.id.cmdRegister);
        assertEquals(user.getString(R.string.missing_username), alert());
        type(user, R.id.registerUsername, "bob");
        click(user, R.id.cmdRegister);
        assertEquals(user.getString(R.string.missing_password), alert());
        type(user, R.id.registerPassword, "pw");
        click(user, R.id.cmdRegister);
        assertEquals(user.getString(R.string.missing_password_confirmation), alert());
        type(user, R.id.confirmPassword, "px");
        click(user, R.id.cmdRegister);
        assertEquals(user.getString(R.string.missing_email), alert());
        type(user, R.id.email, "bob@mail.example");
        click(user, R.id.cmdRegister);
        assertEquals(user.getString(R.string.passwords_differ), alert());
        assertNull(user.progressDialog);
    }

    @Test
    public void registerTurnsToTheLoginTabAndATakenNameIsRefused() {
        mdcUser user = open();
        register(user, "bob", "pw");
        assertNull(user.progressDialog);
        assertEquals(mdcUser.TAB_LOGIN, ((TabHost) user.findViewById(R.id.tabHost)).getCurrentTab());
        ((TabHost) user.findViewById(R.id.tabHost)).setCurrentTab(0);
        register(user, "bob", "pw");
        assertEquals(user.getString(R.string.user_already_registered), status(user));
        assertEquals(0, ((TabHost) user.findViewById(R.id.tabHost)).getCurrentTab());
    }

    @Test
    public void loginEnablesTheAccountButtonsAndLogoutDisablesThem() {
        mdcUser user = open();
        click(user, R.id.logout);
        assertEquals(user.getString(R.string.not_logged_in), alert());
        register(user, "bob", "pw");
        login(user, "bob", "pw");
        assertTrue(mdcUser.userLogged);
        assertEquals(user.getString(R.string.status_logged_in), mdcUser.loginStatusView.getText().toString());
        assertTrue(user.emailButton.isEnabled() && user.passwordButton.isEnabled() && user.contactButton.isEnabled());
        // a second login finds the session logged in already and reads its e-mail
        login(user, "bob", "pw");
        assertEquals("bob@mail.example", mdcNasoni.userEmail);
        assertTrue(mdcUser.userLogged);

        click(user, R.id.logout);
        settle();
        assertFalse(mdcUser.userLogged);
        assertEquals(user.getString(R.string.status_logged_out), mdcUser.loginStatusView.getText().toString());
        assertFalse(user.emailButton.isEnabled());
    }

    @Test
    public void loginSaysWhatIsMissingOrWrong() {
        mdcUser user = open();
        click(user, R.id.login);
        assertEquals(user.getString(R.string.missing_username), alert());
        type(user, R.id.loginUsername, "bob");
        click(user, R.id.login);
        assertEquals(user.getString(R.string.missing_password), alert());
        login(user, "nobody", "pw");
        assertEquals(user.getString(R.string.username_not_found), status(user));
        register(user, "bob", "pw");
        login(user, "bob", "wrong");
        assertEquals(user.getString(R.string.wrong_password), status(user));
        assertFalse(mdcUser.userLogged);
    }

    @Test
    public void changeEmailAndPasswordReachTheServer() {
        mdcUser user = open();
        register(user, "bob", "pw");
        login(user, "bob", "pw");
        click(user, R.id.cmdEmail);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("new@mail.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(user.progressDialog);
        assertEquals(user.getString(R.string.nasoni_e_mail_updated), status(user));

        click(user, R.id.cmdPassword);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.loginPassword)).setText("pw2");
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText("pw2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(user.progressDialog);
        assertEquals(user.getString(R.string.nasoni_password_updated), status(user));

        // the server's session check gives the new e-mail; the new password logs in
        mdcNasoni.instance.startRequest(1, "", "", 0);
        settle();
        assertEquals("new@mail.example", mdcNasoni.userEmail);
        click(user, R.id.logout);
        settle();
        login(user, "bob", "pw2");
        assertTrue(mdcUser.userLogged);
    }

    @Test
    public void passwordDialogChecksEmptyThenConfirmationThenTheMatch() {
        mdcUser user = open();
        String[][] cases = {{"", "", "missing_password"}, {"pw", "", "missing_password_confirmation"},
                {"pw", "px", "passwords_differ"}};
        for (String[] c : cases) {
            click(user, R.id.cmdPassword);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.loginPassword)).setText(c[0]);
            ((EditText) dialog.findViewById(R.id.confirmPassword)).setText(c[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            int id = user.getResources().getIdentifier(c[2], "string", user.getPackageName());
            assertEquals(user.getString(id), alert());
            assertNull(user.progressDialog);
        }
    }

    @Test
    public void contactSendsAnEmailWithTheSettings() {
        mdcUser user = open();
        click(user, R.id.cmdContact);
        Intent chooser = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("MAP_STYLE_PREF2 = "));
    }

    @Test
    public void rememberedCredentialsFillBothTabsNextTime() {
        mdcUser user = open();
        type(user, R.id.loginUsername, "bob");
        type(user, R.id.loginPassword, "pw");
        click(user, R.id.saveCredentials);
        click(user, R.id.autoLogin);
        click(user, R.id.cancel);
        assertTrue(user.isFinishing());
        user.onPause();

        mdcUser again = open();
        assertEquals("bob", ((EditText) again.findViewById(R.id.registerUsername)).getText().toString());
        assertEquals("pw", ((EditText) again.findViewById(R.id.loginPassword)).getText().toString());
        assertTrue(again.autoLoginCheck.isChecked());
        assertEquals(mdcUser.TAB_LOGIN, ((TabHost) again.findViewById(R.id.tabHost)).getCurrentTab());

        // unticking the box forgets the password and the login at start
        click(again, R.id.saveCredentials);
        again.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(again);
        assertNull(prefs.getString("password", null));
        assertFalse(prefs.getBoolean("loginatstart", false));
    }

    @Test
    public void cancelOfTheProgressDialogCancelsTheRequest() throws Exception {
        mdcUser user = open();
        // a server that never answers keeps the login waiting
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            type(user, R.id.loginUsername, "bob");
            type(user, R.id.loginPassword, "pw");
            click(user, R.id.login);
            try (Socket request = silent.accept()) {
                // the password goes in the request's body, not in its address
                assertEquals("POST http://www.fountains-server.example/Nasoni/accessi.php HTTP/1.1",
                        new BufferedReader(new InputStreamReader(request.getInputStream())).readLine());
                waitUntil(() -> status(user).startsWith(user.getString(R.string.logging_in_as)));
                AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
                progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                ShadowLooper.idleMainLooper();
                assertTrue(mdcNasoni.requestTask.isCancelled());
                assertNull(user.progressDialog);
                assertEquals(user.getString(R.string.login_canceled), status(user));
            }
        }
        settle();
    }
}
