/*
 * Shows web pages, games and feed links either in a custom tab or, when no custom tab can be
 * opened, inside this activity's own WebView. The static openers all follow the same pattern. They
 * build a CustomTabsIntent, ask CustomTabActivityHelper whether it can open the URL, pin the
 * intent to the package from CustomTabsHelper and launch it. Otherwise they start this activity
 * with a title and URL passed as intent extras. onCreate reads those extras back, configures the
 * action bar and loads the URL into the WebView. The lifecycle overrides forward pause, resume and
 * destroy to the WebView.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.welrovan.smart.android.news.trends.TrendsApiFactory;
import com.welrovan.smart.android.theme.utils.CustomTabActivityHelper;
import com.welrovan.smart.android.weather.util.GameZopUtils;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class FullNewsActivity extends LocalizationActivity {

    /**
     * Intent extra keys written by the static openers and read back in onCreate.
     */
    private final static String EXTRA_TITLE = "news_title";
    private final static String EXTRA_URL = "news_url";

    private ProgressBar mProgress;
    private AdvancedWebView mView;

    /**
     * Opening a game passes through two gates. First, a URL that does not start with "http" is
     * treated as not ready yet. Second, a one-time agreement dialog is shown until its acceptance
     * has been saved in the "GameZop" preferences.
     */
    public static void openGameZop(final String gameUrl, final Activity mActivity) {
        final SharedPreferences settings = mActivity.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
        // When the URL is not ready, this starts loading the country and then the game JSON, tells
        // the user to retry, and opens nothing on this call.
        if (!gameUrl.startsWith("http")) {
            TrendsApiFactory.INSTANCE
                    .loadCountry(mActivity.getApplicationContext(), result -> GameZopUtils.loadJSON(mActivity.getApplicationContext()));
            Toast.makeText(mActivity, "Loading games info, Retry in few seconds", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean eula_accepted = settings.getBoolean("eula_accepted", false);
        // The flag is only saved as true when the dialog's checkbox is ticked. Agreeing without
        // ticking it still opens the game, but the dialog appears again next time.
        if (!eula_accepted) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            final View noticeDialogView = inflater.inflate(R.layout.dialog_notice, null);

            final CheckBox check = noticeDialogView.findViewById(R.id.check);
            // "Read more" opens the bundled disclaimer page in this activity; the dialog stays
            // open underneath.
            View.OnClickListener disclaimerClickListener = view -> openDisclaimer(mActivity);
            noticeDialogView.findViewById(R.id.readmore).setOnClickListener(disclaimerClickListener);
            AlertDialog.Builder alertDialog;
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog));
            alertDialog.setView(noticeDialogView);
            alertDialog.setTitle(R.string.game_title);

            final Dialog dialog = alertDialog.create();

            noticeDialogView.findViewById(R.id.btn_cancel).setOnClickListener(view -> dialog.dismiss());
            noticeDialogView.findViewById(R.id.btn_agree).setOnClickListener(view -> {
                dialog.dismiss();
                settings.edit().putBoolean("eula_accepted", check.isChecked()).apply();
                open(mActivity, gameUrl);
            });
            dialog.show();
        } else {
            open(mActivity, gameUrl);
        }
    }

    /**
     * Launches the game in a custom tab with the URL bar hiding and no title. It falls back to the
     * private two-argument openGameZop, which shows the page in this activity's WebView.
     */
    private static void open(Activity activity, String url) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setShowTitle(false)
                .setToolbarColor(0xFF303F9F);


        CustomTabsIntent customTabsIntent = intentBuilder.build();
        if (CustomTabActivityHelper.canChromeTabOpen(activity, customTabsIntent, url)) {
            Uri parsedUri = Uri.parse(url);
            String packageName = CustomTabsHelper.getPackageNameToUse(activity);
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, parsedUri);
        } else {
            openGameZop(activity, url);
        }
    }

    /**
     * Prefers any external app that handles ACTION_VIEW for the trimmed URL. If no app matches, it
     * delegates to openLink. Any other exception falls through to the same custom tab or WebView
     * choice, using the untrimmed URL.
     */
    public static void openLinkOnly(Activity activity, String title, String url) {
        try {
            Uri uri = Uri.parse(url.trim());
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                openLink(activity, title, url);
            }
        } catch (Exception e) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            if (CustomTabActivityHelper.canChromeTabOpen(activity, customTabsIntent, url)) {
                Uri parsedUri = Uri.parse(url);
                String packageName = CustomTabsHelper.getPackageNameToUse(activity);
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(activity, parsedUri);
            } else {
                Intent intent = new Intent(activity, FullNewsActivity.class);
                intent.putExtra(EXTRA_TITLE, title);
                intent.putExtra(EXTRA_URL, url);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Custom tab first; otherwise this activity, with the caller's title shown in the action bar.
     */
    public static void openLink(Activity activity, String title, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        if (CustomTabActivityHelper.canChromeTabOpen(activity, customTabsIntent, url)) {
            Uri parsedUri = Uri.parse(url);
            String packageName = CustomTabsHelper.getPackageNameToUse(activity);
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, parsedUri);
        } else {
            Intent intent = new Intent(activity, FullNewsActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_URL, url);
            activity.startActivity(intent);
        }
    }

    /**
     * Passes an empty title on purpose: onReceivedTitle only copies the page's own title into the
     * action bar when the extra title is empty.
     */
    public static void openTaboola(Activity activity, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        if (CustomTabActivityHelper.canChromeTabOpen(activity, customTabsIntent, url)) {
            Uri parsedUri = Uri.parse(url);
            String packageName = CustomTabsHelper.getPackageNameToUse(activity);
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, parsedUri);
        } else {
            Intent intent = new Intent(activity, FullNewsActivity.class);
            intent.putExtra(EXTRA_TITLE, "");
            intent.putExtra(EXTRA_URL, url);
            activity.startActivity(intent);
        }
    }

    private static void openGameZop(Activity activity, String url) {
        Intent intent = new Intent(activity, FullNewsActivity.class);
        intent.putExtra(EXTRA_TITLE, "GameZop");
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    /**
     * Loads the agreement text from the app's assets through this activity's WebView.
     */
    private static void openDisclaimer(Activity activity) {
        Intent intent = new Intent(activity, FullNewsActivity.class);
        intent.putExtra(EXTRA_TITLE, activity.getString(R.string.read_title));
        intent.putExtra(EXTRA_URL, "file:///android_asset/eula.html");
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_news);

        mProgress = findViewById(R.id.progress_news);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String link = getIntent().getStringExtra(EXTRA_URL);
        // For links containing either of the two game host names, the action bar is hidden so the
        // page gets the full screen. The title and up button are still set first.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(title);
            if (link != null) {
                if (link.contains("gamezop") || link.contains("qureka")) {
                    getActionBar().hide();
                }
            }
        }

        // initView must run before loadUrl, because it assigns mView.
        initView(title);

        mView.loadUrl(link);
    }

    private void initView(final String appTitle) {
        mView = findViewById(R.id.newswebview);
        mView.setHapticFeedbackEnabled(true);

        mView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only replaces the title when no title came in the intent, so an explicit title
                // always wins over the page title.
                if (appTitle.isEmpty() && getActionBar() != null && title != null) {
                    getActionBar().setTitle(title);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The WebView is paused before super.onPause and resumed after super.onResume, mirroring
        // the activity's own order.
        if (mView != null) {
            mView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (mView != null) {
            mView.destroy();
        }

        // After the WebView is destroyed, the WebView cache database file is removed from the
        // app's database directory.
        deleteDatabase("webviewCache.db");

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history. The activity only closes once there is no
        // earlier page.
        if (mView.canGoBack()) {
            mView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
