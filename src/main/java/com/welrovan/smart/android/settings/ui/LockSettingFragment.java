/*
 * Builds a one-switch screen that stores the lock-screen choice in LockSetting and starts or stops
 * ScreenRecieverService to match. Turning the switch on first checks both grants through
 * hasPermissions. If one is missing, the switch is pushed back off and requestPermisssion opens
 * the screen for the first missing grant. When the host forwards a result to
 * onActivityResultHandle and both grants are held, it sets the switch on, which fires the listener
 * again and this time reaches enable(true).
 */
package com.welrovan.smart.android.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermisssionUtils;

/**
 * Turns the lock screen on and off. On needs drawing over other apps and notification access; the
 * answers come back through SettingsActivity.
 */
public class LockSettingFragment extends Fragment implements PermisssionUtils.IOnPermissionActivity {
    /**
     * Set in onCreateView; onActivityResultHandle relies on it to turn the switch on after a
     * grant.
     */
    private Switch lockSwitch;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        // Runs before the LockSetting.get() reads here and in enable.
        LockSetting.init(requireContext());
        lockSwitch = SettingsFragment.addSwitch(list, R.string.setting_lockscreen, LockSetting.get().isLockScreenEnable(), (b, checked) -> {
            if (checked && !hasPermissions()) {
                // Unchecking inside the listener calls it again with false, which reaches
                // enable(false), so the setting is stored off and the service is stopped before
                // the permission screen opens.
                b.setChecked(false);
                requestPermisssion();
            } else {
                enable(checked);
            }
        });
        return SettingsFragment.scroll(list);
    }

    private void enable(boolean enable) {
        LockSetting.get().setLockScreenEnable(enable);
        if (enable) {
            ScreenRecieverService.startService(requireContext());
        } else {
            requireContext().stopService(new Intent(requireContext(), ScreenRecieverService.class));
        }
    }

    @Override
    public void requestPermisssion() {
        // Asks for one grant at a time, overlay first. The notification ask comes only once
        // drawing is allowed, and onActivityResultHandle calls back here after the overlay screen
        // to continue.
        if (!PermisssionUtils.canDraw(requireContext())) {
            PermisssionUtils.startOverdraw(requireActivity());
        } else if (!PermisssionUtils.hasNotification(requireContext())) {
            PermisssionUtils.showNotificationDialog(requireActivity(), () -> {
            });
        }
    }

    @Override
    public boolean hasPermissions() {
        return PermisssionUtils.canDraw(requireContext()) && PermisssionUtils.hasNotification(requireContext());
    }

    /**
     * After the overlay or notification-access screens: on once both are granted, else the next ask.
     */
    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        // Other request codes return false, so the host knows they were not handled here.
        if (requestCode != PermisssionUtils.REQUEST_OVERDRAW && requestCode != PermisssionUtils.REQUEST_NOTIFICATION) return false;
        if (hasPermissions()) {
            // Setting true fires the switch listener, which now passes hasPermissions and calls
            // enable(true).
            lockSwitch.setChecked(true);
        } else if (requestCode == PermisssionUtils.REQUEST_OVERDRAW && PermisssionUtils.canDraw(requireContext())) {
            requestPermisssion();
        }
        return true;
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        // Returns false so the host treats permission-dialog results as not handled here.
        return false;
    }
}
