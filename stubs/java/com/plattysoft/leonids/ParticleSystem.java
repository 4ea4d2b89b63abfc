/*
 * Emits by adding one ImageView per particle to the parent and moving each with its own
 * ValueAnimator, creating every particle at once and staggering their starts by a delay, whereas
 * the library draws its particles on a single view that it adds to the parent.
 */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.Random;

/**
 * STAND-IN for the Leonids particle library, which Maven Central does not serve: only the members
 * the app calls. emit shows the particle drawable over the parent view group for the emitting
 * time: each particle starts at the emitter, flies at a random speed and angle in the ranges set,
 * pulled by the acceleration, turning and scaling, fades out at the end of its life and is then
 * removed. Speeds are in pixels per millisecond and angles in degrees, as in the library.
 */
public class ParticleSystem {

    private final Activity mActivity;
    private final int mMaxParticles;
    private final int mDrawableResId;
    private final long mTimeToLive;
    private final Random mRandom = new Random();
    private ViewGroup mParent;
    private float mMinScale = 1f, mMaxScale = 1f;
    private float mMinSpeed, mMaxSpeed;
    private int mMinAngle, mMaxAngle;
    private long mFadeOut;
    private float mRotationSpeed;
    private float mAcceleration;
    private int mAccelerationAngle;

    /**
     * The parent stays null until setParentViewGroup is called, so emit fails without it, unlike
     * the library, whose Activity constructor uses the activity's content view.
     */
    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        mActivity = activity;
        mMaxParticles = maxParticles;
        mDrawableResId = drawableRedId;
        mTimeToLive = timeToLive;
    }

    public ParticleSystem setParentViewGroup(ViewGroup viewGroup) {
        mParent = viewGroup;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        mMinScale = minScale;
        mMaxScale = maxScale;
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        mMinSpeed = speedMin;
        mMaxSpeed = speedMax;
        mMinAngle = minAngle;
        mMaxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setFadeOut(long milisecondsBeforeEnd) {
        mFadeOut = milisecondsBeforeEnd;
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        mRotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        mAcceleration = acceleration;
        mAccelerationAngle = angle;
        return this;
    }

    private float between(float min, float max) {
        return min + mRandom.nextFloat() * (max - min);
    }

    public void emit(int emitterX, int emitterY, int particlesPerSecond, int emittingTime) {
        int count = Math.min(mMaxParticles, particlesPerSecond * emittingTime / 1000);
        final double ax = mAcceleration * Math.cos(Math.toRadians(mAccelerationAngle));
        final double ay = mAcceleration * Math.sin(Math.toRadians(mAccelerationAngle));
        for (int i = 0; i < count; i++) {
            final ImageView particle = new ImageView(mActivity);
            particle.setImageResource(mDrawableResId);
            mParent.addView(particle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            particle.setAlpha(0f);
            float scale = between(mMinScale, mMaxScale);
            particle.setScaleX(scale);
            particle.setScaleY(scale);

            double angle = Math.toRadians(between(mMinAngle, mMaxAngle));
            double speed = between(mMinSpeed, mMaxSpeed);
            final double vx = speed * Math.cos(angle);
            final double vy = speed * Math.sin(angle);

            ValueAnimator life = ValueAnimator.ofFloat(0f, mTimeToLive);
            life.setDuration(mTimeToLive);
            life.setStartDelay((long) i * emittingTime / count);
            life.setInterpolator(new LinearInterpolator());
            life.addUpdateListener(animator -> {
                float ms = (Float) animator.getAnimatedValue();
                particle.setX((float) (emitterX + vx * ms + ax * ms * ms / 2));
                particle.setY((float) (emitterY + vy * ms + ay * ms * ms / 2));
                particle.setRotation(mRotationSpeed * ms / 1000f);
                float left = mTimeToLive - ms;
                particle.setAlpha(left < mFadeOut ? left / mFadeOut : 1f);
            });
            life.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mParent.removeView(particle);
                }
            });
            life.start();
        }
    }
}
