package com.tordeno.streaks.streaks_android_htn.views.tabs.challenges;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTBaseAdapter;
import com.tordeno.streaks.streaks_android_htn.views.components.HTChallengePointsBanner;
import com.tordeno.streaks.streaks_android_htn.views.tabs.starts.HTBrowseSmallStartActivity;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The first step of a new challenge: the kinds of challenge there are. The one picked becomes a
 * new challenge, starting tomorrow, that goes on to the choice of a start.
 */
public class HTChallengeTypesActivity extends HTBaseActivity {

    private JSONArray mTypes = new JSONArray();
    private HTBaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_types);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("New Challenge");

        mAdapter = new HTBaseAdapter(this) {
            @Override
            public int getCount() {
                return mTypes.length();
            }

            @Override
            public JSONObject getItem(int position) {
                return mTypes.optJSONObject(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.list_item_challenge_type, parent, false);
                JSONObject type = getItem(position);
                ((ImageView) v.findViewById(R.id.challengeTypeIcon)).setImageDrawable(HTChallenge.getIconForChallengeType(_context, type));
                ((TextView) v.findViewById(R.id.challengeTypeTitle)).setText(type.optString("title"));
                ((HTChallengePointsBanner) v.findViewById(R.id.challengeTypeBanner)).setChallengeType(type);
                return v;
            }
        };
        ListView list = (ListView) findViewById(R.id.challengeTypesList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typePicked(mTypes.optJSONObject(position));
            }
        });

        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener("challenges/types", null, "GET", "challengeTypes", true, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                mTypes = values.optJSONArray("aObjects");
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                NetworkConnector.getConnector().displayNetworkErrorForOperation(error, null, "Challenge Types");
            }
        });
    }

    private void typePicked(JSONObject type) {
        HTChallenge challenge = new HTChallenge();
        challenge.setType(type.optString("type"));
        challenge.setTitle(type.optString("title"));
        challenge.setQuantity(type.optInt("quantity"));
        challenge.setPointValue(type.optInt("points"));
        challenge.setStartedAt(DateTime.now().withTimeAtStartOfDay().plusDays(1).plusSeconds(1));
        startActivity(new Intent(this, HTBrowseSmallStartActivity.class).putExtra("challenge", challenge));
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
