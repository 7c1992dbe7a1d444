/*
 * Shows a login form whose fields are prefilled from the activity's private preferences. Sign-in
 * and ENTER on the password both trigger a network login, and BACK on either field finishes the
 * activity. attemptLogin checks the network, shows progress and stores the server URL in the
 * session. continueLogin then starts a LoginAsyncTask that reports back through onSuccessfulLogin
 * or onFailedLogin, using this dialog as its listener. On success the session data and preferences
 * are updated, and the dialog closes and tells a SplashActivity host. mLoginTask stays non-null
 * while a request is running, which blocks a second attempt.
 */
package es.elralor.android.clicblue.gui.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.dbjo.LoginDbjo;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.SplashActivity;
import es.elralor.android.clicblue.net.LoginAsyncTask;
import es.elralor.android.clicblue.net.api.SessionData;
import es.elralor.android.clicblue.util.Toolbox;

/**
 * Dialog for user login.
 */
public class LoginDialog extends DialogFragment implements LoginAsyncTask.LoginListener {

    public static final String EXTRA_URL = "LoginDialog.URL";

    public static final String EXTRA_USERNAME = "LoginDialog.USERNAME";

    public static final String EXTRA_PASSWORD = "LoginDialog.PASSWORD";

    public static final String TAG = LoginDialog.class.getSimpleName();

    private EditText mUsernameView;

    private EditText mPasswordView;

    private Button mRegister = null;

    /**
     * True while the form is in login mode; switchRegisterLoginDialog flips it, and the sign-in
     * button then calls attemptRegister instead.
     */
    private boolean mIsLoginActive = true;

    private Button mSignIn = null;

    private CheckBox mSavePasswChcBx = null;

    /**
     * Mirrors the save-password checkbox; onSuccessfulLogin reads it to decide whether the
     * password is stored or cleared.
     */
    private boolean mSavePasswChecked = true;

    /**
     * Non-null only from continueLogin until one of the listener callbacks resets it.
     */
    private LoginAsyncTask mLoginTask = null;

    private String mStoredUsername = null;

    /**
     * Written to preferences under EXTRA_URL on success only when non-null.
     */
    private String mReceivedUrl = null;

    /**
     * This is a static factory method to create an instance of the LoginDialog.
     */
    public static LoginDialog newInstance() {

        return new LoginDialog();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
        // Not cancelable, so BACK and outside touches do not close the dialog; the key listeners
        // below handle BACK themselves.
        setCancelable(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        BaseActivity act = (BaseActivity) getActivity();

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.dialog_login, container, false);

        // Set up the login form.
        mUsernameView = view.findViewById(R.id.loginEdtTxt);
        mPasswordView = view.findViewById(R.id.loginPasswEdtTxt);
        mSignIn = view.findViewById(R.id.loginSignInButton);
        mSavePasswChcBx = view.findViewById(R.id.loginSavePasswChcBx);
        mRegister = view.findViewById(R.id.loginRegisterButton);
        mRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchRegisterLoginDialog(view);
            }

        });
        // Disabled
        mRegister.setVisibility(View.GONE);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIsLoginActive) {
                    attemptLogin();
                    // Hides the keyboard after a login attempt starts; on failure onFailedLogin
                    // shows it again.
                    setShowPasswordKeyboard(false);
                } else {
                    attemptRegister();
                }
            }
        });

        // Cargar usuario almacenado en preferencias
        mStoredUsername = act.getPreferences(BaseActivity.MODE_PRIVATE).getString(EXTRA_USERNAME, null);
        // Initializing stored data into username/password textboxes
        if (mStoredUsername != null) {
            // With a remembered username, focus goes straight to the password field.
            mUsernameView.setText(mStoredUsername);
            // Request focus at password
            mPasswordView.requestFocus();
        } else {
            // Request initial focus at username
            mUsernameView.requestFocus();
        }

        // Cargar contrasena almacenada en preferencias
        String pass = act.getPreferences(BaseActivity.MODE_PRIVATE).getString(EXTRA_PASSWORD, null);
        // A password is stored only when the checkbox was set at the last successful login, so
        // finding one also ticks the box.
        if (pass != null) {
            // Initializing stored data into username/password textboxes
            mPasswordView.setText(pass);
            // Moving cursor to end of password
            mPasswordView.setSelection(mPasswordView.getText().length());
            mSavePasswChcBx.setChecked(true);
            mSavePasswChecked = true;
        }

        // Pressing BACK on the login fields closes the application
        mUsernameView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean res = false;
                // Returning true consumes the key, so BACK finishes the activity instead of
                // reaching the non-cancelable dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.d(TAG, "Back pressed on username textbox. Exiting");
                    res = true;
                    closeApplication();
                }
                return res;
            }
        });

        mPasswordView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean res = false;

                // When pressing ENTER on password field, trying to login in server
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Disabled so that no more input or ENTER presses happen while the request
                    // runs; onFailedLogin and the null-ID branch of onSuccessfulLogin enable it
                    // again.
                    mPasswordView.setEnabled(false);
                    setShowPasswordKeyboard(false);
                    attemptLogin();
                    res = true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.d(TAG, "Back pressed on password textbox. Exiting");
                    res = true;
                    closeApplication();
                }
                return res;
            }
        });
        mSavePasswChcBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSavePasswChecked = true;
                } else {
                    mSavePasswChecked = false;
                }

            }

        });

        return view;
    }

    /**
     * Needs an attached activity to get the InputMethodManager; if the context or the manager is
     * null, it only logs a warning.
     */
    private void setShowPasswordKeyboard(boolean show) {
        Context ctx = getActivity();
        if (ctx != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (show) {
                    imm.showSoftInput(mPasswordView, 0);
                } else {
                    imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
                }
            } else {
                Log.w(TAG, "WARNING: Null InputMethodManager");
            }

        } else {
            Log.w(TAG, "WARNING: null context in setShowPasswordKeyboard");
        }
    }

    /**
     * Toggles between login and register modes and swaps the button texts, title and visible
     * fields; each call reverses the previous one.
     */
    public void switchRegisterLoginDialog(View view) {

        TextView title = view.findViewById(R.id.loginStartSessionTxtVw);
        EditText rePassw = view.findViewById(R.id.loginRePasswEdtTxt);
        LinearLayout savePassw = view.findViewById(R.id.loginSavePassw);

        if (mIsLoginActive) {
            mIsLoginActive = false;
            mSignIn.setText(getResources().getString(R.string.login_to_register));
            savePassw.setVisibility(View.GONE);
            title.setText(getResources().getString(R.string.login_register));
            mUsernameView.setVisibility(View.VISIBLE);
            rePassw.setVisibility(View.VISIBLE);
            mRegister.setText(getResources().getString(R.string.login_login));
        } else {
            mIsLoginActive = true;
            mSignIn.setText(getResources().getString(R.string.login_sign_in));
            savePassw.setVisibility(View.VISIBLE);
            title.setText(getResources().getString(R.string.login_start_session));
            mUsernameView.setVisibility(View.GONE);
            rePassw.setVisibility(View.GONE);
            mRegister.setText(getResources().getString(R.string.login_register));
        }
    }

    /**
     * Skips the request entirely while mLoginTask is still set; with no network it shows an error
     * and never creates a task.
     */
    private void attemptLogin() {

        if (mLoginTask == null) {

            BaseActivity act = (BaseActivity) getActivity();
            if (!Toolbox.isNetworkAvailable(act)) {
                act.showErrorMessage(R.string.err_nonetwork);
            } else {
                act.showProgressDialog();
                SessionData sessionData = ClicBlueApp.fromContext(act).getSessionData();

                // *Using always the same server URL as default !
                String serverUrl = System.getProperty("clicblue.server.url", "https://middleware.provider.example/api/index.php");
                Log.d(TAG, "Using server URL: " + serverUrl);
                // The URL comes from the clicblue.server.url system property, or a fixed default
                // when that property is unset, and is set on the session before continueLogin,
                // which requires it.
                sessionData.setServerUrl(serverUrl);

                continueLogin();

            }
        } else {
            Log.w(TAG, "WARNING: avoiding double-login attempt");
        }
    }

    /**
     * This MUST be called only after setting the server URL into ClicBlueApp
     */
    public void continueLogin() {
        // Getting Username
        String userName = mUsernameView.getText().toString();
        // Getting Password
        String pass = mPasswordView.getText().toString();
        Log.d(TAG, "Attempting login username: " + userName);
        // Reads the field contents at call time; the task calls back on this dialog through the
        // LoginListener methods.
        mLoginTask = new LoginAsyncTask(getActivity(), userName, pass, this);
        mLoginTask.execute();
    }

    @Override
    public void onSuccessfulLogin(LoginDbjo user) {

        BaseActivity act = (BaseActivity) getActivity();
        if (act != null) {

            // Runs before any check on the returned user, so it happens even when the ID or
            // session key turns out to be null.
            ClicBlueApp.fromContext(act).getDataManager().initPreSession(act);

            act.hideProgressDialog();

            Long userId = user.getId();
            String sessKey = user.getSessionKey();

            // Both the ID and the session key are needed; if either is missing, an error is shown
            // and the dialog stays open for another try.
            if (userId != null && sessKey != null) {

                ClicBlueApp app = ClicBlueApp.fromContext(act);

                Log.d(TAG, "Double checking app initialization");
                // Ensures that the app is initialized at this point
                app.initialize(act);

                Log.d(TAG, "Setting user ID " + userId + " and session key");

                String userName = mUsernameView.getText().toString();
                String pass = mPasswordView.getText().toString();
                SessionData sess = app.getSessionData();
                sess.setUserName(userName);
                sess.setUserId(userId.toString());
                sess.setSessionKey(sessKey);

                // Storing last URL
                SharedPreferences.Editor editor = act.getPreferences(BaseActivity.MODE_PRIVATE).edit();
                // Keys are written to the activity's preferences, the same ones read back in
                // onCreateView.
                if (mReceivedUrl != null) {
                    editor.putString(EXTRA_URL, mReceivedUrl);
                }
                // Storing last Username
                editor.putString(EXTRA_USERNAME, userName);
                // Storing last Password if check is set
                if (mSavePasswChecked) {
                    editor.putString(EXTRA_PASSWORD, pass);
                } else {
                    // In SharedPreferences.Editor, putting null removes the key, so no password is
                    // prefilled next time.
                    editor.putString(EXTRA_PASSWORD, null);
                }
                editor.commit();

                // The dialog is dismissed before the host is told, so onLoginSuccessful runs with
                // the dialog already closing.
                dismiss();

                if (act instanceof SplashActivity) {
                    ((SplashActivity) act).onLoginSuccessful();
                }
            } else {
                Log.w(TAG, "Login failed. Null ID (" + userId + ") or session key (" + (sessKey == null ? "null" : "set") + "): " + user);
                act.showErrorMessage(R.string.err_loginfailedserver);
                mPasswordView.setEnabled(true);
            }
        } else {
            Log.e(TAG, "Dialog not attached to activity");
        }

        // Reset on every path, including a detached activity, so the next attempt is not blocked.
        mLoginTask = null;
    }

    @Override
    public void onFailedLogin(LoginDbjo user) {

        BaseActivity act = (BaseActivity) getActivity();

        if (act != null) {
            // Eventual clearing of erroneous URL data
            ClicBlueApp.fromContext(act).getSessionData().setServerUrl(null);
            SharedPreferences.Editor editor = act.getPreferences(BaseActivity.MODE_PRIVATE).edit();
            editor.putString(EXTRA_URL, null);
            editor.commit();

            act.hideProgressDialog();
            act.showErrorMessage(R.string.err_loginfailed);
        } else {
            Log.e(TAG, "Dialog not attached to activity");
        }
        mLoginTask = null;

        // Undoes the disabling done when ENTER was pressed and brings the keyboard back for
        // retyping.
        mPasswordView.setEnabled(true);
        setShowPasswordKeyboard(true);

    }

    /**
     * Finishes the host activity instead of only dismissing, which is what BACK does on either
     * login field.
     */
    private void closeApplication() {
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        } else {
            Log.e(TAG, "No attached activity to finish");
        }

    }

    private void attemptRegister() {

    }

}
