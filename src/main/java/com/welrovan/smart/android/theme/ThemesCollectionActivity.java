/*
 * Shows the installed themes, then one titled grid per catalog category as RequestServiceImpl
 * delivers them, with a promoted row put on top when ThemeUtils returns any. init sets the theme,
 * layout and adapters and starts the load, so it must run before the views are used.
 * contentLoaded, onLoadCompleted, startWatch and cancelRewardCallback are overridable hooks.
 * Detail and search screens report back through onActivityResult: a search pick opens its detail,
 * and a watch result from the detail calls startWatch, whose reward records the unlock time and
 * opens the theme's page. onResume refreshes every grid's applied-theme marker.
 */
package com.welrovan.smart.android.theme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.theme.adapter.MineThemeAdapter;
import com.welrovan.smart.android.theme.adapter.ThemeListAdapter;
import com.welrovan.smart.android.theme.api.RequestService;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme store: the installed themes, then the promoted themes and the catalog's categories as
 * synced by RequestServiceImpl. A theme picked in search comes back here to be opened. A premium
 * theme's detail offers the watch button; its result comes back here and startWatch unlocks the
 * theme on a reward.
 */
public class ThemesCollectionActivity extends LocalizationFragmentActivity implements RequestService.IThemeSyncListener {
    /**
     * Static and read from the "_theme" preference in init; updateStatusColor depends on it, so
     * init must run first.
     */
    public static boolean isDark;
    /**
     * The two request codes keep detail and search results apart in onActivityResult.
     */
    public static final int REQUEST_DETAIL = 36;
    protected static final int REQUEST_SEARCH = 37;
    private LinearLayout categoriesLayout;
    private MineThemeAdapter mineAdapter;
    /**
     * The adapter of every category and promoted grid, so onResume can refresh them. It is cleared
     * together with the views on each result.
     */
    private final List<ThemeListAdapter> adapters = new ArrayList<>();

    public interface RewardAdCallback {
        void onComplete(boolean success);
    }

    protected void init(Bundle savedInstanceState) {
        // setTheme comes before setContentView so the layout is inflated with the dark or light
        // style.
        isDark = getSharedPreferences("_theme", MODE_PRIVATE).getBoolean("dark", false);
        setTheme(isDark ? R.style.Theme_Settings_Dark : R.style.Theme_Settings_Light);
        setContentView(R.layout.activity_themes);
        categoriesLayout = findViewById(R.id.layout_categories);
        RecyclerView mine = findViewById(R.id.recycler_mine);
        mine.setLayoutManager(new GridLayoutManager(this, 2));
        mine.setNestedScrollingEnabled(false);
        mineAdapter = new MineThemeAdapter(this);
        mine.setAdapter(mineAdapter);
        // The search result comes back in onActivityResult under REQUEST_SEARCH.
        findViewById(R.id.btn_search).setOnClickListener(v -> startActivityForResult(getSearchIntent(), REQUEST_SEARCH));
        mineAdapter.updatePackages();
        // Passes this activity as the listener; the answer arrives on the main thread as setResult
        // or onError.
        RequestServiceImpl.get().loadThemes(this, this);
    }

    @Override
    public void setResult(AppModel appModel, ArrayList<CatItem> categories, boolean fromServer) {
        // The load finishes on another thread and may arrive after the screen has closed; in that
        // case nothing is touched.
        if (isDestroyed() || isFinishing()) return;
        categoriesLayout.removeAllViews();
        adapters.clear();
        // Each category is added at the current child count, so it is appended as two views, its
        // title and then its grid.
        for (CatItem cat : categories) addRow(cat.getName(), cat.getThemes(), categoriesLayout.getChildCount());
        // The promoted row is inserted at index 0, ahead of the categories, whenever the callback
        // delivers a non-empty list.
        ThemeUtils.get().getPromoThemes(this, (model, promoted) -> {
            if (!isDestroyed() && !promoted.isEmpty()) addRow(getString(R.string.themes_promoted), promoted, 0);
        });
        contentLoaded();
        onLoadCompleted(true);
    }

    /**
     * A titled grid of themes, put at index among the categories' views.
     */
    private void addRow(String name, List<ThemeEntity> themes, int index) {
        // attachToRoot is false so that the addView below places the title at the chosen index
        // instead of at the end.
        TextView title = (TextView) getLayoutInflater().inflate(R.layout.item_category_title, categoriesLayout, false);
        title.setText(name);
        categoriesLayout.addView(title, index);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setNestedScrollingEnabled(false);
        ThemeListAdapter adapter = new ThemeListAdapter(this);
        adapter.addItems(themes);
        list.setAdapter(adapter);
        adapters.add(adapter);
        // index + 1 puts the grid right after its title. For index 0 with two categories already
        // shown, the title goes to 0, the grid to 1, and the four category views shift to 2
        // through 5.
        categoriesLayout.addView(list, index + 1);
    }

    @Override
    public void onError(String message, List<ThemeEntity> installedThemes) {
        if (isDestroyed() || isFinishing()) return;
        // The message passed by RequestServiceImpl is placed in the themes_not_loaded text.
        TextView empty = findViewById(R.id.text_empty);
        empty.setText(getString(R.string.themes_not_loaded, message));
        empty.setVisibility(View.VISIBLE);
        contentLoaded();
        onLoadCompleted(false);
    }

    /**
     * The catalog is on screen: the progress goes.
     */
    protected void contentLoaded() {
        findViewById(R.id.progress_themes).setVisibility(View.GONE);
    }

    protected void onLoadCompleted(boolean success) {
    }

    protected void updateStatusColor() {
        getWindow().setStatusBarColor(getResources().getColor(isDark ? R.color.store_dark : R.color.store_light, getTheme()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mineAdapter is null until init has run, so a resume before init skips it.
        if (mineAdapter != null) mineAdapter.updatePackages();
        for (ThemeListAdapter adapter : adapters) adapter.updatePackages();
    }

    public void openThemeDetail(ThemeEntity theme) {
        startActivityForResult(BaseThemeDetailActivity.getLaunchIntent(this)
                .putExtra("THEME", theme.toJSonString())
                .putExtra("watch", shouldShowWatchButton(theme)), REQUEST_DETAIL);
    }

    /**
     * A premium theme that is not installed and not yet unlocked.
     */
    public boolean shouldShowWatchButton(ThemeEntity theme) {
        // Only a zero last-open time counts as locked; any nonzero value shows the normal apply
        // button instead.
        return theme.isPremium() && !theme.isInstalled() && theme.getLastOpenTime() == 0;
    }

    public Intent getSearchIntent() {
        return new Intent(this, SearchThemeActivity.class);
    }

    /**
     * Shows a rewarded ad and reports whether it was earned; here no ad network is set up.
     */
    protected void startWatch(RewardAdCallback cb) {
        // Reporting false means the reward branch in onActivityResult does nothing unless a
        // subclass overrides this.
        cb.onComplete(false);
    }

    protected void cancelRewardCallback() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and empty results are ignored for both request codes.
        if (resultCode != RESULT_OK || data == null) return;
        final ThemeEntity theme;
        try {
            theme = ThemeEntity.fromJSonString(data.getStringExtra("THEME"));
        } catch (JSONException | NullPointerException e) {
            return;
        }
        // A search pick goes through openThemeDetail, so the watch flag is worked out here rather
        // than by the search screen.
        if (requestCode == REQUEST_SEARCH) {
            openThemeDetail(theme);
            return;
        }
        // Only a detail result carrying watch=true, which only the watch button sets, goes on to
        // the reward.
        if (requestCode != REQUEST_DETAIL || !data.getBooleanExtra("watch", false)) return;
        startWatch(success -> {
            if (!success) return;
            // The unlock is recorded before the store page opens.
            ThemeUtils.updateThemeProTime(getApplicationContext(), theme);
            ThemeUtils.openThemePage(this, theme);
        });
    }

    @Override
    protected void onDestroy() {
        cancelRewardCallback();
        super.onDestroy();
    }
}
