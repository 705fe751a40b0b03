/*
 * Runs a WorkManager job that, when the network is up, picks a theme through ThemeUtils and
 * downloads its icon and promo images with Glide. It then posts a notification whose tap sends the
 * theme as JSON to an APPLY_THEME activity intent. Package names of delivered themes build up in
 * the "_theme" preferences under packages_recommended, and that list is passed to the next pick.
 * The companion chains the jobs: scheduleInitialNotification enqueues the first one about five
 * hours out. Each run then calls checkIfNext, which keeps only the first enqueued "notification"
 * job or, if none is queued, enqueues another eight hours ahead. Target times are moved out of the
 * 22:00–08:59 window and stored in "_theme_reminder" as scheduledTime.
 */
package com.welrovan.smart.android.gcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.bumptech.glide.Glide
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.theme.api.db.ThemeEntity
import com.welrovan.smart.android.theme.utils.ThemeUtils
import com.welrovan.smart.android.wizard.WelcomeWizard

import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThemeNotificationWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    /**
     * Offline runs skip the notification but still reach checkIfNext, so the chain goes on. An
     * exception in either step returns failure, and one from doNotificationWork returns before
     * checkIfNext runs.
     */
    override suspend fun doWork(): Result {
        try {
            if (Utilities.isNetworkAvailable(applicationContext)) {
                doNotificationWork()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure()
        }
        try {
            // This worker is RUNNING while it queries, so its own WorkInfo is not counted as
            // ENQUEUED. With no other queued job, the next one is scheduled.
            checkIfNext(applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure()
        }
        return Result.success()
    }

    private suspend fun doNotificationWork() {
        // Glide's blocking get() calls inside initTheme run on the IO dispatcher through this
        // block.
        withContext(Dispatchers.IO) {

            val themePreferences: SharedPreferences = applicationContext.getSharedPreferences("_theme", Context.MODE_PRIVATE)

            // Copied into a mutable list so the set held by SharedPreferences is not changed; a
            // missing key gives an empty list.
            val packages = ArrayList(themePreferences.getStringSet("packages_recommended", setOf()) ?: setOf())
            val themeRec: ThemeEntity? = ThemeUtils.get().getThemeForNotification(applicationContext, packages)
            if (themeRec != null) {
                // The package is recorded only after the notification was posted, so a failed
                // download or delivery leaves the stored list unchanged.
                if (initTheme(themeRec)) {
                    packages.add(themeRec.packageName)
                    // A fresh HashSet is written, giving the editor its own set instance.
                    themePreferences.edit().putStringSet("packages_recommended", HashSet(packages)).apply()
                }
            }
        }
    }

    private fun initTheme(pojo: ThemeEntity):Boolean {
        val title = pojo.name
        try{
            val msgFormats:Array<String> = arrayOf("🎉 Have you tried the NEW %s yet? 🌟", "🔥 Check out the latest %s ! 🚀", "🌈 Don’t miss the NEW %s! 😎", "✨ Explore the exciting %s now! 🎨", "🎁 The all-new %s Theme is here. Have you seen it? 👀", "💥 Give your device a fresh look with the %s! 💫", "🌟 Discover the brand new %s Theme! ✨", "📱 Your device deserves the stylish %s! 😍", "🎨 Ready for a change? Try the new %s! 🎉", "🌟 Upgrade your look with the NEW %s! 🚀", "💎 Unlock the beauty of the %s! 🔑", "✨ Spark up your screen with the %s! 🔥", "💖 Fresh, fun, and fabulous! Try the %s now! 🎈", "🌟 New look, who’s this? It’s the %s! 🔥", "💫 Brighten up your day with the %s! 🌞", "🌟 Step into the future with the NEW %s! 🚀", "🎉 The %s is ready to give your screen a makeover! 💅", "💥 Power up your phone with the %s! ⚡", "✨ Let your phone shine with the %s! 🌟")
            // Picks one template uniformly from msgFormats, and %s receives the theme name, e.g.
            // "🔥 Check out the latest Neon ! 🚀" for the name Neon.
            val message = String.format(msgFormats[Random().nextInt(msgFormats.size)], title)

            val iconUrl = pojo.icon
            val promoUrl = pojo.promo
            val iconW = 96
            val iconH = 96

            var icon:Bitmap? = null


            // Only URLs starting with "http" (which includes https) are loaded; otherwise the
            // notification has no large icon. get() blocks until the 96×96 bitmap is decoded and
            // throws if loading fails, which sends control to the catch and returns false.
            if(iconUrl!=null && iconUrl.startsWith("http")){
                icon = Glide.with(applicationContext)
                    .asBitmap()
                    .load(pojo.icon)
                    .into(iconW, iconH)
                    .get()
            }

            var promo:Bitmap? = null
            if(promoUrl!=null && promoUrl.startsWith("http")){
                // The promo is sized to the screen width at a 2:1 ratio, e.g. a 1080 px wide
                // screen gives 1080×540.
                val image_width = applicationContext.resources.displayMetrics.widthPixels
                val image_height = image_width / 2
                promo = Glide.with(applicationContext)
                    .asBitmap()
                    .load(pojo.promo)
                    .into(image_width, image_height)
                    .get()
            }

            // This serialized form travels in the THEME extra of the tap intent.
            val theme = pojo.toJSonString()

            return deliverNotification(applicationContext, title, message, icon, promo, theme)
        }catch (e:Exception){
            e.printStackTrace()
        }
        return false
    }

    /**
     * Builds and posts the notification and returns true only if notify was reached without an
     * exception. Any failure is swallowed and yields false, which initTheme passes on to
     * doNotificationWork.
     */
    private fun deliverNotification(context: Context, title: String, content: String, icon: Bitmap?, promo: Bitmap?, theme: String): Boolean {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(109)

            var builder: NotificationCompat.Builder?
            val channelId: String
            // From Android O a channel is required; its id comes from
            // WelcomeWizard.getNotificationChannelId with this id and name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                channelId = WelcomeWizard.getNotificationChannelId(applicationContext, "theme_notification_1", "Theme Recommendation")
                builder = NotificationCompat.Builder(applicationContext, channelId)
            }else{
                builder = NotificationCompat.Builder(context)
            }
            
            builder.setContentTitle(title)
            builder.setContentText(content)
            builder.setContentInfo(content)

            // Without a promo image the notification keeps the default text style.
            if(promo !=null){
                builder.setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(promo)
                    .setBigContentTitle(title)
                    .setSummaryText(content))
            }

            builder.setWhen(System.currentTimeMillis())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher_home)
                if (icon != null) builder.setLargeIcon(icon)
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher_home)
            }

            // Android 12 (S) and later require an explicit mutability flag on a PendingIntent, so
            // FLAG_IMMUTABLE is added there.
            val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT

            // setPackage limits the custom action to activities in this app.
            val intent = Intent("com.welrovan.smart.android.intent.action.APPLY_THEME").setPackage(context.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("THEME", theme)
            intent.putExtra("FROM", "NOTIFICATION")
            // The request code is the notification's id, so each notification keeps its own
            // PendingIntent; FLAG_UPDATE_CURRENT rewrites the THEME extra only for the same title.
            builder.setContentIntent(PendingIntent.getActivity(context, title.hashCode(), intent, flag))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            }
            val notification = builder.build()

            // These lights, vibration and sound defaults act on releases before O; from O on, the
            // channel governs them.
            notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
            notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
            // Auto-cancel dismisses the notification when it is tapped.
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification.audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT
            } else {
                notification.audioStreamType = AudioManager.STREAM_NOTIFICATION
            }

            // Because the title's hash is the id, a second notification for the same theme name
            // replaces the first instead of stacking.
            nm.notify(title.hashCode(), notification)
            return true
        } catch (e: Exception) {
        }
        return false
    }

    companion object{
        /**
         * Does nothing below Android M. A legacy first_is_scheduled flag triggers cancelAllWork,
         * which cancels every WorkManager job of the app, not just tagged ones. That flag and
         * work_id are then removed, so this happens once. When first_is_scheduled2 is already set,
         * the existing chain is only checked. Otherwise the first job is placed five hours out,
         * moved into daytime, and that time is stored.
         */
        @JvmStatic
        fun scheduleInitialNotification(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return
            }
            val mPref: SharedPreferences = context.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE)
            if (mPref.getBoolean("first_is_scheduled", false)) {
                try {
                    val manager: WorkManager? = WorkManager.getInstance(context)
                    manager?.cancelAllWork()
                    mPref.edit().remove("first_is_scheduled").remove("work_id").apply()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (mPref.getBoolean("first_is_scheduled2", false)) {
                checkIfNext(context)
            } else {
                val next = ThemeNotificationWorker.findNextTime(mPref, 5)
                mPref.edit().putBoolean("first_is_scheduled2", true).putLong("scheduledTime", next).apply()
                var delay = next - System.currentTimeMillis()
                // If the target time has already passed, the delay falls back to 18,000 ms (18 s).
                if (delay < 0L) {
                    delay = 18000L
                }

                // checkIfNext queries the "notification" tag, and the job waits for a connected
                // network.
                val work: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ThemeNotificationWorker::class.java)
                    .addTag("notification")
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                    .build()
                WorkManager.getInstance(context).enqueue(work)
            }
        }

        // Keeps the first enqueued notification work, cancels any further ones
        private fun checkIfNext(context: Context) {
            val instance = WorkManager.getInstance(context)
            var noneEnqueued = true

            // get() blocks until WorkManager returns the list.
            val infoList = instance.getWorkInfosByTag("notification").get()

            for (info in infoList) {
                val workId = info.id
                val workState = info.state
                val state = workState.name
                Log.e("WORK","INFO:->$workId $state")

                // Only ENQUEUED jobs count, and RUNNING, SUCCEEDED or CANCELLED entries with the
                // tag are ignored. For example, enqueued jobs A, B and C in list order keep A and
                // cancel B and C.
                if (workState == WorkInfo.State.ENQUEUED) {
                    if (noneEnqueued) {
                        noneEnqueued = false
                    } else {
                        instance.cancelWorkById(info.id)
                    }
                }
            }

            if (noneEnqueued) { // nothing enqueued, schedule the next one
                scheduleNextNotification(context, 8)
            }
        }

        /**
         * With hours = 0 and an existing chain, a stored future scheduledTime is reused without
         * saving; a past or missing one is recomputed from now and adjusted. Any other call
         * computes from now plus hours, with 0 treated as 2, and saves the result as
         * scheduledTime. Example: 8 hours from 15:00 gives 23:00, which falls in the night window
         * and is moved to a random daytime hour.
         */
        @JvmStatic
        fun scheduleNextNotification(context: Context, hours: Int) {
            val mPref: SharedPreferences = context.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE)

            var time: Long

            if (hours == 0 && mPref.getBoolean("first_is_scheduled2", false)) {
                time = findNextTime(mPref, hours)
            } else {
                time = findNextTime(mPref, if (hours == 0) 2 else hours)
                mPref.edit().putBoolean("first_is_scheduled2", true).putLong("scheduledTime", time).apply()
            }

            var diff = time - System.currentTimeMillis()
            if (diff < 0L) {
                // A past target time falls back to a 2-second delay.
                diff = 2L * 1000
            }

            val work: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ThemeNotificationWorker::class.java)
                .addTag("notification").setInitialDelay(diff, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
                .build()
            WorkManager.getInstance(context).enqueue(work)
            Log.e("ThemeWork","Next ${work.id} scheduled after $diff ms")
        }

        /**
         * Enqueues one run after 10 seconds with no tag and no network constraint, so checkIfNext
         * never counts or cancels it. That run still calls checkIfNext itself.
         */
        @JvmStatic
        fun testNotification(context: Context) {
            val work: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ThemeNotificationWorker::class.java)
                .setInitialDelay(10000, TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context).enqueue(work)
        }

        /**
         * Returns the stored scheduledTime unchanged when diff is 0 and that time is still ahead;
         * otherwise it starts from now plus diff hours. A result whose hour is 22–23 or 0–8 is
         * moved forward by nextScheduleHour: now 20:10 with diff 5 gives 01:10, and an offset of
         * 10 makes it 11:10. The result is not written back.
         */
        private fun findNextTime(mPref: SharedPreferences, diff: Int): Long {
            var next = mPref.getLong("scheduledTime", 0)
            if (next == 0L || diff > 0 || next < System.currentTimeMillis()) {
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.HOUR, diff)
                val hour = calendar[Calendar.HOUR_OF_DAY]
                if (hour >= 22 || hour <= 8) {
                    // The offset is added to the already shifted calendar, so the minutes past the
                    // hour are kept.
                    calendar.add(Calendar.HOUR, nextScheduleHour(calendar))
                }
                next = calendar.timeInMillis
            }
            return next
        }

        private fun nextScheduleHour(base: Calendar): Int {
            // Offsets are 4 to 15 hours from base. Those 12 consecutive hours always include some
            // hour from 09 to 21, so the retry ends.
            val next = Random().nextInt(12) + 4
            val calendar = base.clone() as Calendar
            calendar.add(Calendar.HOUR, next)
            val hour = calendar[Calendar.HOUR_OF_DAY]
            // The recursion draws again until the hour lands in 09–21. Each draw uses a fresh
            // clone, so base itself is never modified.
            return if (hour >= 22 || hour <= 8) nextScheduleHour(base) else next
        }
    }
}
