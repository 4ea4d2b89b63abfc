package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that uses the custom font given in its attributes.
 *
 * @see HTText
 */
public class HTTextView extends TextView {

  /**
   * A font attribute is required; without one, outside edit mode, setCustomFont throws.
   */
  public HTTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    HTText.setCustomFont(this, context, attrs, 0);
  }

  public HTTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    HTText.setCustomFont(this, context, attrs, defStyle);
  }
}
