/*
 * Lists every launcher activity except this app's as a check box in a scrolling LinearLayout,
 * checked when its package is in the AppSettings hidden set. Each toggle reads the set again, adds
 * or removes the package and writes it back. reload rebuilds the list and does nothing before the
 * view exists.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welrovan.smart.android.settings.AppSettings;

import java.util.List;
import java.util.Set;

/**
 * The launchable apps, each with a check: checked apps are hidden from the home screen.
 */
public class HiddenAppsFragment extends Fragment {
    private LinearLayout list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(requireContext());
        View view = SettingsFragment.scroll(list);
        reload();
        return view;
    }

    public void reload() {
        if (list == null) return;
        list.removeAllViews();
        PackageManager pm = requireContext().getPackageManager();
        Set<String> hidden = AppSettings.get().getHiddenApps();
        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // An app with several launcher activities gives one box per activity, all writing the same
        // package.
        for (ResolveInfo info : apps) {
            String packageName = info.activityInfo.packageName;
            if (packageName.equals(requireContext().getPackageName())) continue;
            CheckBox box = new CheckBox(requireContext());
            box.setText(info.loadLabel(pm));
            box.setTag(packageName);
            box.setChecked(hidden.contains(packageName));
            box.setOnCheckedChangeListener((b, checked) -> {
                // Read fresh on every toggle, because a copy taken when the list was built would
                // lose changes made through other boxes.
                Set<String> now = AppSettings.get().getHiddenApps();
                if (checked) now.add(packageName);
                else now.remove(packageName);
                AppSettings.get().setHiddenApps(now);
            });
            list.addView(box);
        }
    }
}
