/*
 * Collects domain, user id and password, prefilled from the stored domain and saved preferences,
 * and logs in through ApiManager when the button is pressed and none of the fields is empty. The
 * domain is saved before the login call, results are moved to the UI thread, success opens
 * TrackingMapActivity and finishes this screen, and failure hides the progress and shows the
 * message. The static start helpers launch this screen with clear-top and single-top flags;
 * start() also sets error code 5, which handleIntent answers by finishing the activity.
 */
package com.miraria.trackcargps.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.miraria.trackcargps.R;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.common.AppUtils;
import com.miraria.trackcargps.common.BaseActivity;
import com.miraria.trackcargps.service.api.ApiManager;
import com.miraria.trackcargps.ui.home.TrackingMapActivity;

/**
 * Registered as the login button's click listener in onCreate.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText domainInput;
    private EditText userIdInput;
    private EditText passwordInput;
    private Button loginButton;
    /**
     * These three fields keep the values captured by attemptLogin so performLogin can send them.
     */
    private String domain;
    private String userId;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        domainInput = findViewById(R.id.ed_domain);
        userIdInput = findViewById(R.id.ed_userid);
        passwordInput = findViewById(R.id.ed_pass);
        loginButton = findViewById(R.id.bt_login);

        loginButton.setOnClickListener(this);

        loadSavedCredentials();
        // The launching intent is checked here as well as in onNewIntent, so an intent carrying
        // error code 5 finishes the screen on first creation too.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the single-top flag, a launch that finds this activity already on top arrives here
        // instead of in onCreate.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Progress is hidden and any in-flight login is cancelled through ApiManager when the
        // screen goes away.
        hideProgress();
        ApiManager.getInstance(this).cancelLogin();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login:
                attemptLogin();
                break;
        }
    }

    private void handleIntent(Intent intent) {
        // A missing extra reads as 0, so only intents that explicitly carry code 5 close the
        // screen.
        if (intent.getIntExtra("com.miraria.trackcargps.extra.error.code", 0) == 5) {
            finish();
        }
    }

    private void loadSavedCredentials() {
        // The domain field is filled from the domain that performLogin stored.
        domainInput.setText(ApiManager.getInstance(this).getDomain());
        userIdInput.setText(AppPreferences.getUserId());
        passwordInput.setText(AppPreferences.getPassword());
    }

    private void attemptLogin() {
        domain = domainInput.getText().toString();
        userId = userIdInput.getText().toString();
        password = passwordInput.getText().toString();

        // One empty field, for example a blank password, shows a toast and sends no request.
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
            AppUtils.showToast(this, getString(R.string.common_field_missing));
        } else {
            performLogin();
        }
    }

    private void performLogin() {
        // Progress stays visible until onError or onLoginSuccess hides it.
        showProgress();
        // The domain is stored before the login call is issued.
        ApiManager.getInstance(this).setDomain(domain);
        ApiManager.getInstance(this).login(this, userId, password, new ApiManager.LoginCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoginSuccess();
                    }
                });

            }

            @Override
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        AppUtils.showToast(LoginActivity.this, message);
                    }
                });
            }

        });
    }

    private void onLoginSuccess() {
        // The map is started before finish so the task is not left empty between the two screens.
        startActivity(new Intent(this, TrackingMapActivity.class));
        hideProgress();
        finish();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing login screen, NEW_TASK lets a
        // non-activity context start it, and SINGLE_TOP routes the intent to onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("com.miraria.trackcargps.extra.internal", true);
        intent.putExtra("com.miraria.trackcargps.extra.notautologin", true);
        intent.putExtra("com.miraria.trackcargps.extra.error.code", 5);

        context.startActivity(intent);
    }

    /**
     * Uses the same flags as start() but adds no extras, so handleIntent does not finish the
     * screen.
     */
    public static void startClearTask(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

}
