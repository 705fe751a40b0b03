/*
 * Builds the main settings screen in code: a vertical list of switches and tappable text rows
 * inside a scroll view. The package-private helpers scroll, addSwitch and addEntry are shared with
 * the lock and permissions screens, so all three are built the same way. Switch listeners write
 * straight to AppSettings or to the "_theme" preferences. Entries replace the content_settings
 * container with a child screen on the back stack and set the title and up arrow.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

/**
 * The main settings list: switches for what AppSettings and the "dark" preference hold, and the
 * entries that open the lock-screen, permissions and hidden-apps screens, and Share.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        AppSettings settings = AppSettings.get();
        // Writes the same "_theme"/"dark" preference that ThemesCollectionActivity reads, updates
        // the static SettingsActivity.isDark and recreates the activity, so the rebuilt screen
        // picks up the new value.
        addSwitch(list, R.string.setting_dark, SettingsActivity.isDark, (b, checked) -> {
            requireContext().getSharedPreferences("_theme", Context.MODE_PRIVATE).edit().putBoolean("dark", checked).apply();
            SettingsActivity.isDark = checked;
            requireActivity().recreate();
        });
        addSwitch(list, R.string.setting_weather, settings.isDesktopWeatherInfo(), (b, checked) -> settings.setDesktopWeatherInfo(checked));
        addSwitch(list, R.string.setting_crash, settings.getCrash(), (b, checked) -> settings.setCrash(checked));
        addSwitch(list, R.string.setting_analytics, settings.getAnalytics(), (b, checked) -> settings.setAnalytics(checked));
        addEntry(list, R.string.setting_lockscreen, v -> open(new LockSettingFragment(), "tag_lockscreen", R.string.setting_lockscreen));
        addEntry(list, R.string.setting_permissions, v -> open(new PermissionsCheckFragment(), "tag_permission", R.string.setting_permissions));
        addEntry(list, R.string.setting_hidden_apps, v -> open(new HiddenAppsFragment(), "tag_hiddenapps", R.string.setting_hidden_apps));
        addEntry(list, R.string.setting_share, v -> ThemeUtils.shareLauncher(requireActivity()));
        return scroll(list);
    }

    private void open(Fragment fragment, String tag, int title) {
        // The tag names both the fragment and its back-stack entry, so pressing back pops to this
        // list.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.content_settings, fragment, tag)
                .addToBackStack(tag)
                .commit();
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // The title is the entry's own string resource, the same one its row shows.
        activity.setTitle(title);
        // getSupportActionBar is null when the activity has no action bar; then only the title is
        // set.
        if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    static View scroll(LinearLayout list) {
        // Forced vertical here because a fresh LinearLayout is horizontal by default, so callers
        // can pass one as it comes.
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(list.getContext());
        scroll.addView(list);
        return scroll;
    }

    static Switch addSwitch(LinearLayout list, int text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch view = new Switch(list.getContext());
        view.setText(text);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(listener);
        // row styles the view in place and returns the same view, so the switch itself becomes the
        // list child.
        list.addView(row(view));
        return view;
    }

    static TextView addEntry(LinearLayout list, CharSequence text, View.OnClickListener listener) {
        TextView view = new TextView(list.getContext());
        view.setText(text);
        view.setOnClickListener(listener);
        list.addView(row(view));
        return view;
    }

    static TextView addEntry(LinearLayout list, int text, View.OnClickListener listener) {
        return addEntry(list, list.getContext().getString(text), listener);
    }

    private static View row(TextView view) {
        Context context = view.getContext();
        // 16 dp in pixels: on a density-2.0 screen this is 16 × 2.0 = 32 px on each side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // With one argument setTextSize takes scaled pixels, so the text follows the user's font
        // size.
        view.setTextSize(16);
        return view;
    }
}
