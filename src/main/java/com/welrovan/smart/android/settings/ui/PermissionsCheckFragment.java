/*
 * Lists five permission groups as text rows, each showing granted or missing from a fresh
 * PermisssionUtils check. A missing row gets a tap handler that starts that group's request. Any
 * result the host forwards, of either kind and with any request code, triggers rebuild so the rows
 * show the new state, and both handlers return true, claiming every result.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.utils.PermisssionUtils;

/**
 * Each permission PermisssionUtils checks, granted or not; a missing one is asked for on a tap.
 */
public class PermissionsCheckFragment extends Fragment implements PermisssionUtils.IOnPermissionActivity {
    /**
     * The row container. rebuild clears and refills it, so onCreateView must have set it before
     * any result arrives.
     */
    private LinearLayout list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(requireContext());
        View view = SettingsFragment.scroll(list);
        rebuild();
        return view;
    }

    private void rebuild() {
        // Clearing first keeps repeated rebuilds from stacking duplicate rows.
        list.removeAllViews();
        add(R.string.permission_title_storage, PermisssionUtils.hasAllPermissionEnabled(requireContext()), this::requestPermisssion);
        add(R.string.permission_title_location, PermisssionUtils.hasPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION),
                () -> PermisssionUtils.onLocationPermission(requireActivity()));
        add(R.string.permission_title_overlay, PermisssionUtils.canDraw(requireContext()), () -> PermisssionUtils.startOverdraw(requireActivity()));
        add(R.string.permission_title_write, PermisssionUtils.canWrite(requireContext()), () -> PermisssionUtils.startWrite(requireActivity()));
        add(R.string.permission_title_notification, PermisssionUtils.hasNotification(requireContext()),
                () -> PermisssionUtils.showNotificationDialog(requireActivity(), () -> {
                }));
    }

    private void add(int title, boolean granted, Runnable request) {
        String text = getString(title) + ": " + getString(granted ? R.string.permission_granted : R.string.permission_missing);
        // A granted row gets a null listener, so tapping it does nothing.
        SettingsFragment.addEntry(list, text, granted ? null : v -> request.run());
    }

    @Override
    public void requestPermisssion() {
        // When onApplyAllPermissionRequest returns true, the app's system settings page is opened
        // as well.
        if (PermisssionUtils.onApplyAllPermissionRequest(requireActivity())) PermisssionUtils.startAppSetting(requireActivity());
    }

    @Override
    public boolean hasPermissions() {
        return PermisssionUtils.hasAllPermission(requireContext());
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        rebuild();
        return true;
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        rebuild();
        return true;
    }
}
