/*
 * Fills five fields from the signed-in user held by NetworkConnector. On Save, it writes the
 * trimmed entries back onto that same user object and asks the model to save itself. On success it
 * carries an e-mail change into the sign-in name when the two matched, sets the user on the
 * connector again and closes the screen. On failure the screen stays open.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.HTAPITransaction;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;

/**
 * Edits the signed-in user's name, e-mail, city and zip code, and saves them to the server.
 */
public class HTEditProfileActivity extends HTBaseActivity {

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mCity;
    private EditText mZipcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Edit Profile");

        mFirstName = (EditText) findViewById(R.id.profileFirstName);
        mLastName = (EditText) findViewById(R.id.profileLastName);
        mEmail = (EditText) findViewById(R.id.profileEmail);
        mCity = (EditText) findViewById(R.id.profileCity);
        mZipcode = (EditText) findViewById(R.id.profileZipcode);

        // The connector must hold a signed-in user, because its fields are read with no null
        // check.
        HTUser user = NetworkConnector.getConnector().getUser();
        mFirstName.setText(user.getFirstName());
        mLastName.setText(user.getLastName());
        mEmail.setText(user.getEmail());
        mCity.setText(user.getCity());
        mZipcode.setText(user.getZipcode());
    }

    public void saveButtonClicked(View view) {
        final HTUser user = NetworkConnector.getConnector().getUser();
        // The e-mail is kept from before the edit so the sign-in name can be compared with the
        // address as it was.
        final String oldEmail = user.getEmail();
        // The edits go onto the connector's own user object before the request is sent.
        user.setFirstName(mFirstName.getText().toString().trim());
        user.setLastName(mLastName.getText().toString().trim());
        user.setEmail(mEmail.getText().toString().trim());
        user.setCity(mCity.getText().toString().trim());
        user.setZipcode(mZipcode.getText().toString().trim());

        // A failed save shows the server's message through the connector's request queue.
        user.save(new HTAPITransaction.APITransactionListener() {
            @Override
            public void onCompletion(boolean success) {
                if (success) {
                    // A user who signs in by e-mail signs in with the new one from now on.
                    if (oldEmail != null && oldEmail.equals(user.getCredentialUsername())) {
                        user.setCredentialUsername(user.getEmail());
                    }
                    // setUser is called after the sign-in name update, so the connector gets the
                    // user in its final state.
                    NetworkConnector.getConnector().setUser(user);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
