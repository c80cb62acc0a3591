/*
 * Runs the account screen: a two-tab page where the user registers or logs in, plus buttons to log
 * out, change the e-mail or password, and write to the contact address. Each action checks its
 * input, shows a progress dialog through showDialog, and starts a new NasoniRequestTask that is
 * handed the same handler and stored in mdcNasoni.requestTask. Messages that reach the handler
 * carry a "function" code in their Bundle; the handler closes the matching dialog, shows errors,
 * updates the status views and sets the static userLogged flag. Stored credentials are read from
 * default SharedPreferences in onCreate and written back in onPause.
 */
package com.synerex.nasoni;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Activity for account actions. The login and registration tabs each keep their own username and
 * password fields, and the editor listeners copy values between them so both tabs show the same
 * text.
 */
public class mdcUser extends AppCompatActivity {
    /**
     * View references stay null until onCreate looks them up, so methods that use them without a
     * null check must only run after onCreate.
     */
    EditText loginUsername = null;
    EditText loginPassword = null;
    EditText confirmPassword = null;
    EditText email = null;

    EditText registerUsername = null;
    EditText registerPassword = null;

    Button emailButton = null;
    Button passwordButton = null;
    Button contactButton = null;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the activity, and every case below runs on that thread. Each case reads its own
     * Bundle keys: "string" for cases 0 and 3, "param1" for cases 2 and 5, "userlogged" and
     * "email" for case 2.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The passed data is the function code
            int function = msg.getData().getInt("function");

            // Codes 1, 4, 5, 7 and 8 are the same numbers passed first to execute by attemptLogin,
            // requestLogout, register, the e-mail dialog and the password dialog, and each closes
            // that request's progress dialog. Any other code falls through the switch and does
            // nothing.
            switch (function) {
                // Updates the running progress dialog's text when one exists. The status lines are
                // always updated, even with no dialog open.
                case 0: {
                    // Show progress
                    String message = msg.getData().getString("string");

                    if (progressDialog != null) {
                        progressDialog.setMessage(message);
                        // Marks when the dialog last changed, which sleepUntilMinimumDelay uses to
                        // keep the dialog on screen for a moment before it is closed.
                        lastProgressTime = System.currentTimeMillis();
                    }

                    setStatusText(message);
                }
                break;

                // Nothing is closed when progressDialog is null, for example after cancelLogin has
                // already removed the dialog.
                case 1: {
                    // The login request has been made so the dialog can be closed

                    if (progressDialog != null)
                    {
                        sleepUntilMinimumDelay();   // Put a minimum delay between the showing and hiding of a progress dialog

                        // removeDialog discards the managed dialog rather than just hiding it, so
                        // the next showDialog with this id calls onCreateDialog again and builds a
                        // fresh dialog with the current pendingUsername.
                        removeDialog(DIALOG_LOGIN);

                        // Cleared so that later progress messages and cancel handlers see that no
                        // dialog is open.
                        progressDialog = null;
                    }
                }
                break;

                case 4: {
                    // The logout request has been made so the dialog can be closed

                    if (progressDialog != null)
                    {
                        sleepUntilMinimumDelay();   // Put a minimum delay between the showing and hiding of a progress dialog

                        removeDialog(DIALOG_LOGOUT);

                        progressDialog = null;
                    }
                }
                break;

                // "param1" says whether to switch tabs after registering; a missing key reads as
                // false, so the tab stays as it is.
                case 5: {
                    // The registration request has been made so the dialog can be closed

                    boolean newTabSelected = msg.getData().getBoolean("param1");

                    if (progressDialog != null)
                    {
                        sleepUntilMinimumDelay();   // Put a minimum delay between the showing and hiding of a progress dialog

                        removeDialog(DIALOG_REGISTER);

                        progressDialog = null;
                    }

                    if (newTabSelected) {
                        // Go to the login tab

                        TabHost host = (TabHost) findViewById(R.id.tabHost);
                        // TAB_LOGIN is 1, and the login tab is at index 1 because onCreate adds
                        // the registration tab first at index 0.
                        host.setCurrentTab(TAB_LOGIN);
                    }
                }
                break;

                // Every error shown here uses the registration title, whatever request sent the
                // message.
                case 3: {
                    // Show an error message
                    String errorMessage = msg.getData().getString("string");

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mdcUser.this);

                    // The alert's only button has an empty listener; pressing it just closes the
                    // alert.
                    alertDialog.setTitle(R.string.registration_title);
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();
                }
                break;

                // Refreshes the controls that depend on the login state. onCreate also sends this
                // code once at start so the screen matches the saved static state.
                case 2: {
                    // Set the status line to display the user status

                    int status = msg.getData().getInt("param1");

                    // Only status 0 is handled. Bundle.getInt returns 0 for a missing key, so the
                    // message from onCreate, which sets no "param1", still takes this branch.
                    if (status == 0) {
                        // A missing "userlogged" key reads as false, which disables the three
                        // account buttons and shows the logged-out text.
                        userLogged = msg.getData().getBoolean("userlogged");

                        // Enable this controls only when the user is logged in
                        if (emailButton != null)
                            emailButton.setEnabled(userLogged);

                        if (passwordButton != null)
                            passwordButton.setEnabled(userLogged);

                        if (contactButton != null)
                            contactButton.setEnabled(userLogged);

                        if (loginStatusView != null) {
                            loginStatusView.setText(userLogged ? R.string.status_logged_in
                                                               : R.string.status_logged_out);
                        }

                        // A null e-mail, as in the message from onCreate, leaves
                        // mdcNasoni.userEmail as it was instead of clearing it.
                        String email = msg.getData().getString("email");

                        if (email != null)
                            mdcNasoni.userEmail = email;
                    }
                }
                break;

                // Closes the e-mail update dialog in the same way as case 1; the new address was
                // already stored when the request started.
                case 7: {
                    // The email update request has been made so the dialog can be closed

                    if (progressDialog != null)
                    {
                        sleepUntilMinimumDelay();   // Put a minimum delay between the showing and hiding of a progress dialog

                        removeDialog(DIALOG_UPDATE_EMAIL);

                        progressDialog = null;
                    }
                }
                break;

                // Closes the password dialog and then empties the login password field, even if no
                // dialog was open.
                case 8: {
                    // The password update request has been made so the dialog can be closed

                    if (progressDialog != null)
                    {
                        sleepUntilMinimumDelay();   // Put a minimum delay between the showing and hiding of a progress dialog

                        removeDialog(DIALOG_UPDATE_PASSWORD);

                        progressDialog = null;
                    }

                    // Clear the password field
                    if (loginPassword != null)
                        loginPassword.setText("");
                }
            }
        }
    };

    /**
     * Two views that always get the same text through setStatusText.
     */
    TextView primaryStatusView, secondaryStatusView;
    /**
     * Static, so it survives across instances of this activity; onCreate sets it again each time
     * the layout is built.
     */
    static TextView loginStatusView;

    // Preferences used to cache user data
	SharedPreferences prefs;

    /**
     * Username of the last login or registration attempt, empty until one happens. It is shown in
     * the login and logout progress messages.
     */
    String pendingUsername = "";

    /**
     * Both checkboxes decide in onPause what is written to preferences, and loadStoredCredentials
     * sets them from preferences.
     */
    CheckBox storeUserDataCheck = null;
    CheckBox autoLoginCheck = null;

	/**
	 * The single progress dialog now open, or null. Only one request dialog is tracked at a time,
	 * so each dialog id rebuilt in onCreateDialog replaces this reference.
	 */
	ProgressDialog progressDialog = null;

    /**
     * Time in epoch milliseconds of the last progress text update. It starts at 0, so with no
     * recent update sleepUntilMinimumDelay does not wait.
     */
    long lastProgressTime = 0;

    EditText newPassword = null;
    EditText newPasswordConfirm = null;

    // Dialog IDs
    static final int DIALOG_LOGIN = 1;
    /**
     * Ids for showDialog, removeDialog and onCreateDialog. Each request type has its own id so its
     * dialog can be removed without touching the others.
     */
    static final int DIALOG_LOGOUT = 2;
    static final int DIALOG_REGISTER = 3;
    static final int DIALOG_UPDATE_EMAIL = 4;
    static final int DIALOG_UPDATE_PASSWORD = 5;

    // Tab IDs
    static final int TAB_LOGIN = 1;

    /**
     * Static and public so the login state lasts beyond one instance of the activity. Only handler
     * case 2 sets it here, and requestLogout reads it.
     */
    static public boolean userLogged = false;

    /**
     * Each helper opens the progress dialog for one request; the first showDialog for an id makes
     * Android call onCreateDialog to build it.
     */
    private void showEmailUpdateProgress() {
        showDialog(DIALOG_UPDATE_EMAIL);
    }

    private void showPasswordUpdateProgress() {
        showDialog(DIALOG_UPDATE_PASSWORD);
    }

    private void showLoginProgress() {
        showDialog(DIALOG_LOGIN);
    }

    private void showLogoutProgress() {
        showDialog(DIALOG_LOGOUT);
    }

    private void showRegisterProgress() {
        showDialog(DIALOG_REGISTER);
    }

    // Method is interested in saving all the data, not only the flag
    private void saveCredentials() {

		// Saves the username and password exactly as typed in the login tab, together with both
		// checkbox states. It is called from onPause only when the store box is checked.
		SharedPreferences.Editor edit = prefs.edit();

		edit.putString("username", loginUsername.getText().toString());
		edit.putString("password", loginPassword.getText().toString());
		edit.putBoolean("storeuserdata", storeUserDataCheck.isChecked());
		edit.putBoolean("loginatstart", autoLoginCheck.isChecked());

		// commit writes synchronously before returning; its boolean result is ignored here.
		edit.commit();
	}

    // Method is interested in saving the flag and forgetting the stored password
    private void saveStoreFlag () {
        // The flag changes, and a password saved earlier is forgotten with the login at start that
        // needs it. A username saved earlier stays, but loadStoredCredentials skips it.
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("storeuserdata", storeUserDataCheck.isChecked());
        edit.remove("password");
        edit.remove("loginatstart");

        edit.commit();
    }

    /**
     * These static helpers only forward to the instance's cancel methods. Both the Cancel button
     * and the onCancel listener of each progress dialog call them.
     */
    static void onLoginDialogCancelled(mdcUser activity) {
        // User hit Cancel during the login process

        activity.cancelLogin();
    }

    static void onLogoutDialogCancelled(mdcUser activity) {
        // User hit Cancel during the logout process

        activity.cancelLogout();
    }

    static void onRegisterDialogCancelled(mdcUser activity) {
        // User hit Cancel during the registration process

        activity.cancelRegister();
    }

    static void onEmailUpdateDialogCancelled(mdcUser activity) {
        // User hit Cancel during the update email process

        activity.cancelEmailUpdate();
    }

    static void onPasswordUpdateDialogCancelled(mdcUser activity) {
        // User hit Cancel during the update password process

        activity.cancelPasswordUpdate();
    }

    /**
     * Static bridge to showAlert and getAppString so anonymous listeners can call them with an
     * explicit activity.
     */
    static void showAlertFromUi(mdcUser user, String title, String message) {
        user.showAlert(title, message);
    }

    static String getStringFromUi(mdcUser user, int id) {
        return user.getAppString(id);
    }

    /**
     * Calls cancel(true) on the task stored in mdcNasoni.requestTask, reports the cancel in the
     * status views and closes the login dialog if it is still open. The other cancel methods below
     * do the same for their own dialog id and message.
     */
    private void cancelLogin() {
        mdcNasoni.requestTask.cancel(true);  // true means it can be interrupted

        // The status text changes before the delay so it is already set while
        // sleepUntilMinimumDelay blocks.
        setStatusText(getResources().getString(R.string.login_canceled));

        // Checking for null skips the close when a handler message has already removed this
        // dialog.
        if (progressDialog != null) {
            sleepUntilMinimumDelay();

            removeDialog(DIALOG_LOGIN);
            progressDialog = null;
        }
    }

    private void cancelLogout() {
        mdcNasoni.requestTask.cancel(true);  // true means it can be interrupted

        setStatusText(getResources().getString(R.string.logout_canceled));

        if (progressDialog != null) {
            sleepUntilMinimumDelay();

            removeDialog(DIALOG_LOGOUT);
            progressDialog = null;
        }
    }

    private void cancelRegister() {
        mdcNasoni.requestTask.cancel(true);  // true means it can be interrupted

        setStatusText(getResources().getString(R.string.registration_canceled));

        if (progressDialog != null) {
            sleepUntilMinimumDelay();

            removeDialog(DIALOG_REGISTER);

            progressDialog = null;
        }
    }

    private void cancelEmailUpdate() {
        mdcNasoni.requestTask.cancel(true);  // true means it can be interrupted

        setStatusText(getResources().getString(R.string.email_update_canceled));

        if (progressDialog != null) {
            sleepUntilMinimumDelay();

            removeDialog(DIALOG_UPDATE_EMAIL);

            progressDialog = null;
        }
    }

    private void cancelPasswordUpdate() {
        mdcNasoni.requestTask.cancel(true);  // true means it can be interrupted

        setStatusText(getResources().getString(R.string.password_update_canceled));

        if (progressDialog != null) {
            sleepUntilMinimumDelay();

            removeDialog(DIALOG_UPDATE_PASSWORD);

            progressDialog = null;
        }
    }

    /**
     * Shows a simple alert whose only button closes it. Validation failures and showAlertFromUi
     * use it.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }

    /**
     * Looks up strings through mdcNasoni.context rather than this activity, so that context must
     * be set before any call here.
     */
    private String getAppString(int id) {
        return mdcNasoni.context.getResources().getString(id);
    }

    /**
     * Must run after prefs is set and after onCreate has found the fields and checkboxes, because
     * it writes into them directly.
     */
    private void loadStoredCredentials() {

		// A missing flag reads as false, so on a first run only the checkbox is set and all fields
		// keep their layout text.
		boolean storeFlagChecked = prefs.getBoolean("storeuserdata", false);

		storeUserDataCheck.setChecked(storeFlagChecked);

        // Stored data is applied only when the flag is set, so a username left by saveStoreFlag is
        // never loaded once the flag is off.
        if (storeFlagChecked) {
		    // Load and use stored user data
		    String username = prefs.getString("username", "");

            loginUsername.setText(username);
            registerUsername.setText(username);

		    // The same stored values fill both tabs, keeping them in step as the editor listeners
		    // do when typing.
		    String password = prefs.getString("password", "");

            loginPassword.setText(password);
            registerPassword.setText(password);

		    boolean loginAtStart = prefs.getBoolean("loginatstart", false);

		    autoLoginCheck.setChecked(loginAtStart);

            // With stored data the screen opens on the login tab (index 1) instead of the first
            // tab.
            TabHost host = (TabHost)findViewById(R.id.tabHost);

            host.setCurrentTab(TAB_LOGIN);
        }
	}

    /**
     * Blocks the calling thread, which here is the UI thread, to keep a progress dialog visible
     * for a short time before it is closed.
     */
    private void sleepUntilMinimumDelay()
    {
        // The wait is a full 1000 ms whenever less than a second has passed, not just the
        // remainder; with 300 ms elapsed it still sleeps 1000 ms, so the dialog stays about 1.3 s
        // after the last update.
        if (System.currentTimeMillis() - lastProgressTime < 1000) {
            try {
                // An interruption just ends the wait early; the dialog is closed anyway.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //It was probably interrupted so nothing to do here
            }
        }
    }

    /**
     * Asks for a new e-mail address in a single text field filled with the current
     * mdcNasoni.userEmail value.
     */
    private void showChangeEmailDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.change_email_title);

        // Set an EditText view to get user input
        final EditText emailField = new EditText(this);

        emailField.setText(mdcNasoni.userEmail);

        alertDialog.setView(emailField);

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = emailField.getText().toString();

                // An empty field shows an error and sends no request; spaces count as input
                // because there is no trimming.
                if (value.length() == 0) {
                    // Missing email, better inform the user

                    mdcUser.showAlertFromUi(mdcUser.this, mdcUser.getStringFromUi(mdcUser.this, R.string.input_error_title), mdcUser.getStringFromUi(mdcUser.this, R.string.missing_email));
                    return;
                }

                showEmailUpdateProgress();

                // Update the email value
                mdcNasoni.userEmail = value;

                // The shared e-mail value is replaced before this request is sent, not when it
                // completes. Code 7 matches the handler case that closes the e-mail dialog.
                mdcNasoni.requestTask = new NasoniRequestTask(handler);
                mdcNasoni.requestTask.execute(7, value);
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled
            }
        });

        alertDialog.show();
    }

    /**
     * Builds the password dialog from a layout and grabs its fields only after show, because the
     * dialog's views exist only once it is shown.
     */
    private void showChangePasswordDialog() {
        View dialogView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_change_password, (ViewGroup) findViewById(R.id.dialogLayout));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setView(dialogView);
        alertDialog.setTitle(R.string.change_password_title);
        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // newPassword and newPasswordConfirm are read at click time, by which point the
                // lookups after show have filled them in.
                String password = newPassword.getText().toString();

                if (password.length() == 0) {
                    // Missing password, better inform the user
                    mdcUser.showAlertFromUi(mdcUser.this, mdcUser.getStringFromUi(mdcUser.this, R.string.input_error_title), mdcUser.getStringFromUi(mdcUser.this, R.string.missing_password));

                    return; // Do not close the dialog
                }

                String passwordConfirm = newPasswordConfirm.getText().toString();

                if (passwordConfirm.length() == 0) {
                    // Missing password confirmation, better inform the user
                    mdcUser.showAlertFromUi(mdcUser.this, mdcUser.getStringFromUi(mdcUser.this, R.string.input_error_title), mdcUser.getStringFromUi(mdcUser.this, R.string.missing_password_confirmation));

                    return; // Do not close the dialog
                }

                // compareTo returns 0 only for equal strings, so any difference, including case,
                // counts as a mismatch.
                if (password.compareTo(passwordConfirm) != 0) {
                    // Passwords do not match, tell the user
                    mdcUser.showAlertFromUi(mdcUser.this, mdcUser.getStringFromUi(mdcUser.this, R.string.input_error_title), mdcUser.getStringFromUi(mdcUser.this, R.string.passwords_differ));

                    return; // Do not close the dialog
                }

                // All is good proceed
                showPasswordUpdateProgress();

                mdcNasoni.requestTask = new NasoniRequestTask(handler);
                // Only the new password is sent. Code 8 matches the handler case that closes this
                // dialog and clears the login password field.
                mdcNasoni.requestTask.execute(8, password);
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled
            }
        });

        Dialog passwordDialog = alertDialog.show();

        // These ids are found on the dialog, not the activity, so they return the dialog's own
        // fields even though the login tab uses the same ids.
        newPassword = passwordDialog.findViewById(R.id.loginPassword);
        newPasswordConfirm = passwordDialog.findViewById(R.id.confirmPassword);
    }

    /**
     * Validates the registration tab in a fixed order (username, password, confirmation, e-mail,
     * then match) and stops at the first failure with one alert. If every check passes it starts a
     * registration request.
     */
    private void register(){
        pendingUsername = registerUsername.getText().toString();
        String password = registerPassword.getText().toString();

        // pendingUsername is updated before this check, so even a failed attempt changes the name
        // shown in later progress dialogs.
        if (pendingUsername.length() == 0) {
            // Missing user name, better inform the user
            showAlert(getAppString(R.string.input_error_title), getAppString(R.string.missing_username));
            return;
        }

        if (password.length() == 0) {
            // Missing password, better inform the user
            showAlert(getAppString(R.string.input_error_title), getAppString(R.string.missing_password));
            return;
        }

        String passwordConfirmation = confirmPassword.getText().toString();

        if (passwordConfirmation.length() == 0) {
            // Missing password confirmation, better inform the user
            showAlert(getAppString(R.string.input_error_title), getAppString(R.string.missing_password_confirmation));
            return;
        }

        String userEmail = email.getText().toString();

        if (userEmail.length() == 0) {
            // Missing email, better inform the user
            showAlert(getAppString(R.string.input_error_title), getAppString(R.string.missing_email));
            return;
        }

        // The match is checked only after every field is known to be filled, so an empty
        // confirmation reports as missing rather than as different.
        if (password.compareTo(passwordConfirmation) != 0) {

            // Passwords do not match, better warn the user
            showAlert(getAppString(R.string.input_error_title), getAppString(R.string.passwords_differ));
            return;
        }

        // The dialog is opened before the task starts so progress messages from the request find a
        // dialog to update.
        showRegisterProgress();

        mdcNasoni.requestTask = new NasoniRequestTask(handler);
        // Code 5 with username, password and e-mail; handler case 5 closes the dialog and can
        // switch to the login tab.
        mdcNasoni.requestTask.execute(5, pendingUsername, password, userEmail);
    }

    /**
     * Builds the tabs, finds every view, wires the listeners, queues a state refresh and loads
     * stored credentials. Later steps depend on this order because they use the views found
     * earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final TabHost host = (TabHost)findViewById(R.id.tabHost);
        // setup must come before addTab when the TabHost is found by id rather than used through a
        // TabActivity.
        host.setup();

        // Tab for Register
        TabHost.TabSpec spec = host.newTabSpec("Tab Registration");

        spec.setIndicator(getAppString(R.string.tab_register), getResources().getDrawable(R.drawable.tab_register));
        spec.setContent(R.id.RegisterTab);

        // Tab for Log In
        TabHost.TabSpec spec2 = host.newTabSpec("Tab Login");

        spec2.setContent(R.id.LoginTab);
        spec2.setIndicator(getAppString(R.string.tab_login), getResources().getDrawable(R.drawable.tab_login));

        // The registration tab is added first (index 0) and login second (index 1), which is what
        // TAB_LOGIN depends on.
        host.addTab(spec);
        host.addTab(spec2);

        // Page Layout...
        loginUsername = (EditText) findViewById(R.id.loginUsername);
        registerUsername = (EditText) findViewById(R.id.registerUsername);

        loginPassword = (EditText) findViewById(R.id.loginPassword);
        registerPassword = (EditText) findViewById(R.id.registerPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);

        email = (EditText) findViewById(R.id.email);

        // Handle enter in the username field in the registration page

        registerUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Next, a bare editor action, or an Enter key event moves focus to the password field and
        // copies the username into the login tab. Returning true consumes the event; other actions
        // return false so default handling goes on.
        registerUsername.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {


                    registerPassword.requestFocus();
                    loginUsername.setText(v.getText());

                    return true;
                }
                return false;
            }
        });

        // Handle enter in the username field in the login page

        loginUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Mirror of the registration listener: moves to the login password and copies the name
        // into the registration tab.
        loginUsername.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {


                    loginPassword.requestFocus();
                    registerUsername.setText(v.getText());

                    return true;
                }
                return false;
            }
        });

        // Handle enter in the registration password field (it goes to the confirmation field)

        registerPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        registerPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    confirmPassword.requestFocus();
                    // Copies the registration password into the login tab, the counterpart of the
                    // copy made by the login password listener.
                    loginPassword.setText(v.getText());

                    return true;
                }
                return false;
            }
        });

        // Handle enter in the login password field (it copies the password and hides the keyboard)

        loginPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done or Enter copies the login password into the registration tab and toggles the soft
        // keyboard, which hides it when it is showing.
        loginPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_NULL) ||
                    ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    registerPassword.setText(v.getText());
                    ((InputMethodManager) (v.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);

                    return true;
                }
                return false;
            }
        });

        // Handle enter in the confirmation password field (it goes to the e-mail field)

        confirmPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Last step before the e-mail field; it moves focus only and copies nothing to the other
        // tab.
        confirmPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    email.requestFocus();

                    return true;
                }
                return false;
            }
        });

        // Handle enter in the e-mail field (it hides the keyboard)

        email.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The e-mail field ends the registration form, so Done only toggles the keyboard off.
        email.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {


                    ((InputMethodManager) (v.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);

                    return true;
                }
                return false;
            }
        });

        // Must be found before loadStoredCredentials runs, which sets both boxes.
        storeUserDataCheck = (CheckBox) findViewById(R.id.saveCredentials);
        autoLoginCheck = (CheckBox) findViewById(R.id.autoLogin);

        // OK/Cancel

        Button cancelButton = (Button) findViewById(R.id.cancel);

        // Leaves the screen with RESULT_CANCELED. onPause still runs while finishing, so
        // credentials are saved or cleared then.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                setResult(RESULT_CANCELED);

                finish();
            }
        });


        // Must be set before any setStatusText call, including the status updates in the handler.
        primaryStatusView = (TextView) findViewById(R.id.status);
        secondaryStatusView = (TextView) findViewById(R.id.statusBackground);

        Button loginButton = (Button) findViewById(R.id.login);

        // The returned boolean from attemptLogin is ignored here.
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Logout is refused with an alert when userLogged is false, so no request starts then.
        Button logoutButton = (Button) findViewById(R.id.logout);

        logoutButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                requestLogout();
            }
        });

        // Validation and request start are both in register.
        Button registerButton = (Button) findViewById(R.id.cmdRegister);

        registerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                register ();
            }
        });

        // These three buttons are enabled or disabled by handler case 2 according to userLogged.
        emailButton = (Button)findViewById(R.id.cmdEmail);

        emailButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showChangeEmailDialog();
            }
        });

        passwordButton = (Button)findViewById(R.id.cmdPassword);

        passwordButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showChangePasswordDialog();
            }
        });

        // Opens a chooser for an ACTION_SEND message with a fixed recipient, a subject, and a body
        // built from the app name, version and preferences.
        contactButton = (Button)findViewById(R.id.cmdContact);

        contactButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Send a contact e-mail that includes the current preferences

                String[] recipients = {"contact@mail.example"};
                Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);

                messageIntent.setType("text/html");
                messageIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                messageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_subject));

                // Body layout: app name, a space, the version string, a blank line, then the text
                // from mdcPreferences.describePreferences for the default preferences.
                String body = getResources().getString(R.string.app_name);

                body += " " + getResources().getString (R.string.version);
                body += "\n\n";
                body += mdcPreferences.describePreferences(PreferenceManager.getDefaultSharedPreferences(mdcUser.this));

                messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

                startActivity(Intent.createChooser(messageIntent, getResources().getString(R.string.contact_subject)));
            }
        });

        // Set before the refresh message below is handled, so case 2 can update this view.
        loginStatusView = (TextView) findViewById(R.id.loginStatus);

        // Refresh the controls with the current login state
        Message message = handler.obtainMessage();
        // The message is only queued; it is handled after onCreate returns, when every view above
        // is already set.
        Bundle data = new Bundle();
        data.putInt("function", 2);
        data.putBoolean("userlogged", userLogged);
        message.setData(data);
        // Sends userLogged but no "email", so case 2 refreshes the buttons and status text and
        // leaves the stored e-mail unchanged.
        handler.sendMessage(message);

        // Get the preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Load the stored username and password
		loadStoredCredentials();
    }

    /**
     * Called by the activity the first time showDialog gets an id after the dialog was created or
     * removed. Every case builds a spinner ProgressDialog, stores it in progressDialog, and wires
     * both the Cancel button and the cancel listener to the same cancel helper.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_UPDATE_PASSWORD:
            {
                // Assigning the field here is what lets the handler and the cancel methods find
                // the open dialog.
                progressDialog = new ProgressDialog(this);

                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.account_update_title);
                progressDialog.setMessage(getResources().getString(R.string.updating_password));

                // Runs when the Cancel button is pressed.
                DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User hit Cancel

                        onPasswordUpdateDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_request), cancelButton);

                // Runs when the dialog is cancelled without the button, for example with the back
                // key.
                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // User hit Cancel

                        onPasswordUpdateDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setOnCancelListener(cancelAction);

                return progressDialog;
            }

            case DIALOG_UPDATE_EMAIL:
            {
                progressDialog = new ProgressDialog(this);

                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.account_update_title);
                progressDialog.setMessage(getResources().getString(R.string.updating_email));

                DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User hit Cancel

                        onEmailUpdateDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_request), cancelButton);

                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // User hit Cancel

                        onEmailUpdateDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setOnCancelListener(cancelAction);

                return progressDialog;
            }

            case DIALOG_REGISTER:
            {
                progressDialog = new ProgressDialog(this);

                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.registration_title);
                progressDialog.setMessage(getResources().getString(R.string.registering));

                DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User hit Cancel

                        onRegisterDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_request), cancelButton);

                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // User hit Cancel

                        onRegisterDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setOnCancelListener(cancelAction);

                return progressDialog;
            }

            case DIALOG_LOGIN:
            {
                progressDialog = new ProgressDialog(this);

                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.login_title);
                // Built fresh each time because the previous dialog was removed, so the message
                // includes the pendingUsername set just before showLoginProgress.
                progressDialog.setMessage(getResources().getString(R.string.logging_in_as) + ' ' + pendingUsername);

                DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User hit Cancel

                        onLoginDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_request), cancelButton);

                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // User hit Cancel

                        onLoginDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setOnCancelListener(cancelAction);

                return progressDialog;
            }

            case DIALOG_LOGOUT:
            {
                progressDialog = new ProgressDialog(this);

                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.logout_title);
                // pendingUsername comes from the last login or registration attempt on this
                // instance; with none it is empty and only the prefix and a space appear.
                progressDialog.setMessage(getResources().getString(R.string.logging_out_as) + ' ' + pendingUsername);

                DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User hit Cancel

                        onLogoutDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_request), cancelButton);

                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // User hit Cancel

                        onLogoutDialogCancelled(mdcUser.this);
                    }
                };

                progressDialog.setOnCancelListener(cancelAction);

                return progressDialog;
            }

            // Any id not listed gets no dialog.
            default:
                // Should not happen
                return null;
        }
    }

    /**
     * Leaving the screen always writes preferences, so stored data follows the checkbox state at
     * the moment of pausing.
     */
    @Override
    protected void onPause() {
        setStatusText(getAppString(R.string.status_account_left));

        // Checked saves the username, password and both flags; unchecked saves the flag, removes
        // the password and the login-at-start flag, and leaves an older username unread.
        if (storeUserDataCheck.isChecked())
            saveCredentials();
        else
            saveStoreFlag();

        super.onPause();
    }

    /**
     * Both views must be set; onCreate finds them before any path that calls this.
     */
    public void setStatusText(String text) {
        primaryStatusView.setText(text);
        secondaryStatusView.setText(text);
    }

    /**
     * Returns false and shows an alert when the username or password is empty; otherwise opens the
     * login dialog, starts the request and returns true, which does not yet mean the login worked.
     */
    public boolean attemptLogin() {
        pendingUsername = loginUsername.getText().toString();
        String password = loginPassword.getText().toString();

        // pendingUsername is assigned before the check, so the progress dialog shows the name
        // being tried.
        if (pendingUsername.length() == 0) {
            // Missing user name, better inform the user
            showAlert(getAppString(R.string.input_error_title), getAppString(R.string.missing_username));
            return false;
        }

        if (password.length() == 0) {
            // Missing password, better inform the user
            showAlert(getAppString(R.string.input_error_title), getAppString(R.string.missing_password));
            return false;
        }

        // The dialog is opened before the task starts so progress messages find it.
        showLoginProgress();

        mdcNasoni.requestTask = new NasoniRequestTask(handler);
        // Code 1 with username, password and a final 0; handler case 1 closes the login dialog.
        mdcNasoni.requestTask.execute(1, pendingUsername, password, 0);

        return true;
    }

    /**
     * Relies on the static userLogged flag as last set by handler case 2.
     */
    public void requestLogout() {
        if (!userLogged) {
            // Not logged in, better inform the user
            showAlert(getAppString(R.string.input_error_title), getAppString(R.string.not_logged_in));
            return;
        }

        showLogoutProgress();

        mdcNasoni.requestTask = new NasoniRequestTask(handler);
        // Code 4 takes no further arguments; handler case 4 closes the logout dialog.
        mdcNasoni.requestTask.execute(4);
    }
}
