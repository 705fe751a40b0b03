/*
 * An image button that shows and hides through FloatingActionImage.slide, which moves it down out
 * of sight and back, with or without animation.
 */
package com.welrovan.smart.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A floating button that slides out of sight and back.
 */
public class FloatingActionButton extends ImageView {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(boolean animate) {
        FloatingActionImage.slide(this, true, animate);
    }

    public void hide(boolean animate) {
        FloatingActionImage.slide(this, false, animate);
    }
}
