package com.tekle.oss.android.animation;

import android.widget.ViewAnimator;

/**
 * STAND-IN for the flip-animation helper AnimationFactory, which no Maven repository serves: only
 * the members the app calls. A flip shows the animator's other child, as a plain switch without
 * the 3-D turn.
 */
public class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT, RIGHT_LEFT, TOP_BOTTOM, BOTTOM_TOP
    }

    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        viewAnimator.showNext();
    }
}
