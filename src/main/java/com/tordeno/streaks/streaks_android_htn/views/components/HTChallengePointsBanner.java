/*
 * Shows a challenge's point value as a grouped number in a banner inflated from its own layout.
 * Points come either from an HTChallenge, by its type, or from a JSON challenge type with an
 * optional points field. When no number can be worked out, the fixed text "Streak x 300" is shown
 * instead.
 */
package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class HTChallengePointsBanner extends RelativeLayout {
    /**
     * private variables
     */
    private HTTextView tvPoints;
    private ImageView ivIcon;
    private Context mContext;


    /**
     * initializers
     */

    public HTChallengePointsBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init(context, attrs, 0);
    }

    public HTChallengePointsBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.init(context, attrs, defStyle);
    }

    /**
     * actions
     */

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout becomes this view's children and inflate returns this
        // view, so the two lookups below search the banner's own content.
        View v = inflater.inflate(R.layout.container_challenge_points_banner, this, true);
        tvPoints = (HTTextView)v.findViewById(R.id.challenge_point_count);
        ivIcon = (ImageView)v.findViewById(R.id.point_icon);
    }

    public void setChallenge(HTChallenge challenge) {

        // Types are compared without case; any type other than the two handled falls through to
        // the streak text.
        if (challenge.getType().equalsIgnoreCase("first-to-habit")) {
            // A fixed 35 × 300 = 10500 points, shown as "10,500".
            int points = 35 * 300;
            // Locale.US fixes comma grouping whatever the device locale.
            tvPoints.setText(NumberFormat.getNumberInstance(Locale.US).format(points));
        } else if (challenge.getType().equalsIgnoreCase("first-to-x")) {
            // Quantity times 300: a quantity of 20 gives 6000, shown as "6,000".
            int points = challenge.getQuantity() * 300;
            tvPoints.setText(NumberFormat.getNumberInstance(Locale.US).format(points));
        } else {
            tvPoints.setText("Streak x 300");
        }
    }

    public void setChallengeType(JSONObject challengeType) {

        // has() is checked first because optInt returns 0 for a missing key, which would otherwise
        // show "0"; a value that can't be read as a number also gives 0.
        if (challengeType.has("points")) {
            int points = challengeType.optInt("points");
            tvPoints.setText(NumberFormat.getNumberInstance(Locale.US).format(points));
        } else {
            tvPoints.setText("Streak x 300");
        }
    }

}
