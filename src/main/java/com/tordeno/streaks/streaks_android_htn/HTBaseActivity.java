package com.tordeno.streaks.streaks_android_htn;

import android.support.v7.app.AppCompatActivity;

/**
 * Shared base for the app's screens; it adds nothing beyond the AppCompat activity and its action
 * bar.
 */
public class HTBaseActivity extends AppCompatActivity {

    public HTBaseActivity() {
    }

}
