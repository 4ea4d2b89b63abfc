package com.tordeno.streaks.streaks_android_htn.views.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.tordeno.streaks.streaks_android_htn.HTApplication;
import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastReceiver;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The signed-out home: sign in with e-mail and password, create an account, or use Facebook.
 * Every path goes on to the signed-in screens when the connector announces a user.
 */
public class HTWelcomeActivity extends HTBaseActivity {

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mZipcode;
    private Button mSubmitButton;
    private Button mSwitchModeButton;
    private boolean mIsSignIn;

    // Sign-up and Facebook report only through this broadcast (and an error toast).
    private HTBroadcastReceiver userChangedReceiver = new HTBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HTUser user = NetworkConnector.getConnector().getUser();
            if (user != null) {
                showSignedIn(user);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        getSupportActionBar().hide();

        mFirstName = (EditText) findViewById(R.id.welcomeFirstName);
        mLastName = (EditText) findViewById(R.id.welcomeLastName);
        mEmail = (EditText) findViewById(R.id.welcomeEmail);
        mPassword = (EditText) findViewById(R.id.welcomePassword);
        mZipcode = (EditText) findViewById(R.id.welcomeZipcode);
        mSubmitButton = (Button) findViewById(R.id.welcomeSubmitButton);
        mSwitchModeButton = (Button) findViewById(R.id.welcomeSwitchModeButton);

        // After signing out the screen opens on the sign-in form.
        setSignIn(getIntent().getBooleanExtra("isSignIn", false) || getIntent().getBooleanExtra("logOut", false));

        registerReceiver(userChangedReceiver, new IntentFilter(HTBroadcastReceiver.BROADCAST_USER_CHANGED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(userChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Tells the launcher to close as well.
        setResult(RESULT_OK, new Intent().putExtra("onBackPressed" + HTWelcomeActivity.class.toString(), true));
        super.onBackPressed();
    }

    private void setSignIn(boolean isSignIn) {
        mIsSignIn = isSignIn;
        int signUpFields = isSignIn ? View.GONE : View.VISIBLE;
        mFirstName.setVisibility(signUpFields);
        mLastName.setVisibility(signUpFields);
        mZipcode.setVisibility(signUpFields);
        mSubmitButton.setText(isSignIn ? "SIGN IN" : "CREATE ACCOUNT");
        mSwitchModeButton.setText(isSignIn ? "New here? Create an account" : "Have an account? Sign in");
    }

    public void switchModeButtonClicked(View view) {
        setSignIn(!mIsSignIn);
    }

    public void submitButtonClicked(View view) {
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        HTApplication application = (HTApplication) getApplication();

        if (mIsSignIn) {
            application.authenticateWithAuthUsernameAndToken(email, password, new NetworkConnectorListener() {
                @Override
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                }

                @Override
                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                    NetworkConnector.getConnector().displayNetworkErrorForOperation(error, null, "Sign In");
                }
            });
        } else {
            JSONObject attributes = new JSONObject();
            try {
                attributes.put("first_name", mFirstName.getText().toString().trim());
                attributes.put("last_name", mLastName.getText().toString().trim());
                attributes.put("email_address", email);
                attributes.put("password", password);
                attributes.put("zipcode", mZipcode.getText().toString().trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            application.createAccountWithAttributes(attributes);
        }
    }

    public void facebookButtonClicked(View view) {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            ((HTApplication) getApplication()).loginViaFacebook(token.getToken());
        }
    }

    /** Goes on as the launcher routes a signed-in user, handing the launcher's request on. */
    private void showSignedIn(HTUser user) {
        Intent i;
        if (user.hasAffiliate()) {
            i = new Intent(this, HTAffiliateWelcomeActivity.class);
        } else {
            i = new Intent(this, HTTabActivity.class);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(i);
        finish();
    }
}
