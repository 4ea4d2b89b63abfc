package com.tordeno.streaks.streaks_android_htn.views.tabs.challenges;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTPickFriendsAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Picks the friends to challenge: people from the user's earlier challenges ("recent") and the
 * people the user follows. Next makes the user (creator, accepted) and the picked people (invited)
 * the contenders and opens the challenge to confirm.
 */
public class HTPickFriendsActivity extends HTBaseActivity {

    private HTChallenge challenge;
    private HTPickFriendsAdapter adapter;
    private PinnedHeaderListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_friends);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Pick Friends");
        challenge = getIntent().getParcelableExtra("challenge");
        mListView = (PinnedHeaderListView) findViewById(android.R.id.list);

        final HTUser user = NetworkConnector.getConnector().getUser();
        HTModelCollection.RefreshListener populate = new HTModelCollection.RefreshListener() {
            @Override
            public void onCompletion(boolean success) {
                adapter = new HTPickFriendsAdapter(HTPickFriendsActivity.this,
                        getRecentContenders(user), user.getFollowing().getAllCached());
                mListView.setAdapter(adapter);
            }
        };
        user.getChallenges().refreshWithListener(populate);
        user.getFollowing().refreshWithListener(populate);
    }

    /** The other contenders of the user's earlier challenges, each once. */
    private static ArrayList<HTModel> getRecentContenders(HTUser user) {
        LinkedHashMap<String, HTModel> recent = new LinkedHashMap<>();
        for (HTModel model : user.getChallenges().getAllCached()) {
            for (HTChallengeUser participant : ((HTChallenge) model).getParticipants()) {
                if (!participant.getID().equalsIgnoreCase(user.getID())) {
                    recent.put(participant.getID(), participant);
                }
            }
        }
        return new ArrayList<>(recent.values());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pick_friends, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next && adapter != null) {
            HTUser user = NetworkConnector.getConnector().getUser();
            HTChallengeUser creator = new HTChallengeUser(user);
            creator.setStatus(HTChallenge.CHALLENGE_STATUS_ACCEPTED);
            ArrayList<HTChallengeUser> participants = new ArrayList<>();
            participants.add(creator);
            for (HTChallengeUser picked : adapter.getSelectedParticipants()) {
                picked.setStatus(HTChallenge.CHALLENGE_STATUS_INVITED);
                participants.add(picked);
            }
            challenge.setParticipants(participants);
            challenge.setCreator(user);
            startActivity(new Intent(this, HTChallengeDetailsActivity.class).putExtra("challenge", challenge));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
