/*
 * Holds the lock screen's NTBean rows newest first by postTime, with one row per key. updateList
 * merges incoming beans, remove and removeItem drop single rows, and clearAll drops the clearable
 * ones; each change notifies the RecyclerView. Each holder keeps its bean, so a caller can ask
 * canDismiss, and a tap hands the bean to onClickAction.
 */
package com.welrovan.smart.android.screenlock.locker

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.screenlock.locker.INotificationController.Companion.NTBean

/**
 * The rows of the lock screen's notification list, newest first, one per key. Rows are at most
 * maxHeight high, their texts in textColor; a tap hands the row's notification to onClickAction.
 */
class LockNotificationAdapter(private val maxHeight: Int, private val onClickAction: (NTBean) -> Unit) :
    RecyclerView.Adapter<LockNotificationAdapter.NotificationViewHolder>() {

    private val items = ArrayList<NTBean>()
    /**
     * Read at bind time, so a change shows only on rows bound after it.
     */
    var textColor: Int = Color.WHITE

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var notificationItem: NTBean? = null
        private val icon: ImageView = view.findViewById<ImageView>(R.id.im_notification_icon)!!
        private val title: TextView = view.findViewById<TextView>(R.id.tv_notification_title)!!
        private val text: TextView = view.findViewById<TextView>(R.id.tv_notification_text)!!

        /**
         * False when no bean is bound yet or the notification is not clearable.
         */
        fun canDismiss(): Boolean = notificationItem?.clearable == true

        fun bind(item: NTBean) {
            notificationItem = item
            title.text = item.title
            text.text = item.text
            title.setTextColor(textColor)
            text.setTextColor(textColor)
            // Views are recycled, so the icon is set on every bind, falling back to the launcher
            // drawable when NLService found none.
            if (item.icon != null) icon.setImageBitmap(item.icon) else icon.setImageResource(R.drawable.ic_launcher_home)
            itemView.setOnClickListener { onClickAction(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lock_notification, parent, false)
        // Caps the body text's height once per inflated view, since every holder shares the same
        // maxHeight.
        view.findViewById<TextView>(R.id.tv_notification_text)!!.maxHeight = maxHeight
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    /**
     * Adds the notifications, replacing those with the same key.
     */
    fun updateList(list: List<NTBean>) {
        for (item in list) {
            // Drops any row with the same key before adding, so an updated notification replaces
            // its row rather than adding a second one.
            items.removeAll { it.mKey == item.mKey }
            items.add(item)
        }
        // Sorted once after all adds; rows with equal post times keep their relative order, since
        // sortByDescending is stable.
        items.sortByDescending { it.postTime }
        notifyDataSetChanged()
    }

    fun remove(i: Int, packageName: String, key: String) {
        // Matches on key and package; a pair not in the list leaves position at -1 and changes
        // nothing.
        val position = items.indexOfFirst { it.mKey == key && it.packageName == packageName }
        if (position >= 0) removeItem(position)
    }

    fun removeItem(position: Int) {
        // Out-of-range positions, such as -1 from a missed lookup, are ignored.
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Removes every row that may be dismissed.
     */
    fun clearAll() {
        items.removeAll { it.clearable }
        notifyDataSetChanged()
    }

    fun hasCancelableNotifications(): Boolean = items.any { it.clearable }
}
