package com.tordeno.streaks.streaks_android_htn.views.tabs.challenges;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.tordeno.streaks.streaks_android_htn.HTBaseFragment;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastReceiver;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTChallengesAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.PinnedHeaderListView;

import java.util.ArrayList;

/**
 * The Challenges page: the user's challenges in three sections (pending invitations, active,
 * past), kept up to date with the challenges collection. Its menu starts a new challenge.
 */
public class HTChallengesFragment extends HTBaseFragment {

    private PinnedHeaderListView mListView;

    private HTBroadcastReceiver challengesChangedReceiver = new HTBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a failed sign-in check there is no user, and the tabs give way to the welcome.
            if (NetworkConnector.getConnector().getUser() != null) {
                populate();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = (PinnedHeaderListView) inflater.inflate(R.layout.fragment_list, container, false);
        mListView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                HTChallenge challenge = (HTChallenge) ((HTChallengesAdapter) adapterView.getAdapter()).getItem(section, position);
                startActivity(new Intent(getActivity(), HTChallengeDetailsActivity.class).putExtra("challenge", challenge));
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
            }
        });
        setHasOptionsMenu(true);
        getActivity().registerReceiver(challengesChangedReceiver,
                new IntentFilter(HTModelCollection.getCollectionNotificationName("challenges")));
        populate();
        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also on coming back from a challenge that was accepted, declined or left there.
        NetworkConnector.getConnector().getUser().getChallenges().refresh();
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(challengesChangedReceiver);
        super.onDestroyView();
    }

    private void populate() {
        mListView.setAdapter(new HTChallengesAdapter(getActivity(),
                splitIntoSections(NetworkConnector.getConnector().getUser().getChallenges().getAllCached())));
    }

    /** Section 0: open invitations; 1: active; 2: ended, declined or left. */
    static ArrayList<ArrayList<HTChallenge>> splitIntoSections(ArrayList<HTModel> challenges) {
        ArrayList<ArrayList<HTChallenge>> sections = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            sections.add(new ArrayList<HTChallenge>());
        }
        for (HTModel model : challenges) {
            HTChallenge challenge = (HTChallenge) model;
            String status = challenge.getCurrentUserStatus();
            if (challenge.getEndedAt() != null || HTChallenge.CHALLENGE_STATUS_DECLINED.equalsIgnoreCase(status)
                    || HTChallenge.CHALLENGE_STATUS_RESIGNED.equalsIgnoreCase(status)) {
                sections.get(2).add(challenge);
            } else if (HTChallenge.CHALLENGE_STATUS_INVITED.equalsIgnoreCase(status)) {
                sections.get(0).add(challenge);
            } else {
                sections.get(1).add(challenge);
            }
        }
        return sections;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_challenges, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_challenge) {
            startActivity(new Intent(getActivity(), HTChallengeTypesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
