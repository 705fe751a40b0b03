// Stand-in for the Taboola SDK (content recommendation service): the feed unit is a plain view.
package com.taboola.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.taboola.android.listeners.TBLClassicListener;

import java.util.Map;

public class TBLClassicUnit extends TextView {
    private TBLClassicListener listener;

    TBLClassicUnit(Context context, TBLClassicListener listener) {
        super(context);
        this.listener = listener;
        setText("Taboola feed");
        setBackgroundColor(Color.WHITE);
        setTextColor(Color.BLACK);
    }

    /**
     * Resizes to the full screen height at once and fetches nothing, whereas the real SDK loads
     * recommendations over the network.
     */
    public void fetchContent() {
        if (listener != null) listener.onResize(getResources().getDisplayMetrics().heightPixels);
    }

    public void updateContent() {
        if (listener != null) listener.onUpdateContentCompleted();
    }

    public void onDestroy() {
        listener = null;
    }

    public void setProgressBarEnabled(boolean enabled) {
    }

    public void setProgressBarDuration(float seconds) {
    }

    public void setProgressBarColor(int color) {
    }

    public void setAutoResizeHeight(boolean autoResize) {
    }

    public void setInterceptScroll(boolean intercept) {
    }

    public void setScrollEnabled(boolean enabled) {
    }

    public void setUnitExtraProperties(Map<String, String> properties) {
    }
}
