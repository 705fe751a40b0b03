/*
 * Shows lock-screen notifications in a RecyclerView whose adapter is built by initList, so
 * initList must run before update, onRemoved, onItemsAdded or unregister do anything but log.
 * Incoming changes are posted to the main thread, applied to the adapter, and then invalidateItems
 * shows or hides the container and the clear-all button. Swipe-left dismissal and the clear-all
 * button both go through the lock's service, then update the adapter. A lock shared by every
 * instance guards adapter edits, and expanding the controller blocks both touches and swipes.
 */
package com.welrovan.smart.android.screenlock.locker

import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.theme.api.AppExecutors

class NotificationControllerCompat : INotificationController() {
    private var mAdapter: LockNotificationAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var lock: ScreenLock? = null

    override fun initList(lock: ScreenLock, root: View, isSecured: Boolean) {
        // The text colour contrasts with the background: white on a dark background, black
        // otherwise, and the adapter gets the same colour below.
        textColor = if (isColorDark(backgroundColor)) Color.WHITE else Color.BLACK

        // Any previously inflated view is removed, so calling initList again leaves one
        // notification layout in the container.
        container?.removeAllViews()
        val view =

            LayoutInflater.from(mContext).inflate(
                R.layout.layout_notification_compat, container, false
            )
        container?.addView(view)

        this.lock = lock

        clearNotification = view.findViewById(R.id.im_clear_all_notification)

        // The list is looked up in root, not in the inflated layout; only the clear-all button
        // comes from the inflated view.
        recyclerView = root.findViewById(R.id.recycler_lock_notifications)
        // Swallow touches on the list while the controller is expanded
        recyclerView?.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(
                rv: RecyclerView, e: MotionEvent
            ): Boolean {
                // Returning true hands the gesture to the list itself, so rows get no touches or
                // clicks while the controller is expanded.
                return isExpandedController
            }
        })
        clearNotification?.setOnClickListener {
            // The service is told first, then the local list is emptied.
            lock.service?.onClearAll()
            onClearAll()
        }

        val size = mContext?.resources?.getDimensionPixelSize(R.dimen.max_notification_height)
            ?: 200
        mAdapter = LockNotificationAdapter(size, onClickAction = { notification ->
            this@NotificationControllerCompat.lock?.apply {
                // The tapped notification is stored on the lock before it is unlocked or stopped.
                this.notificationBean = notification
            }
            if (isSecured) {
                // On a secured lock the passcode flow is started by clicking its handler view;
                // otherwise the lock stops directly.
                root.findViewById<View?>(R.id.passcode_handler_open)?.performClick()
            } else {
                this.lock?.onStop(true)
            }
        })

        mAdapter?.textColor = textColor
        recyclerView?.adapter = mAdapter

        recyclerView?.let {
            itemTouchHelper.attachToRecyclerView(it)
        }
    }

    private fun onClearAll() {
        try {
            if (mAdapter == null) {
                printError("onClearAll", "NO mAdapter.isInitialized")
                return
            }
            // Runs on the caller's thread, here the click handler, holding the shared lock.
            synchronized(mLock) { mAdapter?.clearAll() }
        } catch (e: Exception) {
        }
    }

    private fun printError(name: String, value: String) {
        Log.e(name, value)
    }

    override fun update() {
        if (mAdapter == null) {
            printError("update", "NO mAdapter.isInitialized")
            return
        }
        AppExecutors.executeOnMainThread {
            // The adapter is refreshed and visibility recalculated under the shared lock, on the
            // main thread.
            synchronized(mLock) {
                mAdapter?.notifyDataSetChanged()
                invalidateItems()
            }
        }
    }

    override fun onRemoved(i: Int, key: String, packageName: String) {
        if (mAdapter == null) {
            printError("onRemoved", "NO mAdapter.isInitialized")
            return
        }
        // The lock is held only while the task is posted; the removal itself runs later on the
        // main thread, outside it.
        synchronized(mLock) {

            AppExecutors.executeOnMainThread {
                mAdapter?.remove(i, packageName, key)
                invalidateItems()
            }
        }
    }

    override fun onItemsAdded(items: MutableList<INotificationController.Companion.NTBean>) {
        if (mAdapter == null) {
            printError("onNewNotificationPosted", "NO mAdapter.isInitialized")
            return
        }
        synchronized(mLock) {
            // As in onRemoved, the list update runs after the lock has been released.
            AppExecutors.executeOnMainThread {

                mAdapter?.updateList(items)
                invalidateItems()
            }
        }
    }

    private fun invalidateItems() {
        if (mAdapter == null) {
            printError("invalidateItems", "NO mAdapter.isInitialized")
            return
        }
        // An empty list hides the whole container, for example after the last notification is
        // removed, and the clear-all button state is then left unchanged.
        if (mAdapter == null || mAdapter!!.itemCount <= 0) {
            container?.visibility = View.INVISIBLE
            return
        }
        container?.visibility = View.VISIBLE
        // Clear-all is shown only when at least one notification can be cancelled.
        clearNotification?.visibility = (if (mAdapter != null && mAdapter!!.hasCancelableNotifications()) View.VISIBLE else View.INVISIBLE)
    }

    override fun unregister() {
        // Below API 18 the adapter stays attached and nothing is released.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return
        }
        if (mAdapter == null) {
            printError("unregister", "NO mAdapter.isInitialized")
            return
        }
        // With the adapter gone, later update, remove and add calls log and return.
        mAdapter = null
        recyclerView?.adapter = null
    }

    // Swipe-to-dismiss for notifications that allow it
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
        0, ItemTouchHelper.LEFT
    ) {
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // A swipe is allowed only when the controller is collapsed and the row reports it can
            // be dismissed.
            return if (isExpandedController) {
                0
            } else if (viewHolder is LockNotificationAdapter.NotificationViewHolder && viewHolder.canDismiss()) {
                ItemTouchHelper.LEFT
            } else 0
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            if (isExpandedController) {
                return false
            }
            return if (viewHolder is LockNotificationAdapter.NotificationViewHolder) {
                viewHolder.canDismiss()
            } else false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            if (isExpandedController) {
                return
            }
            if (viewHolder is LockNotificationAdapter.NotificationViewHolder) {
                val notification = viewHolder.notificationItem
                if (notification != null) {
                    if (!viewHolder.canDismiss()) {
                        // notifyItemChanged rebinds the row, bringing a swiped item that cannot be
                        // dismissed back into place.
                        mAdapter?.notifyItemChanged(viewHolder.bindingAdapterPosition)
                        return
                    }
                    try {
                        val service = lock?.service
                        if (service!=null) {
                            service.onClear(
                                notification.mId, notification.mKey, notification.packageName
                            )
                            // The row leaves the adapter only after the service accepted the clear
                            // without throwing.
                            mAdapter?.removeItem(viewHolder.bindingAdapterPosition)
                            return
                        }
                        // With no service the row is restored and the notification stays.
                        mAdapter?.notifyItemChanged(viewHolder.bindingAdapterPosition)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        mAdapter?.notifyItemChanged(viewHolder.bindingAdapterPosition)
                    }
                }
            }
        }
    })

    companion object {
        // Held in the companion, so every controller instance synchronizes on the same object.
        private val mLock = Any()
    }
}
