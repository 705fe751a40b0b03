package com.welrovan.smart.android.screenlock.locker

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.ColorUtils

/**
 * The lock screen's notification list: the container it draws into, its colours, and the calls
 * NLService makes as notifications come and go.
 */
abstract class INotificationController {
    var mContext: Context? = null
    var container: ViewGroup? = null
    var textColor: Int = Color.WHITE
    var clearNotification: View? = null
    var isExpandedController: Boolean = false

    fun isColorDark(color: Int): Boolean = ColorUtils.calculateLuminance(color) < 0.5

    abstract fun initList(lock: ScreenLock, root: View, isSecured: Boolean)

    abstract fun update()

    abstract fun onRemoved(i: Int, key: String, packageName: String)

    abstract fun onItemsAdded(items: MutableList<NTBean>)

    abstract fun unregister()

    companion object {
        /**
         * The background of the rows; the wallpaper's dominant colour once a theme set one.
         */
        @JvmField
        var backgroundColor: Int = 0xFF303F9F.toInt()

        /**
         * Notification access is granted to this app.
         */
        @JvmStatic
        fun isEnabled(context: Context): Boolean =
            NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

        /**
         * One notification as the list shows it.
         */
        class NTBean(
            val mId: Int,
            val mKey: String,
            val packageName: String,
            val title: CharSequence?,
            val text: CharSequence?,
            val icon: Bitmap?,
            val contentIntent: PendingIntent?,
            val clearable: Boolean,
            val postTime: Long
        )
    }
}
