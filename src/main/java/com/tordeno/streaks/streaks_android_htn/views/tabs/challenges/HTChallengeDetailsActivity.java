package com.tordeno.streaks.streaks_android_htn.views.tabs.challenges;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;
import com.tordeno.streaks.streaks_android_htn.models.HTCheckIn;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.HTAPITransaction;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.utils.HTAnalytics;
import com.tordeno.streaks.streaks_android_htn.utils.Utilities;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTChallengeDetailsAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.PinnedHeaderListView;
import com.tordeno.streaks.streaks_android_htn.views.components.HTButton;
import com.tordeno.streaks.streaks_android_htn.views.components.HTChallengeDetailExpiredTableHeaderView;
import com.tordeno.streaks.streaks_android_htn.views.components.HTChallengeDetailInviteTableHeaderView;
import com.tordeno.streaks.streaks_android_htn.views.components.HTChallengeDetailNormalTableHeaderView;
import com.tordeno.streaks.streaks_android_htn.views.components.HTChallengeDetailTableHeaderView;
import com.tordeno.streaks.streaks_android_htn.views.components.HTChallengeDetailWinnerTableHeaderView;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;
import com.tordeno.streaks.streaks_android_htn.views.tabs.profile.HTUserDetailsActivity;
import com.tordeno.streaks.streaks_android_htn.views.tabs.starts.HTSmallStartActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;

public class HTChallengeDetailsActivity extends HTBaseActivity {

    private  Context mContext;
    private  Activity mActivity;

    private PinnedHeaderListView mListView;
    private HTChallenge challenge;
    private ProgressDialog dialog;
    private View vFooter;
    private HTChallengeDetailTableHeaderView vHeaderExpired;
    private HTChallengeDetailTableHeaderView vHeaderNormal;
    private HTChallengeDetailTableHeaderView vHeaderInvite;
    private HTChallengeDetailTableHeaderView vHeaderWinner;
    private HTChallengeDetailTableHeaderView listViewHeader;
    private MenuItem startChallengeMenuItem, overflowMenuItem;
    private HTButton btnStartChallenge;
    private View mProgressView;
    private HTChallengeDetailsAdapter adapterView;
    private AlertDialog howToWinDialog;
    private boolean isStarting;
    private final String OVERFLOW_LEAVE_CHALLENGE = "Leave Challenge";
    private final String OVERFLOW_VIEW_START = "View Small Start";

    private boolean showScoreboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity = this;
        // The activity itself, so that the header views' android:onClick handlers reach it.
        mContext = mActivity;
        mListView = (PinnedHeaderListView) findViewById(android.R.id.list);

        if (getIntent().hasExtra("challenge")) {
            Bundle bundle = getIntent().getExtras();
            bundle.setClassLoader(getClassLoader());
            challenge = bundle.getParcelable("challenge");
        }

        vHeaderExpired = new HTChallengeDetailExpiredTableHeaderView(mContext);
        vHeaderNormal = new HTChallengeDetailNormalTableHeaderView(mContext);
        vHeaderInvite = new HTChallengeDetailInviteTableHeaderView(mContext);
        vHeaderWinner = new HTChallengeDetailWinnerTableHeaderView(mContext);


        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        vFooter = LayoutInflater.from(this).inflate(R.layout.footer_challenge_detail, null);

        btnStartChallenge = (HTButton) vFooter.findViewById(R.id.challengeStartButton);
        mListView.addFooterView(vFooter);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("How to Win");

        LinearLayout textContainer = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textContainer.setLayoutParams(params);

        TextView msg = new TextView(this);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tvParams.setMargins(Utilities.getDensityPixels(15, mContext), Utilities.getDensityPixels(5, mContext), Utilities.getDensityPixels(15, mContext), Utilities.getDensityPixels(5, mContext));
        msg.setLayoutParams(tvParams);
        msg.setTextColor(Color.BLACK);
        msg.setGravity(Gravity.CENTER);

        String tips = challenge.getStart().getDescriptionText().replace("DO THIS DAILY", "");
        msg.setText(Html.fromHtml("<html><b>The Challenge</b><br>"+challenge.getTitle()+"<br><br><b>Do This Daily</b><br>"
                +challenge.getStart().getName()+": "+challenge.getStart().getSnippet()+"<br><br><b>Tips</b><br>"+tips+"</html>"));

        textContainer.addView(msg);

        builder.setView(textContainer);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        howToWinDialog = builder.create();

    }


    PinnedHeaderListView.OnItemClickListener itemClickListener = new PinnedHeaderListView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
            if (id >= 0)
            {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
                HTChallengeDetailsAdapter detailsAdapter = (HTChallengeDetailsAdapter) headerAdapter.getWrappedAdapter();
                userListItemClicked(detailsAdapter, section, position);

            }
        }

        @Override
        public void onSectionClick(AdapterView<?> parent, View view, int section, long id) {
        }
    };

    protected void userListItemClicked(HTChallengeDetailsAdapter adapter, int section, int position)
    {
        // Launch user details
        HTUser user = (HTUser) adapter.getItem(section, position);
        if(user != null)
        {
            mActivity.startActivity(new Intent(mActivity,
                    HTUserDetailsActivity.class).putExtra("user", user));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        populate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    private void populate() {

        mListView.removeHeaderView(listViewHeader);
        listViewHeader = null;

        HTChallengeUser challengeUser = challenge.getCurrentUser();

        btnStartChallenge.setVisibility(View.VISIBLE);
        showScoreboard = true;
        if (!challenge.isSaved() || challenge.isNotStarted()) {
            showScoreboard = false;
        }

        if(challenge.getEndedAt() != null && challenge.hasEndedByUser()){
            listViewHeader = vHeaderWinner;
        } else if(challenge.getEndedAt() != null){
            listViewHeader = vHeaderExpired;
        } else {
            if(challengeUser.getClass().equals(HTChallengeUser.class)) {
                if(challengeUser.getStatus() != null && challengeUser.getStatus().equalsIgnoreCase("invited")) {
                    listViewHeader = vHeaderInvite; // User is invited
                } else {
                    listViewHeader = vHeaderNormal; // User has accepted, resigned or declined?
                }
            } else {
                listViewHeader = vHeaderNormal; // HTUser is creator of challenge
            }
        }

        hideStartChallengeMenuButton(true);
        hideOverflowMenuButton(true);
        if (challenge.isSaved()) {
            hideStartChallengeMenuButton(true);
            hideOverflowMenuButton(false);
            mActivity.setTitle("Challenge");
            btnStartChallenge.setVisibility(View.GONE);

        } else { //Challenge has not yet begun and needs to be confirmed
            hideStartChallengeMenuButton(false);
            hideOverflowMenuButton(true);
            mActivity.setTitle("Confirm Challenge");
        }


        listViewHeader.setChallenge(challenge);

        ArrayList<HTChallengeUser> sortedParticipants = getParticipants();



        adapterView = new HTChallengeDetailsAdapter(mActivity, challenge, sortedParticipants, showScoreboard);

        mListView.setAdapter(adapterView);
        mListView.addHeaderView(listViewHeader, null, true);

        mListView.setOnItemClickListener(itemClickListener);
    }

    private void hideStartChallengeMenuButton(boolean hide){
        if(startChallengeMenuItem != null){
            startChallengeMenuItem.setVisible(! hide);
        }
    }


    private void hideOverflowMenuButton(boolean hide){
        if(overflowMenuItem != null){
            overflowMenuItem.setVisible(!hide);
        }
    }

    private ArrayList<HTChallengeUser> getParticipants(){
        ArrayList<HTChallengeUser> arr = (ArrayList<HTChallengeUser>) challenge.getParticipants().clone();

        Collections.sort(arr, new Comparator<HTModel>() {
            public int compare(final HTModel obj1, final HTModel obj2) {
                int comparison = 0;
                if(obj1.getClass().equals(HTChallengeUser.class) && obj2.getClass().equals(HTChallengeUser.class)) {

                    HTChallengeUser user1 = (HTChallengeUser) obj1;
                    HTChallengeUser user2 = (HTChallengeUser) obj2;

                    if (user1.getStatus() != null && (user1.getStatus().equalsIgnoreCase("resigned") || user1.getStatus().equalsIgnoreCase("declined"))) {
                        // Two who left are equal.
                        comparison = (user2.getStatus() != null && (user2.getStatus().equalsIgnoreCase("resigned") || user2.getStatus().equalsIgnoreCase("declined"))) ? 0 : 1;
                    } else if (user2.getStatus() != null && (user2.getStatus().equalsIgnoreCase("resigned") || user2.getStatus().equalsIgnoreCase("declined"))) {
                        comparison = -1;
                    } else {

                        HTCheckIn checkIn1 = user1.getLastCheckIn();
                        Integer seriesLength1 = 0;
                        if (checkIn1 != null) {
                            seriesLength1 = checkIn1.getSeriesLength();
                        }
                        HTCheckIn checkIn2 = user2.getLastCheckIn();
                        Integer seriesLength2 = 0;
                        if (checkIn2 != null) {
                            seriesLength2 = checkIn2.getSeriesLength();
                        }
                        comparison = seriesLength2.compareTo(seriesLength1);
                    }
                }

                return comparison;
            }
        });

        // Move creator to top if challenge hasn't started yet
        if(challenge.isNotStarted()){
            HTChallengeUser u = null;
            for (HTChallengeUser other: arr) {
                if(challenge.hasCreator()
                        && other.getID().equalsIgnoreCase(challenge.getCreator().getID())){
                    u = other;
                    break;
                }
            }
            if(u != null){
                arr.remove(u);
                arr.add(0, u);
            }
        }

        return arr;
    }

    private void updateChallengeStatus(String status) {
        dialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(challenge.getResourcePath(), params, "PUT", "updateChallengeStatus", false, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                dialog.hide();
                challenge.updateWithResourceJSON(values);
                populate();
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                NetworkConnector.getConnector().displayNetworkErrorForOperation(error, null, "RSVP");
                dialog.hide();
            }
        });

    }

    public void rebootChallengeButtonClicked(View v){
        RebootChallengeTask task = new RebootChallengeTask(challenge);
        task.execute();
    }

    public void startChallengeButtonClicked(View v){
        startChallenge();
    }

    private void startChallenge() {

        final HTUser user = NetworkConnector.getConnector().getUser();

        if (!isStarting) {
            isStarting = true;
            challenge.setParent(user.getChallenges());
            challenge.setCreator(user);

            challenge.save(new HTAPITransaction.APITransactionListener() {
                @Override
                public void onCompletion(boolean success) {
                    isStarting = false;

                    if (success) {

                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("Type", challenge.getType());
                            properties.put("Title", challenge.getTitle());
                            properties.put("Quantity", challenge.getQuantity());
                            properties.put("Participant Count", challenge.getParticipants().size());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        HTAnalytics.getInstance(mContext).trackProperty("Created Challenge", properties);

                        HTUser user = NetworkConnector.getConnector().getUser();
                        user.getChallenges().addItem(challenge);

                        Toast.makeText(getBaseContext(),"We've sent invitations to the other contenders. Good luck!", Toast.LENGTH_SHORT).show();

                        Intent backToChallenges = new Intent(getBaseContext(), HTTabActivity.class);
                        backToChallenges.putExtra("openToChallenges", "true");
                        backToChallenges.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear intent stack up to HTTabActivity
                        startActivity(backToChallenges);

                    }
                }
            });
        }
    }

    private void leaveChallengeButtonClicked() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Type", challenge.getType());
            properties.put("Title", challenge.getTitle());
            properties.put("Quantity", challenge.getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HTAnalytics.getInstance(mContext).trackProperty("Left Challenge", properties);

        dialog.setMessage("Leaving...");
        updateChallengeStatus("resigned");
    }

    public void declineChallengeButtonClicked(View v) {
        Log.d("", "declineChallengeButtonClicked");

        JSONObject properties = new JSONObject();
        try {
            properties.put("Type", challenge.getType());
            properties.put("Title", challenge.getTitle());
            properties.put("Quantity", challenge.getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HTAnalytics.getInstance(mContext).trackProperty("Declined Challenge", properties);

        dialog.setMessage("Declining...");
        updateChallengeStatus("declined");
    }

    public void acceptChallengeButtonClicked(View v) {
        Log.d("", "acceptChallengeButtonClicked");

        JSONObject properties = new JSONObject();
        try {
            properties.put("Type", challenge.getType());
            properties.put("Title", challenge.getTitle());
            properties.put("Quantity", challenge.getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HTAnalytics.getInstance(mContext).trackProperty("Accepted Challenge", properties);

        dialog.setMessage("Accepting...");
        updateChallengeStatus("accepted");
    }

    public void howToWinButtonClicked(View v) {
        Log.d("", "howToWinButtonClicked");
        howToWinDialog.show();
    }

    private void showOverflowDialog(){

        ArrayList<String> menuItems = new ArrayList<>();

        HTChallengeUser challengeUser = challenge.getCurrentUser();
        if(challengeUser.getClass().equals(HTChallengeUser.class)){
            if(challengeUser.getStatus() != null && challengeUser.getStatus().equalsIgnoreCase("accepted")){
                menuItems.add(OVERFLOW_LEAVE_CHALLENGE);
            }
        }

        menuItems.add(OVERFLOW_VIEW_START);

        final CharSequence[] items = menuItems.toArray(new CharSequence[menuItems.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item
                String item = items[which].toString();
                if(item.equalsIgnoreCase(OVERFLOW_LEAVE_CHALLENGE)){
                    showLeaveChallengeDialog();
                } else if(item.equalsIgnoreCase(OVERFLOW_VIEW_START)){
                    showSmallStart();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void showSmallStart(){
        Intent i = new Intent(mActivity, HTSmallStartActivity.class).putExtra("start", this.challenge.getStart());
        mActivity.startActivityForResult(i, 1);

    }
    private void showLeaveChallengeDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Are you sure?");
        builder.setMessage("This action cannot be undone!");
        builder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                leaveChallengeButtonClicked();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    public void onBackPressed(){
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_challenge_details, menu);
        startChallengeMenuItem = menu.findItem(R.id.action_start);
        overflowMenuItem = menu.findItem(R.id.action_overflow);
        hideStartChallengeMenuButton(true);
        hideOverflowMenuButton(true);
        populate();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_start:
                startChallenge();
                break;
            case R.id.action_overflow:
                showOverflowDialog();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }


    private class RebootChallengeTask extends AsyncTask<Void, Void, HTChallenge> {

        HTChallenge rebootChallenge;

        public RebootChallengeTask(HTChallenge challenge) {
            rebootChallenge = challenge;
        }

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(HTChallengeDetailsActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected HTChallenge doInBackground(Void... params) {

            HTChallenge clone = new HTChallenge();
            //Clone important values
            clone.setStart(rebootChallenge.getStart());
            clone.setTitle(rebootChallenge.getTitle());
            clone.setQuantity(rebootChallenge.getQuantity());
            clone.setType(rebootChallenge.getType());
            clone.setPointValue(rebootChallenge.getPointValue());

            //Clone participants without calling save
            ArrayList<HTChallengeUser> participants = new ArrayList<>();
            for (HTChallengeUser u : rebootChallenge.getParticipants()) {
                try {
                    HTChallengeUser cloneU = new HTChallengeUser(new JSONObject(u.getResourceJson()));
                    cloneU.setStatus(null);
                    cloneU.setCheckIns(null);

                    participants.add(cloneU);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            clone.setParticipants(participants);

            DateTime date = DateTime.now();
            date = date.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
            DateTime nextDay = date.plus(new Duration(DateTimeConstants.MILLIS_PER_DAY));
            nextDay = nextDay.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(1);

            clone.setStartedAt(nextDay);

            return clone;
        }

        @Override
        protected void onPostExecute(HTChallenge clonedChallenge) {
            progressDialog.dismiss();
            Intent i = new Intent(mActivity, HTChallengeDetailsActivity.class).putExtra("challenge", clonedChallenge);
            mActivity.startActivityForResult(i, 4);
        }

    }

}
