package com.tordeno.streaks.streaks_android_htn.views.components;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Keeps asking the circle view to redraw while running.
 */
class HTCommitmentDaysCircleThread extends Thread {
    /**
     * private variables
     */

    private SurfaceHolder _surfaceHolder;
    private HTCommitmentDaysCircleSurfaceView _circleView;
    private volatile boolean _run = false;

    /**
     * initializers
     */

    public HTCommitmentDaysCircleThread(SurfaceHolder surfaceHolder, HTCommitmentDaysCircleSurfaceView circleView) {
        _surfaceHolder = surfaceHolder;
        _circleView = circleView;
    }

    /**
     * getters/setters
     */

    public void setRunning(boolean run) {
        // Set this to false to end the loop after the current pass.
        _run = run;
    }

    /**
     * actions
     */

    @Override
    public void run() {
        Canvas c;
        while (_run) {
            c = null;
            try {
                // lockCanvas returns null when the surface isn't ready. The invalidate still runs,
                // and unlock is skipped.
                c = _surfaceHolder.lockCanvas(null);
                synchronized (_surfaceHolder) {
                    _circleView.postInvalidate();
                }
            } finally {
                //do this in a finally so that if an exception is thrown
                //during the above, we don't leave the Surface in an
                //inconsistent state
                if (c != null) {
                    _surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

}
