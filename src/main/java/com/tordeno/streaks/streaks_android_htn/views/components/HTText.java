package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;

import java.lang.ref.WeakReference;

/**
 * Defines a custom font family for use with labels, buttons, etc. that are
 * located throughout the application. There are two styles available, a regular
 * and bold font.
 */
public class HTText extends TextView {
  private static final String FONT_PROXIMA_NOVA_REGULAR_ASSET = "proximanovaregular.otf";
  private static final String FONT_PROXIMA_NOVA_BOLD_ASSET = "proximanovabold.otf";


  public HTText(Context context, AttributeSet attrs) {
    super(context, attrs);
    setCustomFont(this, context, attrs, 0);
  }

  public HTText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setCustomFont(this, context, attrs, defStyle);
  }

  /**
   * This throws if the font attribute is missing. In the layout editor, the font is skipped. The
   * TypedArray is always recycled, even when an exception is thrown.
   */
  static void setCustomFont(TextView target, Context context, AttributeSet attrs,
      int defStyleAttr) {

    TypedArray typedArray =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.HTText, defStyleAttr, 0);

    try {

      if (!target.isInEditMode()) {
        // The value must be an ordinal of Font, so 0 or 1; a larger value throws on the array
        // lookup.
        final int fontId = typedArray.getInt(R.styleable.HTText_htFont, -1);
        if (fontId == -1) {
          throw new IllegalArgumentException("font must be specified");
        }

        final Typeface tf = Font.getFontFromId(fontId).getTypeface(context);
        target.setTypeface(tf);
      }
    } finally {
      typedArray.recycle();
    }
  }

  /**
   * Declaration order defines the ordinals that the font attribute values refer to.
   */
  enum Font {
    ProximaNovaRegular(FONT_PROXIMA_NOVA_REGULAR_ASSET), // 0
    ProximaNovaBold(FONT_PROXIMA_NOVA_BOLD_ASSET); // 1


    private static final SparseArray<WeakReference<Typeface>> sTypefaceMap =
        new SparseArray<WeakReference<Typeface>>();

    static {
      // Fill the map with empty weak references so every lookup finds an
      // entry, without keeping the fonts alive.
      final Font[] values = Font.values();
      for (final Font font : values) {
        sTypefaceMap.put(font.ordinal(), new WeakReference<Typeface>(null));
      }
    }

    private final String mAsset;

    Font(String asset) {
      mAsset = asset;
    }

    public Typeface getTypeface(Context context) {
      final int id = ordinal();
      // Weak references let an unused typeface be garbage-collected; it is then reloaded from
      // assets on the next request.
      Typeface type = sTypefaceMap.get(id).get();
      if (type == null) {
        type = Typeface.createFromAsset(context.getAssets(), mAsset);
        sTypefaceMap.put(id, new WeakReference<Typeface>(type));
      }
      return type;
    }

    public static Font getFontFromId(int id) {
      return Font.values()[id];
    }
  }
}
