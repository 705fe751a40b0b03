/*
 * Picks a recommended theme and posts a notification suggesting it to the user. onHandleIntent
 * refreshes ThemeUtils, reads the set of package names stored under "packages_recommended" in the
 * "_theme" preferences, and asks ThemeUtils for a theme. When one comes back, initTheme moves to
 * an IO thread to fill a message template and download the icon and promo images. It then records
 * the package in that preference set and calls deliverNotification. deliverNotification builds the
 * notification, whose tap opens an APPLY_THEME activity carrying the theme as JSON and whose
 * dismissal sends a broadcast to ThemeNotificationReceiver.
 */
package com.welrovan.smart.android.gcm

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.welrovan.smart.android.R
import com.welrovan.smart.android.theme.api.AppExecutors
import com.welrovan.smart.android.theme.api.db.ThemeEntity
import com.welrovan.smart.android.theme.utils.ThemeUtils
import com.welrovan.smart.android.wizard.WelcomeWizard

import java.util.ArrayList
import java.util.HashSet
import java.util.Random
import java.util.TreeSet

class ThemeNotificationService : IntentService("New Theme Reminder") {
    override fun onHandleIntent(intent: Intent?) {
       val prefs = applicationContext.getSharedPreferences("_theme", MODE_PRIVATE)
        ThemeUtils.get().update(applicationContext)
        // The stored set is copied into a mutable list because initTheme appends the chosen
        // package to this same list and writes it back.
        val data = ArrayList(prefs.getStringSet("packages_recommended", TreeSet()))
        ThemeUtils.get()
            .getRecommendTheme(applicationContext, data) {
                // A null result means no theme was offered, so nothing is downloaded, stored or
                // posted.
                if (it != null) {
                    initTheme(it,data,prefs)
                }
        }
    }

    private fun initTheme(pojo: ThemeEntity, data: ArrayList<String>, prefs: SharedPreferences) {
        val th_name = pojo.name

        // Glide's get() blocks until the bitmap is loaded, so the downloads must run off the main
        // thread.
        AppExecutors.executeOnIoThread {
            try {
                val msg_temp = arrayOf(
                    "\ud83c\udf89 Have you tried the NEW %s yet? \ud83c\udf1f",
                    "\ud83d\udd25 Check out the latest %s ! \ud83d\ude80",
                    "\ud83c\udf08 Don\u2019t miss the NEW %s! \ud83d\ude0e",
                    "\u2728 Explore the exciting %s now! \ud83c\udfa8",
                    "\ud83c\udf81 The all-new %s Theme is here. Have you seen it? \ud83d\udc40",
                    "\ud83d\udca5 Give your device a fresh look with the %s! \ud83d\udcab",
                    "\ud83c\udf1f Discover the brand new %s Theme! \u2728",
                    "\ud83d\udcf1 Your device deserves the stylish %s! \ud83d\ude0d",
                    "\ud83c\udfa8 Ready for a change? Try the new %s! \ud83c\udf89",
                    "\ud83c\udf1f Upgrade your look with the NEW %s! \ud83d\ude80",
                    "\ud83d\udc8e Unlock the beauty of the %s! \ud83d\udd11",
                    "\u2728 Spark up your screen with the %s! \ud83d\udd25",
                    "\ud83d\udc96 Fresh, fun, and fabulous! Try the %s now! \ud83c\udf88",
                    "\ud83c\udf1f New look, who\u2019s this? It\u2019s the %s! \ud83d\udd25",
                    "\ud83d\udcab Brighten up your day with the %s! \ud83c\udf1e",
                    "\ud83c\udf1f Step into the future with the NEW %s! \ud83d\ude80",
                    "\ud83c\udf89 The %s is ready to give your screen a makeover! \ud83d\udc85",
                    "\ud83d\udca5 Power up your phone with the %s! \u26a1",
                    "\u2728 Let your phone shine with the %s! \ud83c\udf1f"
                )
                // One template is picked at random and its %s slot is filled with the theme name.
                val body = String.format(msg_temp[Random().nextInt(msg_temp.size)],th_name)
                val pojoIconUri = pojo.icon
                val pojoPromoUri = pojo.promo
                var bitmap: Bitmap? = null
                var bitmap_promo: Bitmap? = null
                // The icon is fetched only when its URI starts with "http"; otherwise bitmap stays
                // null and no large icon is set.
                if (pojoIconUri != null && pojoIconUri.startsWith("http")) {
                    bitmap = Glide.with(applicationContext)
                        .asBitmap()
                        .load(pojo.icon)
                        .into(
                            96,
                            96
                        )
                        .get()
                }
                if (pojoPromoUri != null && pojoPromoUri.startsWith("http")) {
                    // The promo image is requested at a 2:1 ratio of the screen width, for example
                    // 1080 px wide gives 1080x540.
                    val widthPixels = resources.displayMetrics.widthPixels
                    bitmap_promo = Glide.with(applicationContext).asBitmap()
                        .load(pojo.promo)
                        .into(
                            widthPixels,
                            widthPixels / 2
                        ).get()
                }
                // The package is recorded only after both downloads succeed. If a download throws,
                // the catch skips this step and no notification is posted.
                data.add(pojo.packageName)
                prefs.edit().putStringSet("packages_recommended", HashSet(data)).apply()
                deliverNotification(applicationContext, th_name, body, bitmap, bitmap_promo,pojo.toJSonString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every exception is swallowed, so a failure here leaves the package already saved as
     * recommended while nothing is shown.
     */
    private fun deliverNotification(
        context: Context,
        title: String,
        body: String,
        bitmap: Bitmap?,
        bitmap_large: Bitmap?,
        theme: String
    ) {
        try {
            val mNotificationManager =
                context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Any notification with id 109 is cleared before the new one is posted.
            mNotificationManager.cancel(109)
            val builder: NotificationCompat.Builder
            // From Android O a notification needs a channel, so the id returned by
            // WelcomeWizard.getNotificationChannelId is used. Older versions use the builder
            // constructor that takes no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = NotificationCompat.Builder(
                    this, WelcomeWizard.getNotificationChannelId(
                        applicationContext, "theme_notification_1",
                        "Theme Recommendation"
                    )
                )

            } else {
                builder = NotificationCompat.Builder(context)

            }

            builder.setContentTitle(title)
            builder.setContentText(body)
            builder.setContentInfo(body)
            // Without a promo bitmap the notification stays in the plain collapsed text layout.
            if(bitmap_large!=null) {
                builder.setStyle(
                    NotificationCompat.BigPictureStyle().bigPicture(
                        bitmap_large
                    )
                        .setBigContentTitle(title)
                        .setSummaryText(body)
                )
            }
            builder.setWhen(System.currentTimeMillis())
            // Both branches set the same small icon. The downloaded icon is attached as the large
            // icon only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher_home)
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                }
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher_home)
            }



            // From Android S a PendingIntent must declare its mutability. FLAG_UPDATE_CURRENT
            // replaces the extras of a matching existing PendingIntent.
            val pendingIntentFlag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT

            val intent =
                Intent("com.welrovan.smart.android.intent.action.APPLY_THEME").setPackage(context.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("THEME", theme)
            intent.putExtra("FROM", "NOTIFICATION")


            // The request code is the notification's id, so each posted theme keeps its own
            // THEME extra and only a repost of the same title updates it.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    title.hashCode(),
                    intent,
                    pendingIntentFlag
                )
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setPriority(Notification.PRIORITY_HIGH)

            // The delete intent always uses request code 0, so each posting reuses one
            // PendingIntent for this receiver with the onReset extra.
            val on_reset = Intent(context, ThemeNotificationReceiver::class.java)
            on_reset.putExtra("onReset", true)
            val onReset = PendingIntent.getBroadcast(context, 0, on_reset, pendingIntentFlag)


            val notification = builder.build()
            notification.deleteIntent = onReset
            // Lights, vibration and sound are added to the defaults after build(). Auto-cancel
            // removes the notification once it is tapped.
            notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
            notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

            // Lollipop and later take audio attributes. Older versions fall back to the
            // notification stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notification.audioAttributes =
                Notification.AUDIO_ATTRIBUTES_DEFAULT
            else notification.audioStreamType = AudioManager.STREAM_NOTIFICATION
            // The id is the title's hash, so posting the same theme name again replaces the
            // earlier notification rather than adding another.
            mNotificationManager.notify(title.hashCode(), notification)
        } catch (ignored: Exception) {

        }
    }
}
