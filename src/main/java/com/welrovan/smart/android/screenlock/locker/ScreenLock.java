/*
 * A process-wide singleton holding the lock screen's window. show inflates the layout and styles
 * it from the current LockPack, or from the stored notification background when there is none. It
 * then creates a NotificationControllerCompat over the notification container, fills it from the
 * registered NLService, and adds the view to the WindowManager as an overlay. onStop undoes this
 * and may send the tapped notification's content intent. root doubles as the showing flag, and
 * controller exists only between show and onStop, which is how NLService knows whether to forward
 * notifications.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.LockPack;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.screenlock.NLService;

import java.util.ArrayList;
import java.util.Date;

/**
 * The lock screen: a window over everything with the time, the date and the notification list, in
 * the colours, fonts and art of the theme's lock pack. Unlocking removes it; a tapped notification
 * (notificationBean) is opened as it goes.
 */
public class ScreenLock {
    /**
     * Built from the application context on first get, so the instance holds no activity.
     */
    private static ScreenLock instance;
    public NLService service;
    /**
     * Set by whoever handles a notification tap; onStop(true) sends its intent, and any onStop
     * that removes the window clears it.
     */
    public INotificationController.Companion.NTBean notificationBean;
    private final Context context;
    private View root;
    private INotificationController controller;

    private ScreenLock(Context context) {
        this.context = context;
    }

    public static synchronized ScreenLock get(Context context) {
        if (instance == null) instance = new ScreenLock(context.getApplicationContext());
        return instance;
    }

    public boolean isShowing() {
        return root != null;
    }

    public INotificationController getController() {
        return controller;
    }

    public void show() {
        // A second screen-off while showing does nothing, so this class never adds a second
        // window.
        if (root != null) return;
        root = LayoutInflater.from(context).inflate(R.layout.layout_lock_screen, null);
        LockPack pack = ThemeHelper.get().getLockPack(context);
        // With no lock pack, the background is INotificationController.backgroundColor, which
        // LockSetting loads from its preferences; a pack without "background" falls back to the
        // same value.
        root.setBackgroundColor(pack == null ? INotificationController.backgroundColor : pack.getColor("background", INotificationController.backgroundColor));
        Date now = new Date();
        TextView time = root.findViewById(R.id.tv_lock_time);
        TextView date = root.findViewById(R.id.tv_lock_date);
        time.setText(DateFormat.getTimeFormat(context).format(now));
        date.setText(DateFormat.getLongDateFormat(context).format(now));
        ImageView unlock = root.findViewById(R.id.im_lock_unlock);
        if (pack != null) {
            int shadow = pack.getColor("shadow", Color.TRANSPARENT);
            time.setTextColor(pack.getColor("time", Color.WHITE));
            time.setShadowLayer(2, 0, 1, shadow);
            date.setTextColor(pack.getColor("date", Color.WHITE));
            date.setShadowLayer(2, 0, 1, shadow);
            if (pack.getTimeTypeface() != null) time.setTypeface(pack.getTimeTypeface());
            if (pack.getDateTypeface() != null) date.setTypeface(pack.getDateTypeface());
            pack.setImageDrawable(unlock, "unlock", R.drawable.ic_launcher_home);
        }
        // The unlock image dismisses without opening anything; the passcode handler dismisses and
        // sends the tapped notification's intent if one is set.
        unlock.setOnClickListener(v -> onStop(false));
        root.findViewById(R.id.passcode_handler_open).setOnClickListener(v -> onStop(true));

        controller = new NotificationControllerCompat();
        controller.setMContext(context);
        controller.setContainer(root.findViewById(R.id.notification_container));
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The list is told whether the keyguard is secure; a missing KeyguardManager counts as not
        // secure.
        controller.initList(this, root, keyguard != null && keyguard.isKeyguardSecure());
        // Without a connected listener the list starts empty and fills only from later posts.
        controller.onItemsAdded(service != null ? service.getItems() : new ArrayList<>());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(root, params);
    }

    /**
     * Unlocks; with open, the tapped notification's intent is sent.
     */
    public void onStop(boolean open) {
        if (root == null) return;
        // The controller is unregistered while it still exists; after this both fields are null,
        // so NLService stops forwarding to it.
        controller.unregister();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(root);
        root = null;
        controller = null;
        // The intent is sent only after the window is removed; a cancelled PendingIntent is
        // dropped without error.
        if (open && notificationBean != null && notificationBean.getContentIntent() != null) {
            try {
                notificationBean.getContentIntent().send();
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
        notificationBean = null;
    }
}
