package com.tordeno.streaks.streaks_android_htn.views.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordeno.streaks.streaks_android_htn.HTBaseFragment;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTActivity;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastReceiver;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTWorldActivityAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.PinnedHeaderListView;

/**
 * The Activity page: the community's feed, with high fives.
 */
public class HTWorldActivityFragment extends HTBaseFragment {

    private HTWorldActivityAdapter mAdapter;

    private HTBroadcastReceiver feedChangedReceiver = new HTBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PinnedHeaderListView listView = (PinnedHeaderListView) inflater.inflate(R.layout.fragment_list, container, false);
        mAdapter = new HTWorldActivityAdapter(getActivity(), new HTModelCollection("activity", HTActivity.class));
        listView.setAdapter(mAdapter);
        getActivity().registerReceiver(feedChangedReceiver,
                new IntentFilter(HTModelCollection.getCollectionNotificationName("activity")));
        return listView;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(feedChangedReceiver);
        super.onDestroyView();
    }
}
