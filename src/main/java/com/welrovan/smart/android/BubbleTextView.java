/*
 * Renders one home-screen icon as a single centred line of text with the app's icon bitmap above
 * it, and paints a red badge in the top-right corner. Workspace creates each view and calls
 * applyFromShortcutInfo once, then calls setBadgeCount whenever the model's numbers change. onDraw
 * reads the stored count and draws nothing, a small dot or a numbered circle.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.ThemeSettings;

/**
 * A home-screen icon: the label under the icon, with a badge for the notification count (or a dot
 * when the count is negative).
 */
public class BubbleTextView extends TextView {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeCount;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setMaxLines(1);
        badgePaint.setColor(Color.RED);
        badgeText.setColor(Color.WHITE);
        badgeText.setTextAlign(Paint.Align.CENTER);
        // Badge digits are 80% of the label text size, and onDraw takes the circle radius from
        // this size too, so both scale with the label.
        badgeText.setTextSize(getTextSize() * 0.8f);
    }

    public void applyFromShortcutInfo(ShortcutInfo info, IconCache cache) {
        setText(info.title);
        // The tag is how Launcher.onClick and Workspace.bindBadges get back the ShortcutInfo for
        // this view.
        setTag(info);
        setTextColor(ThemeSettings.getLabelColor());
        if (ThemeHelper.get().getTypeface() != null) setTypeface(ThemeHelper.get().getTypeface());
        // The cached bitmap goes in the top compound slot at its own size, so the icon sits above
        // the label.
        setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), cache.getIcon(info)), null, null);
    }

    public void setBadgeCount(int count) {
        // An unchanged count skips the redraw, because the model rebinds every badge on each
        // update.
        if (badgeCount == count) return;
        badgeCount = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeCount == 0) return;
        // A dot uses 0.4 of the badge text size and a number uses 0.75, e.g. at 32px text the
        // radius is 12.8 for a dot and 24 for a count.
        float radius = badgeText.getTextSize() * (badgeCount < 0 ? 0.4f : 0.75f);
        float cx = getWidth() - radius - getPaddingRight();
        float cy = radius + getPaddingTop();
        canvas.drawCircle(cx, cy, radius, badgePaint);
        // Moving the baseline by half of ascent plus descent centres the digits on cy; only
        // positive counts get text, so a negative count stays a plain dot.
        if (badgeCount > 0) canvas.drawText(String.valueOf(badgeCount), cx, cy - (badgeText.ascent() + badgeText.descent()) / 2, badgeText);
    }
}
