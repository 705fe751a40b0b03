package com.welrovan.smart.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A floating banner that slides out of sight and back.
 */
public class FloatingActionImage extends ImageView {
    private static final long DURATION = 200;

    public FloatingActionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(boolean animate) {
        slide(this, true, animate);
    }

    public void hide(boolean animate) {
        slide(this, false, animate);
    }

    /**
     * Slides the view down by its height plus 16dp to hide it, and back to show it.
     */
    static void slide(View view, boolean show, boolean animate) {
        float offset = show ? 0 : view.getHeight() + view.getResources().getDisplayMetrics().density * 16;
        if (view.getTranslationY() == offset) return;
        view.animate().cancel();
        if (animate) view.animate().translationY(offset).setDuration(DURATION).start();
        else view.setTranslationY(offset);
    }
}
