/*
 * Shows one small start and lets the user commit to it or change the reminder settings of an
 * existing commitment. onCreate fills the header from the start, then shows either the options
 * layout, when a commitment exists, or the add button. Adding creates and saves a commitment while
 * also prompting for push; the _saved and _disableAfterSave flags let whichever of the save result
 * and a push decline arrives second turn notifications off. Option edits set _optionsChanged, and
 * back or home saves once, only when that flag is set, before finishing.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tordeno.streaks.streaks_android_htn.HTApplication;
import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTMutableModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.HTAPITransaction;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.VoidListener;
import com.tordeno.streaks.streaks_android_htn.utils.HTAnalytics;
import com.tordeno.streaks.streaks_android_htn.views.components.HTButton;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;
import com.kyleduo.switchbutton.SwitchButton;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class HTSmallStartActivity extends HTBaseActivity implements TimePickerDialog.OnTimeSetListener {

    private HTSmallStart start;
    private HTCommitment commitment;
    /**
     * Set by the notifications switch and the time button; saveCommitment saves only when this is
     * true.
     */
    private boolean _optionsChanged;

    private ActionMode mActionMode;
    /**
     * True once the add-time save has reported back, whether it succeeded or failed.
     */
    private boolean _saved;
    /**
     * Set when push is declined before the save returns, so the save callback turns notifications
     * off afterwards.
     */
    private boolean _disableAfterSave;

    private Context mContext;
    private Activity mActivity;
    private ImageView ivBackground;
    private HTTextView tvHeader;
    private HTTextView tvSnippet;
    private HTTextView tvActiveTennesseans;
    private HTTextView tvDescription;
    private LinearLayout addStreakLayout;
    private LinearLayout optionsLayout;
    private SwitchButton switchNotifications;
    private HTButton btnNotificationsTime;

    private MenuItem doneMenuItem;

    /**
     * Extra key under which the start's ID is returned to the caller when Done is tapped.
     */
    private final static String EXTRA_SMALL_START = "scrollToStart";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small_start);

        this._saved = false;
        this._disableAfterSave = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        start = getIntent().getExtras().getParcelable("start");
        Log.d("", start.toString());

        mActivity = this;
        mContext = this;

        ivBackground = findViewById(R.id.backgroundImageView);
        tvHeader = findViewById(R.id.smallStartHeaderText);
        tvSnippet = findViewById(R.id.smallStartSnippetText);
        tvActiveTennesseans = findViewById(R.id.activeTNText);
        tvDescription = findViewById(R.id.descriptionText);
        addStreakLayout = findViewById(R.id.addStreaksButtonLayout);
        optionsLayout = findViewById(R.id.optionsLayout);
        switchNotifications = findViewById(R.id.switchNotification);
        btnNotificationsTime = findViewById(R.id.notificationsTimeButton);

        NetworkConnector.getConnector().loadRemoteImage(mContext, start.getBlurredImageURL(), ivBackground, -1, true, 640, 1136, 4);
        tvHeader.setText(start.getName().toUpperCase());
        tvSnippet.setText(start.getSnippet());


        // A positive count is shown plus one, so 41 reads "42 Active Tennesseans". Zero or less
        // leaves the text empty and fetches the metrics instead.
        int activeTennesseans = start.getActiveTennesseans();
        if (activeTennesseans > 0) {
            activeTennesseans++;
            tvActiveTennesseans.setText(activeTennesseans + " Active Tennesseans");
        }
        else {
            tvActiveTennesseans.setText("");
            start.fetchMetricsWithListener(new HTSmallStart.MetricsFetchListener() {
                @Override
                public void onCompletion(Error error, JSONObject metrics) {

                    // optInt yields 0 when "total_commitments" is missing, so the label then reads
                    // 1 after the same plus one.
                    int activeTennesseans = metrics.optInt("total_commitments");
                    activeTennesseans += 1;

                    tvActiveTennesseans.setText(activeTennesseans + " Active Tennesseans");

                    // The fade-in goes through runOnUiThread, so it starts on the main thread
                    // whichever thread delivers the metrics.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                            fadeInAnimation.setFillAfter(true);
                            fadeInAnimation.setDuration(300);
                            tvActiveTennesseans.startAnimation(fadeInAnimation);
                        }
                    });
                }
            });

        }

        tvDescription.setText(Html.fromHtml(start.getDescriptionText()));

        HTUser user = NetworkConnector.getConnector().getUser();
        commitment = user.getCommitmentForStart(start);

        // On first layout, visibility is set without animation.
        if (commitment != null) {
            showView(optionsLayout, true, false);
            showView(addStreakLayout, false, false);
            populateOptionsForCommitment();
        }
        else {
            showView(optionsLayout, false, false);
            showView(addStreakLayout, true, false);
        }

        // The listener is registered after populateOptionsForCommitment, and programmatic updates
        // use setCheckedImmediatelyNoEvent, so only user toggles mark the options as changed.
        switchNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                _optionsChanged = true;
                commitment.setNotificationsEnabled(isChecked);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void populateOptionsForCommitment() {
        String notificationTime = getNotificationTimeString();

        switchNotifications.setCheckedImmediatelyNoEvent(commitment.isNotificationsEnabled());
        btnNotificationsTime.setText(notificationTime);
    }

    private String getNotificationTimeString() {
        DateTime time = getLocalNotificationTime();

        // 11:45PM
        // 12:45AM
        // 5:45AM
        return DateTimeFormat.forPattern("h:mmaa").print(time).toUpperCase();
    }

    /**
     * Converts the stored seconds to hours and keeps only a whole or an exact half hour. 57600
     * gives 16.0, which is 16:00, and 59400 gives 16.5, which is 16:30; any other fraction is
     * dropped. LocalTime needs the whole hours to be 0–23. The result is that time on today's
     * date.
     */
    private DateTime getLocalNotificationTime() {

        long seconds = commitment.getNotificationsTimeSecondsInLocale();
        double hours = seconds/3600.0;
        int minutes = 0;

        // If the time has 1/2 an hour, account for the 1/2 hr
        if ((hours - (int)hours) == 0.5) {
            minutes = 30;
        }

        LocalTime time = new LocalTime((int)hours, minutes);
        return time.toDateTimeToday();
    }

    /**
     * Marks the options as changed before the picker opens, so a save on leaving happens even if
     * no time is picked. The picker starts at the current reminder time.
     */
    public void notificationsTimeButtonClicked(View v) {
        _optionsChanged = true;

        DateTime time = getLocalNotificationTime();

        DialogFragment newFragment = HTTimePickerFragment.newInstance(time.getHourOfDay(), time.getMinuteOfHour());
        newFragment.show(getSupportFragmentManager(), "timePicker");

    }

    /**
     * doneMenuItem is assigned only in onCreateOptionsMenu, so the menu must have been created
     * first.
     */
    private void showDoneButton(boolean show) {
        doneMenuItem.setVisible(show);
    }

    public void addStreakButtonClicked(View v) {

        // At 18 or more commitments the add is refused with a toast.
        if (NetworkConnector.getConnector().getUser().getCommitments().getCount() >= 18) {
            Toast.makeText(mContext, "Please remove a small start from ‘My Streaks’ before attempting to add another", Toast.LENGTH_SHORT).show();
        }
        else {
            // ensure that a commitment is created, with its default parameters.
            commitment = new HTCommitment();
            commitment.setStart(start);
            commitment.setNotificationsFrequency(start.getSuggestedFrequency());
            commitment.setNotificationsEnabled(true);
            // 4 PM
            commitment.setNotificationsTimeSecondsInLocale(57600);

            // then, add it locally
            HTUser user = NetworkConnector.getConnector().getUser();
            // The commitment joins the user's list before the server confirms it; the failure
            // branch below removes it again.
            user.getCommitments().addItem(commitment);

            // reset save state
            this._saved = false;
            // Both flags are cleared before the save and the push prompt start, so state left by
            // an earlier add cannot trigger an early disable.
            this._disableAfterSave = false;

            // push to api
            commitment.save(new HTAPITransaction.APITransactionListener() {
                @Override
                public void onCompletion(boolean success) {

                    // Set on success and on failure alike, which tells the push-decline listener
                    // that the save has returned.
                    HTSmallStartActivity.this._saved = true;

                    // On failure the add button is shown again, the entry added to the user's
                    // commitments above is taken out of that list and the field is cleared.
                    if (!success) {
                        showView(optionsLayout, false, true);
                        showView(addStreakLayout, true, true);
                        HTMutableModelCollection commitments = NetworkConnector.getConnector().getUser().getCommitments();
                        commitments.removeItemAtIndex(commitments.getAll().indexOf(commitment));
                        commitment = null;
                    }
                    else {

                        //-- if notifications were rejected, now we can disable them.
                        if (HTSmallStartActivity.this._disableAfterSave) {
                            HTSmallStartActivity.this.disableCommitmentNotifications();
                        }
                    }
                }
            });

            // push prompt
            ((HTApplication)getApplication()).promptForPushWithDeclineListener(new VoidListener() {
                @Override
                public void onCompletion() {

                    // If the save has returned, notifications go off now; otherwise the flag hands
                    // the job to the save callback, so the second save starts only after the first
                    // one ends.
                    if (HTSmallStartActivity.this._saved) {
                        //-- the save is done, so immediately disable
                        HTSmallStartActivity.this.disableCommitmentNotifications();
                    }
                    else {
                        //-- disable after save
                        HTSmallStartActivity.this._disableAfterSave = true;
                    }
                }
            });

            // update UI
            populateOptionsForCommitment();
            // The options replace the add button before the save result is known; a failure fades
            // them back.
            showView(optionsLayout, true, true);
            showView(addStreakLayout, false, true);

            // Records the start's name with the commit event and increments the added-starts count
            // by 1.
            JSONObject properties = new JSONObject();
            try {
                properties.put("Start Name", start.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HTAnalytics.getInstance(mContext).trackProperty("Committed to Start", properties);
            HTAnalytics.getInstance(mContext).incrementProperty("Starts Added", 1.0);

            // update UX
            showDoneButton(true);
        }
    }

    /**
     * setCheckedImmediatelyNoEvent keeps the change listener from firing and setting
     * _optionsChanged; the save then runs without a completion listener.
     */
    private void disableCommitmentNotifications() {
        // Without push registration, reminders cannot reach the device, so they are turned off.
        commitment.setNotificationsEnabled(false);
        switchNotifications.setCheckedImmediatelyNoEvent(false);
        commitment.save(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_small_start, menu);

        // Done stays hidden until a commitment is added on this screen.
        doneMenuItem = menu.findItem(R.id.action_done);
        doneMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                    // Home behaves like back: it saves if needed, then closes.
                    saveCommitment();
                break;

            // Returns the start's ID with RESULT_OK for the caller to use. Unlike home and back,
            // this path does not go through saveCommitment.
            case R.id.action_done: {

                Intent it = new Intent();
                it.putExtra(EXTRA_SMALL_START, this.start.getID());
                this.setResult(RESULT_OK, it);
                this.finish();
            }
            break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * The save has no listener, and the activity finishes at once without waiting for its result.
     */
    private void saveCommitment() {
        if (this._optionsChanged) {
            commitment.save(null);
        }

        this.finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, because saveCommitment finishes the activity itself.
        saveCommitment();
    }

    /**
     * Without animation, visibility changes at once. With animation, alpha fades to 1 or 0 over
     * the platform's medium animation time, and visibility is applied when the fade ends. Hiding
     * uses INVISIBLE, so the view keeps its space in the layout.
     */
    private void showView(final View v, final boolean show, boolean animated) {

        if (!animated) {
            v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

            v.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

        int minutes = 0;

        // Snaps to whole or half hours: minutes 0–15 and 45–60 become :00 of the same hour, and
        // 16–44 become :30. Example: 7:50 becomes 7:00 and 7:20 becomes 7:30.
        if (minute >= 0 && minute <= 15 || minute >= 45 && minute <= 60)
            minutes = 0;
        else
            minutes = 30;

        // Moves the picker to the snapped time so it shows what gets stored.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minutes);

        double hours = hour + (minutes == 30 ? 0.5 : 0);

        // Example: 19:30 gives 19.5 × 3600 = 70200 seconds, and 16:00 gives 57600, the default set
        // on add.
        long seconds = (long)(hours * 60 * 60);

        commitment.setNotificationsTimeSecondsInLocale(seconds);

        // The label is rebuilt from the stored seconds through getLocalNotificationTime, the same
        // conversion used when the screen opens.
        String notificationTime = getNotificationTimeString();
        btnNotificationsTime.setText(notificationTime);
    }
}
