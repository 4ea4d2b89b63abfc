/*
 * Shows one commitment's streak card: the start's blurred background image, name and snippet, a
 * circle and count of days in a row, a heart with points, and either today's check-in confirmation
 * or a prompt to check in. Tapping the prompt runs a pre-check, then an optional patch dialog,
 * then the check-in call. Each result goes to updateStateForCheckIn, which sets the points, the
 * day count, the habit banner and which of the checked-in, checking-in and prompt layouts is
 * visible. The circle view's stored day count is the state each new value is compared against. A
 * rising count chains a circle spin, a count fade-in and a particle burst, while the details,
 * progress and stats buttons open other screens or flip the parent ViewFlipper.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTActivity;
import com.tordeno.streaks.streaks_android_htn.models.HTCheckIn;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTCommitmentDaysCircleSurfaceView;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;
import com.tordeno.streaks.streaks_android_htn.views.tabs.profile.HTAwardedBadgeActivity;
import com.plattysoft.leonids.ParticleSystem;
import com.tekle.oss.android.animation.AnimationFactory;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

class HTCommitmentDaysView extends RelativeLayout {

    private Activity mActivity;
    private int page;
    private ImageView ivBackground;
    private HTTextView tvHeader;
    private HTTextView tvSecondary;
    private HTTextView tvDaysLabel;
    private HTTextView tvDaysCount;
    private HTTextView tvCheckedInDay;
    private HTTextView tvCheckInDay;
    private RelativeLayout btnDetails;
    private RelativeLayout btnProgress;
    private ImageButton btnStats;
    private ImageView ivHabit;
    private HTTextView tvHabit;
    private HTTextView commitmentHeartInnerView;
    private HTCommitmentDaysCircleSurfaceView commitmentCircle;
    private View commitmentHeartView;
    private LinearLayout daysCompletedLayout;
    private RelativeLayout emitView;
    private LinearLayout checkedInLayout;
    private RelativeLayout checkingInLayout;
    private LinearLayout noCheckInLayout;
    /**
     * The commitment whose start, check-ins and network calls drive every part of this card.
     */
    private HTCommitment commitment;
    /**
     * Owning pager adapter, told which commitment's card was flipped to its stats side.
     */
    private HTMyStartsFragment.MyStartsPagerAdapter mParentAdapter;

    /**
     * Only this constructor sets the activity, adapter and commitment that init and the click
     * handlers read.
     */
    public HTCommitmentDaysView(Activity activity, HTMyStartsFragment.MyStartsPagerAdapter parentAdapter, HTCommitment commitment) {
        super(activity.getBaseContext());
        mActivity = activity;
        mParentAdapter = parentAdapter;
        this.commitment = commitment;
        init();
    }

    public HTCommitmentDaysView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTCommitmentDaysView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.fragment_commitment_days_layout, this);

        ivBackground = (ImageView) findViewById(R.id.backgroundImageView);
        commitmentCircle = (HTCommitmentDaysCircleSurfaceView) findViewById(R.id.commitmentCircle);
        commitmentHeartInnerView = (HTTextView) findViewById(R.id.heartViewInner);
        commitmentHeartView = findViewById(R.id.heartView);
        btnDetails = (RelativeLayout) findViewById(R.id.detailsButton);
        btnProgress = (RelativeLayout) findViewById(R.id.progressButton);
        btnStats = (ImageButton) findViewById(R.id.statsButton);
        tvHeader = (HTTextView) findViewById(R.id.startNameText);
        tvSecondary = (HTTextView) findViewById(R.id.snippetText);
        tvDaysCount = (HTTextView) findViewById(R.id.daysCompletedText);
        tvDaysLabel = (HTTextView) findViewById(R.id.daysCompletedLabelText);
        ivHabit = (ImageView) findViewById(R.id.habitImageView);
        tvHabit = (HTTextView) findViewById(R.id.habitText);
        daysCompletedLayout = (LinearLayout) findViewById(R.id.daysCompletedLayout);
        emitView = (RelativeLayout) findViewById(R.id.emitView);
        checkedInLayout = (LinearLayout) findViewById(R.id.commitment_checkedin_layout);
        tvCheckedInDay = (HTTextView) findViewById(R.id.checkedInDay);
        checkingInLayout = (RelativeLayout) findViewById(R.id.commitment_checkingin_layout);
        noCheckInLayout = (LinearLayout) findViewById(R.id.commitment_nocheckin_layout);
        tvCheckInDay = (HTTextView) findViewById(R.id.checkInDay);

        noCheckInLayout.setOnClickListener(checkInOnClickListener);
        // Loads the start's blurred image into the background view through the shared network
        // connector.
        NetworkConnector.getConnector().loadRemoteImage(getContext(), commitment.getStart().getBlurredImageURL(), ivBackground, -1, true, 640, 1136, 4);

        tvHeader.setText(commitment.getStart().getName().toUpperCase());
        tvSecondary.setText(commitment.getStart().getSnippet());

        // The label first shows the total number of check-ins; updateStateForCheckIn at the end
        // replaces it with the latest check-in's series length, or 0, whenever that differs from
        // the circle's current value.
        int daysCount = commitment.getCheckInsCount();
        setDaysCount(daysCount);

        btnDetails.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, HTSmallStartActivity.class).putExtra("start", commitment.getStart()));
            }
        });

        btnProgress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, HTProgressActivity.class).putExtra("commitment", commitment));
            }
        });

        btnStats.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records this commitment's ID with the adapter before the flip.
                mParentAdapter.markFlippedView(commitment.getID());

                // Requires this view to sit in a ViewFlipper whose child at index 1 is an
                // HTCommitmentStatsView; its stats are refreshed before the flip so the back side
                // is current.
                HTCommitmentStatsView statsView = (HTCommitmentStatsView)((ViewFlipper)getParent()).getChildAt(1);
                statsView.refreshStats();

                AnimationFactory.flipTransition(((ViewFlipper)getParent()), AnimationFactory.FlipDirection.RIGHT_LEFT);
            }
        });

        int checkInCount = commitment.getCheckInsCount();
        HTCheckIn lastCheckIn = null;

        // The last element of the check-in list is taken as the latest; with no check-ins, null
        // selects the no-check-in state.
        if (checkInCount > 0) {
            //There are 1 or more check ins
            lastCheckIn = commitment.getCheckIns().get(checkInCount-1);
        }

        // Not animated, so the first display sets counts and layouts without spin, fade or
        // particles.
        updateStateForCheckIn(lastCheckIn, false);
    }

    /**
     * For example, 1 gives "1" and "DAY IN A ROW", while 0 or 5 give "DAYS IN A ROW".
     */
    private void setDaysCount(int daysCount) {
        tvDaysCount.setText(Integer.toString(daysCount));
        String daysLabel = (daysCount == 1)?"Day":"Days";
        daysLabel += " in a row";

        tvDaysLabel.setText(daysLabel.toUpperCase());
    }

    /* Note: This method is heavy on side effects */
    private void updateStateForCheckIn(HTCheckIn checkIn, boolean animated) {
        // A null check-in resets the days to 0, hides the banner and shows the prompt. Otherwise
        // the check-in's points and series length are applied, and the checked-in layout appears
        // only when the check-in falls on today, else the prompt. The loading layout is hidden in
        // both branches.
        if (checkIn == null) {
            //No previous check-in exists
            //Set day count to 0
            setDaysCompleted(0, animated);

            //Don't show habit formed banner
            showItsAHabit(false);

            //Hide check-in loading view
            checkingInLayout.setVisibility(View.GONE);

            setupNoCheckIn();
        } else {
            setHeartPoints(checkIn.getPoints());
            setDaysCompleted(checkIn.getSeriesLength(), animated);

            // A series of 35 shows the banner and 34 hides it, unless the commitment is already
            // completed.
            showItsAHabit(checkIn.getSeriesLength() >= 35 || commitment.isCompleted());

            checkingInLayout.setVisibility(View.GONE);

            DateTime checkInDate = checkIn.getCreatedAt();
            // Today is taken from the device clock in Joda's default time zone.
            DateTime todayDate = new DateTime();

            int checkInDayOfYear = checkInDate.getDayOfYear();
            int checkInYear = checkInDate.getYear();
            int todayDayOfYear = todayDate.getDayOfYear();
            int todayYear = todayDate.getYear();

            long checkInDay = checkInDayOfYear * 365 * checkInYear;
            long todayDay = todayDayOfYear * 365 * todayYear;

            if (todayDay == checkInDay) {
                checkedInLayout.setVisibility(View.VISIBLE);
                noCheckInLayout.setVisibility(View.GONE);

                // Prints today's full weekday name, full month name and day of month, then
                // uppercases it for the label.
                String checkInDayString = DateTimeFormat.forPattern("EEEE, MMMM d").print(todayDate);
                tvCheckedInDay.setText(checkInDayString.toUpperCase());
            } else {
                setupNoCheckIn();
            }
        }
    }

    /**
     * Sends the check-in, where stitch is true for the dialog's Patch choice and false for Break
     * or a plain check-in; the callback always hides the loading view first.
     */
    public void runCheckIn(boolean stitch) {
        //Network call to check-in using commitment  object
        commitment.checkInWithListener(getContext(), stitch, new HTCommitment.CheckInListener() {
            @Override
            public void onCompletion(JSONObject error, HTCheckIn newCheckIn, boolean streakBroken, String streakBrokenMessage, HTActivity activity) {
                // On an error the check-in prompt comes back. State, toast and badge are handled
                // only on success.
                checkingInLayout.setVisibility(View.GONE);

                if (error != null) {
                    setupNoCheckIn();
                } else {
                    // Animated, so a higher series length triggers the spin, heart and particle
                    // burst through setDaysCompleted.
                    updateStateForCheckIn(newCheckIn, true);

                    // The streak-broken message comes from the server response and is shown as a
                    // long toast.
                    if (streakBroken) {
                        Toast.makeText(getContext(), streakBrokenMessage, Toast.LENGTH_LONG).show();
                    }

                    // When the returned activity carries a badge, the badge screen opens 2600 ms
                    // later on the main looper, after the check-in animations have begun.
                    if (activity != null && activity.hasBadge()) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                mActivity.startActivity(new Intent(mActivity, HTAwardedBadgeActivity.class).putExtra("activity", activity));
                            }
                        };

                        mainHandler.postDelayed(runnable, 2600);
                    }
                }
            }
        });
    }

    /**
     * Public, so runCheckIn's error path and the state logic share it. It hides the checked-in
     * layout and shows the prompt, for example "RECORD MONDAY'S PROGRESS".
     */
    public void setupNoCheckIn() {
        //No check-in for today
        //Prompt to check-in
        DateTime todayDate = new DateTime();

        checkedInLayout.setVisibility(View.GONE);
        noCheckInLayout.setVisibility(View.VISIBLE);

        String checkInDayString = "Record " + DateTimeFormat.forPattern("EEEE").print(todayDate) + "'s Progress";
        tvCheckInDay.setText(checkInDayString.toUpperCase());
    }

    /**
     * A tap hides the prompt and shows the loading view while the pre-check decides between a
     * patch offer and a normal check-in, which then ends the loading. On error only the prompt
     * comes back, so the user can tap again.
     */
    private OnClickListener checkInOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //This will only be shown if there was not a check-in earlier today
            //Kick off network connector to post commitment
            noCheckInLayout.setVisibility(View.GONE);
            checkingInLayout.setVisibility(View.VISIBLE);

            //Check for extension first, then check-in
            commitment.preCheckInWithListener(HTCommitmentDaysView.this.getContext(), new HTCommitment.PreCheckInListener() {
                @Override
                public void onCompletion(JSONObject error, boolean canExtend, int extendCost, String message) {
                    // On an error only the prompt and loading views are swapped back, and no
                    // check-in is sent.
                    if (error != null) {
                        checkingInLayout.setVisibility(View.GONE);
                        noCheckInLayout.setVisibility(View.VISIBLE);
                    }

                    if (error == null) {
                        if (canExtend) {
                            // Non-cancelable, so the user must choose Patch or Break. Each choice
                            // calls runCheckIn, whose callback hides the loading view.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setMessage(message)
                                    .setCancelable(false)
                                    .setTitle("Patch?")
                                    .setPositiveButton("Patch", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //Run check-in with a patch
                                            runCheckIn(true);
                                            // The dialog is dismissed only after the check-in
                                            // request has been started.
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton("Break", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //Run check-in with a break
                                            runCheckIn(false);
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            //Run check-in as a normal check-in
                            runCheckIn(false);
                        }
                    }
                }
            });
        }
    };

    /**
     * Replays the spin and heart effects without changing any count or layout state.
     */
    public void runCheckInAnimation() {
        animateCircleSpin();
        animateHeart();
    }

    /**
     * INVISIBLE keeps the banner's layout space, so hiding it does not shift the rest of the card.
     */
    private void showItsAHabit(boolean show) {
        if (show) {
            ivHabit.setVisibility(View.VISIBLE);
            tvHabit.setVisibility(View.VISIBLE);
        } else {
            ivHabit.setVisibility(View.INVISIBLE);
            tvHabit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When the spin ends, the days layout fades back in, which reverses the fade-out started in
     * setDaysCompleted.
     */
    private void animateCircleSpin() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.check_in_spin);
        commitmentCircle.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInCompletedDays(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * The outer heart bounces while the inner points text is made visible and tipped; the particle
     * burst starts when the tip animation ends.
     */
    private void animateHeart() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.heart_bounce);
        commitmentHeartView.startAnimation(animation);

        animation = AnimationUtils.loadAnimation(getContext(), R.anim.heart_tip);
        commitmentHeartInnerView.setVisibility(View.VISIBLE);
        commitmentHeartInnerView.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                /////EMITTER/////
                ViewGroup viewGroup = ((ViewGroup)mActivity.findViewById(android.R.id.content));
                // Width in pixels divided by density gives dp. For example, 1080 px at density 3
                // gives 360 dp, so the speeds are 0.324 and 0.54.
                float parentWidth = (float) viewGroup.getWidth();

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                float density = metrics.density;
                parentWidth /= density;

                float minSpeed = parentWidth * 0.0009f;
                float maxSpeed = parentWidth * 0.0015f;


                // Leonids system with at most 80 star particles, each living 800 ms, drawn inside
                // emitView.
                ParticleSystem mParticleSystem = new ParticleSystem(mActivity, 80, R.drawable.star_particle, 800);
                // The angle range works out to -145 to -35 degrees, with a fade-out of 450 ms and
                // a rotation speed of 144.
                mParticleSystem.setParentViewGroup(emitView)
                        .setScaleRange(0.44f, 0.6f)
                        .setSpeedModuleAndAngleRange(minSpeed, maxSpeed, 215-360, 325-360)
                        .setFadeOut(450)
                        .setRotationSpeed(144)
                        .setAcceleration(0.0035f, 90);

                // The x offset is 10 dp converted to pixels. The y offset is this card's top
                // measured from the root view.
                int emitterXOffset = (int)(10 * density);
                int emitterYOffset = getRelativeTop(HTCommitmentDaysView.this);

                // Emits 200 particles per second for 600 ms from that point.
                mParticleSystem.emit(emitterXOffset, emitterYOffset, 200, 600);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


    }

    //TODO if needed: Abstract these 4 methods into a lib class
    private int getRelativeTop(View myView, View relativeView){

        if(myView.getParent() == relativeView)
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View)myView.getParent());
    }
    private int getRelativeLeft(View myView, View relativeView){
        if(myView.getParent() == relativeView)
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View)myView.getParent());
    }
    private int getRelativeLeft(View myView) {
        if(myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }
    /**
     * Adds getTop for the view and each ancestor up to the one whose parent is the root view. For
     * example, tops of 20, 100 and 0 give 120.
     */
    private int getRelativeTop(View myView) {
        if(myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }


    /**
     * The listener is attached right after the animation starts; fadeInCompletedDays is called
     * with null when no follow-up is needed.
     */
    private void fadeOutCompletedDays(Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        daysCompletedLayout.startAnimation(animation);
        animation.setAnimationListener(listener);
    }

    private void fadeInCompletedDays(Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        daysCompletedLayout.startAnimation(animation);
        animation.setAnimationListener(listener);
    }

    private void setHeartPoints(int points) {
        commitmentHeartInnerView.setText("+" + Integer.toString(points));
    }

    /**
     * Non-animated overload for callers that only need the value set.
     */
    private void setDaysCompleted(int newDaysCompleted) {
        setDaysCompleted(newDaysCompleted, false);
    }

    /**
     * The circle's stored count is the previous state. If the new value is equal, nothing changes,
     * including the label.
     */
    private void setDaysCompleted(final int newDaysCompleted, boolean animated) {
        int oldDaysCompleted = commitmentCircle.getDaysCompleted();

        if (newDaysCompleted != oldDaysCompleted) {
            if (animated) {
                // On an increase the whole days layout fades out and the number is swapped when
                // the fade ends. The spin that runs alongside fades it back in, and the heart adds
                // the particle burst.
                if (newDaysCompleted > oldDaysCompleted) {
                    fadeOutCompletedDays(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setDaysCount(newDaysCompleted);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    animateCircleSpin();
                    animateHeart();
                } else {
                    // On a decrease only the count text fades out before the new number is set,
                    // with no spin or heart.
                    Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    tvDaysCount.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setDaysCount(newDaysCompleted);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }

                // The circle takes the new value at once, before the text animations finish, so
                // the next comparison already sees it.
                commitmentCircle.setDaysCompleted(newDaysCompleted);
                commitmentCircle.invalidate();
            } else {
                // Without animation the circle and the label are updated together and redrawn.
                commitmentCircle.setDaysCompleted(newDaysCompleted);
                setDaysCount(newDaysCompleted);
                commitmentCircle.invalidate();
            }
        }
    }
}
