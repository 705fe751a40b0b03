/*
 * Hosts the news tab: a trending section, a search bar, a game button with a banner that hide on
 * scroll, and a Taboola feed unit. The feed unit is placed in frame_in_taboola inside a
 * NestedScrollView. create wires the views and listener callbacks once the layout is inflated.
 * onShow, called directly or after a 5-second delay through onShowDelayed, builds the unit if
 * needed, then fetches or refreshes content. If the network is down it removes the unit again.
 * feedLoaded records whether the unit has resized to real content; onShow and isTaboola both read
 * it. destroy cancels pending delayed shows and releases the unit.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.webkit.WebViewCompat;

import com.welrovan.smart.android.news.api.MobiTechInterface;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.taboola.android.TBLClassicPage;
import com.taboola.android.TBLClassicUnit;
import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLClassicListener;
import com.taboola.android.utils.TBLSdkDetailsHelper;

import java.util.HashMap;

import me.crosswall.lib.coverflow.core.Utils;

public class NewsLayout extends FrameLayout {
    private ViewGroup frameRootLayout;
    private TrendingLayout mLayout;
    private TBLClassicUnit mTaboolaWidget;
    private NestedScrollView mScrollView;
    private FloatingActionButton btnFab;
    private FloatingActionImage imgBanner;
    /**
     * Passed to the trending layout as its negated value. It is only refreshed from the listener
     * at the end of create.
     */
    private boolean isProInstalled = false;
    /**
     * True only after the unit reports a resize above 100 pixels; it is reset whenever the unit is
     * rebuilt or torn down.
     */
    private boolean feedLoaded = false;

    /**
     * Must run before setupTaboola, because Taboola.getClassicPage relies on the SDK being
     * initialised.
     */
    public static void initTaboola() {
        Taboola.init(new TBLPublisherInfo("YOUR_TABOOLA_PUBLISHER_ID"));
    }

    public NewsLayout(@NonNull Context context) {
        this(context, null);
    }

    public NewsLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_news, this);
    }

    /**
     * True only if a WebView provider package is present and constructing a WebView does not
     * throw.
     */
    private static boolean hasWebview(Activity activity) {
        try {
            if (WebViewCompat.getCurrentWebViewPackage(activity) != null) {
                // Probes that a WebView can actually be created on this device
                //noinspection ResultOfMethodCallIgnored
                new WebView(activity);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * The unit is kept if it already exists and WebView is usable, so repeated onShow calls reuse
     * it. Without WebView support, or on Android below Lollipop, any existing unit is destroyed
     * and the container is hidden. If anything throws, the container is hidden but mTaboolaWidget
     * is left as it was.
     */
    private void inflateTaboola(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasWebview(activity)) {
                if (mTaboolaWidget != null) {
                    return;
                }
                frameRootLayout.removeAllViews();
                setupTaboola(activity);
                return;
            }

            if (mTaboolaWidget != null) {
                mTaboolaWidget.onDestroy();
            }

            frameRootLayout.removeAllViews();
            frameRootLayout.setVisibility(GONE);
            mTaboolaWidget = null;
        } catch (Exception e) {
            feedLoaded = false;
            frameRootLayout.removeAllViews();
            frameRootLayout.setVisibility(GONE);
        }
    }

    /**
     * Must be called before onShow, inflateTaboola or setupTaboola, because it assigns
     * frameRootLayout and the other view fields they use.
     */
    public void create(final Activity activity, final IOnNewsLayoutListener listener) {
        frameRootLayout = findViewById(R.id.frame_in_taboola);
        mScrollView = findViewById(R.id.scroll_news);
        btnFab = findViewById(R.id.fab_to_game);
        imgBanner = findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);

        mLayout = findViewById(R.id.trending);

        View btnSettings = mLayout.findViewById(R.id.btn_open_settings);
        btnSettings.setOnClickListener(v -> listener.onSearchSetting());
        mLayout.create(activity, !isProInstalled);
        btnFab.setOnClickListener(v -> listener.onSwithToGameClicked());

        TextView btnOpenChrome = findViewById(R.id.mt_searchbar);
        btnOpenChrome.setTextColor(0xFF595959);
        btnOpenChrome.setOnClickListener(v -> listener.onSearchClicked());
        // The hide threshold is 75 dp converted to pixels. If that comes to 150, a scrollY of 151
        // hides the button and banner, while 150 or less shows them again.
        final int height = Utils.dpToPx(activity.getResources(), 75);
        mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > height) {
                btnFab.hide(true);
                imgBanner.hide(true);
            } else {
                btnFab.show(true);
                imgBanner.show(true);
            }
        });

        isProInstalled = listener.isProInstalled();
    }

    private void setupTaboola(final Activity activity) {
        if (frameRootLayout == null) {
            return;
        }
        feedLoaded = false;
        // Organic clicks are opened through FullNewsActivity.openTaboola, and only while the
        // activity is still alive. Returning false stops the SDK's own handling. Sponsored clicks
        // return true and are left to the SDK.
        final TBLClassicListener tblClassicListener = new TBLClassicListener() {
            @Override
            public boolean onItemClick(String itemId, String placementName, String itemUrl, boolean isOrganic, String clickId) {
                if (isOrganic) {
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        FullNewsActivity.openTaboola(activity, itemUrl);
                    }
                    return false;
                }
                return true;
            }

            @Override
            public void onUpdateContentCompleted() {
                super.onUpdateContentCompleted();
            }

            @Override
            public void onAdReceiveSuccess() {
                super.onAdReceiveSuccess();
            }

            @Override
            public void onAdReceiveFail(String reason) {
                super.onAdReceiveFail(reason);
            }

            @Override
            public void onEvent(int eventType, String description) {
                super.onEvent(eventType, description);
            }

            @Override
            public void onTaboolaWidgetOnTop() {
                super.onTaboolaWidgetOnTop();
            }

            @Override
            public void onResize(int height) {
                super.onResize(height);
                // A resize of 80 leaves feedLoaded false. A resize of 300 sets it true, which lets
                // onShow refresh with updateContent instead of fetchContent.
                feedLoaded = height > 100;
            }
        };

        String mode = "thumbnails-a";
        String placement = "App Below Main Column Thumbnails";
        int pageType = 3;

        final TBLClassicPage classicPage = Taboola.getClassicPage("https://play.google.com/store/apps/details?id=com.welrovan.smart.android", "category");

        classicPage.setTargetType("mix");
        mTaboolaWidget = classicPage.build(activity, placement, mode, pageType, tblClassicListener);

        frameRootLayout.setVisibility(VISIBLE);
        frameRootLayout.removeAllViews();

        // Fixed height of twice the display height, for example 1920 becomes 3840, since
        // auto-resize is switched off below.
        int unitHeight = TBLSdkDetailsHelper.getDisplayHeight(activity) * 2;

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, unitHeight);
        frameRootLayout.addView(mTaboolaWidget, params);

        mTaboolaWidget.setProgressBarEnabled(true);

        mTaboolaWidget.setProgressBarDuration(1.0f);
        mTaboolaWidget.setProgressBarColor(0xFFDE454E);
        mTaboolaWidget.setAutoResizeHeight(false);
        mTaboolaWidget.setInterceptScroll(true);
        mTaboolaWidget.setScrollEnabled(true);

        HashMap<String, String> multipleProperties = new HashMap<>();
        multipleProperties.put("useOnlineTemplate", "true");
        mTaboolaWidget.setUnitExtraProperties(multipleProperties);
        // The unit stays invisible after setup. onShow makes it visible when it first fetches
        // content.
        frameRootLayout.setVisibility(INVISIBLE);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Clears any earlier pending show first, so only the last request within 5 seconds runs.
     */
    public void onShowDelayed(final Runnable onTaboolaDone) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new DelayedRunnable(onTaboolaDone), 5000);
    }

    private class DelayedRunnable implements Runnable {
        private final Runnable callback;

        DelayedRunnable(Runnable onTaboolaDone) {
            this.callback = onTaboolaDone;
        }

        @Override
        public void run() {
            NewsLayout.this.onShow(this.callback);
        }
    }

    /**
     * The callback runs on both network paths once this call has started or skipped content
     * loading. Loading may still be in progress at that point. The return value is true only when
     * a feed unit is active. If there is no unit, it reports whether the container is visible.
     */
    public boolean onShow(final Runnable onTaboolaDone) {
        // Cancels any pending delayed show so a direct call is not followed by a duplicate one.
        mHandler.removeCallbacksAndMessages(null);
        if (!(getContext() instanceof Activity)) {
            return false;
        }
        final Activity activity = (Activity) getContext();
        inflateTaboola(activity);

        if (mLayout != null) {
            mLayout.update(!isProInstalled);
        }

        if (mTaboolaWidget != null) {
            if (RequestServiceImpl.isNetworkAvailable(activity)) {
                // Content that is already shown and sized is refreshed in place; otherwise a full
                // fetch is started and the container is revealed.
                if (frameRootLayout.getVisibility() == VISIBLE && feedLoaded) {
                    mTaboolaWidget.updateContent();
                    onTaboolaDone.run();
                } else {
                    frameRootLayout.setVisibility(VISIBLE);
                    mTaboolaWidget.fetchContent();
                    onTaboolaDone.run();
                }
                if (mScrollView != null) {
                    mScrollView.smoothScrollTo(0, 0);
                }
                return true;
            } else {
                // With no network the unit is fully torn down, so the next onShow builds a fresh
                // one through inflateTaboola.
                feedLoaded = false;
                mTaboolaWidget.onDestroy();
                mTaboolaWidget = null;
                frameRootLayout.removeAllViews();
                frameRootLayout.setVisibility(GONE);
                onTaboolaDone.run();
                return false;
            }
        }
        return frameRootLayout.getVisibility() == VISIBLE;
    }

    /**
     * Cancels the pending delayed show first, so a queued DelayedRunnable cannot rebuild the unit
     * after it has been released.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mTaboolaWidget != null) {
            mTaboolaWidget.onDestroy();
            mTaboolaWidget = null;
        }
    }

    /**
     * Needs both a network connection and a feed that has resized above 100 pixels.
     */
    public boolean isTaboola() {
        return MobiTechInterface.isNetworkAvailable(getContext()) && feedLoaded;
    }
}
