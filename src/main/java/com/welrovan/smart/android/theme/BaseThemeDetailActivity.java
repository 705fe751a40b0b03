/*
 * Shows one theme from the JSON in the "THEME" extra, with a two-column grid of related themes,
 * and rebinds whenever a new intent arrives. openTheme looks a theme up by package and launches
 * this screen only if one is found. The watch flag decides which of two buttons shows. With it,
 * the apply button hides and the watch button ends the activity with RESULT_OK, the theme JSON and
 * watch=true, for the caller's onActivityResult to pick up. The store and share buttons are wired
 * on every bind.
 */
package com.welrovan.smart.android.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.bumptech.glide.Glide;
import com.welrovan.smart.android.theme.adapter.ThemeListAdapter;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.json.JSONException;

/**
 * One theme (extra "THEME", its JSON) with its related themes. Apply applies an installed theme
 * and otherwise opens its store page; a premium theme that is still locked shows the watch button
 * instead (extra "watch"), which hands the theme back to the store to unlock.
 */
public class BaseThemeDetailActivity extends LocalizationFragmentActivity {
    /**
     * Replaced on each bind, and the click listeners read this field, so they act on the latest
     * intent's theme.
     */
    private ThemeEntity theme;

    public static Intent getLaunchIntent(Activity activity) {
        return new Intent(activity, BaseThemeDetailActivity.class);
    }

    public static void openTheme(Activity activity, String packageName) {
        ThemeUtils.get().getThemeByPackage(activity, packageName, theme -> {
            // A lookup that returns null opens no screen and gives no feedback.
            if (theme != null) activity.startActivity(getLaunchIntent(activity).putExtra("THEME", theme.toJSonString()));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_detail);
        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so later reads see the new theme rather than the first one.
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        try {
            theme = ThemeEntity.fromJSonString(intent.getStringExtra("THEME"));
        } catch (JSONException | NullPointerException e) {
            finish();
            return;
        }
        setTitle(theme.getName());
        ((TextView) findViewById(R.id.tv_detail_name)).setText(theme.getName());
        ((TextView) findViewById(R.id.tv_detail_info)).setText(getString(R.string.theme_info, theme.getDownloads(), theme.getRating()));
        ImageView image = findViewById(R.id.im_detail_promo);
        // An empty promo URL falls back to the thumbnail. Glide shows empty_cover while loading
        // and on failure.
        String picture = theme.getPromo().isEmpty() ? theme.getThumb() : theme.getPromo();
        Glide.with(this).load(picture).placeholder(R.drawable.empty_cover).error(R.drawable.empty_cover).into(image);

        // Read once per bind, so the button label and the click action keep this value until the
        // next intent.
        boolean installed = theme.isInstalled(this);
        boolean watch = intent.getBooleanExtra("watch", false);
        Button apply = findViewById(R.id.btn_detail_apply);
        apply.setText(installed ? R.string.btn_apply : R.string.btn_get_theme);
        apply.setVisibility(watch ? View.GONE : View.VISIBLE);
        apply.setOnClickListener(v -> {
            // The launch is recorded on every click, whether the theme is applied or its page is
            // opened.
            ThemeUtils.updateThemeLaunch(getApplicationContext(), theme);
            if (installed) ThemeUtils.applyTheme(this, theme.getPackageName());
            else ThemeUtils.openThemePage(this, theme);
        });
        View watchButton = findViewById(R.id.btn_detail_watch);
        watchButton.setVisibility(watch ? View.VISIBLE : View.GONE);
        watchButton.setOnClickListener(v -> {
            // No launch is recorded on this path; the caller decides what the watch result leads
            // to.
            setResult(RESULT_OK, new Intent().putExtra("THEME", theme.toJSonString()).putExtra("watch", true));
            finish();
        });
        findViewById(R.id.btn_detail_store).setOnClickListener(v -> ThemeUtils.openThemePage(this, theme));
        findViewById(R.id.btn_detail_share).setOnClickListener(v -> ThemeUtils.shareLauncherTheme(this, theme.getPackageName(), theme.getName()));

        RecyclerView related = findViewById(R.id.recycler_related);
        related.setLayoutManager(new GridLayoutManager(this, 2));
        related.setNestedScrollingEnabled(false);
        // A new adapter on each bind, so related themes from an earlier intent are not carried
        // over.
        ThemeListAdapter adapter = new ThemeListAdapter(this);
        related.setAdapter(adapter);
        // The grid is filled in the callback, whenever getRelatedTheme delivers the list.
        ThemeUtils.get().getRelatedTheme(this, theme, (model, themes) -> {
            adapter.addItems(themes);
            adapter.notifyDataSetChanged();
        });
    }
}
