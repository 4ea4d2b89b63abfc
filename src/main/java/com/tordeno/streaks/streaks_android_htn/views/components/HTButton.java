/*
 * A Button whose constructors each hand the view, context, attributes and style to
 * HTText.setCustomFont once the superclass has finished its setup.
 */
package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button view component that uses a custom font.
 */
public class HTButton extends Button {

    public HTButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Zero stands in for the default style, which this constructor does not receive.
        HTText.setCustomFont(this, context, attrs, 0);

    }

    public HTButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        HTText.setCustomFont(this, context, attrs, defStyle);
    }
}
