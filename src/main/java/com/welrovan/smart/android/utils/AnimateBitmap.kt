package com.welrovan.smart.android.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

class AnimateBitmap(
    private val context: Context,
    private val imageView: ImageView,
    private val totalFrames: Int,
    private val frameDuration: Int
) {
    /**
     * Frames are posted to the main looper because the ImageView must only be updated on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentFrame: Int = 1
    private var isPlaying: Boolean = false
    private var isReversing: Boolean = false
    private var onAnimationEndListener: OnAnimationEndListener? = null

    private val bitmapCache: MutableMap<Int, Bitmap> = mutableMapOf() // Cache to hold bitmaps

    private val frameUpdater = object : Runnable {
        override fun run() {
            // A run still queued after stop() returns here, so it neither draws nor reschedules.
            if (!isPlaying) return

            // Get the current frame bitmap
            val bitmap = bitmapCache[currentFrame]
            // A frame with no cached bitmap leaves the previous image on screen.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            }

            // Move to the next frame
            if (isReversing) {
                currentFrame--
                if (currentFrame < 1) {
                    // The frame is reset to this direction's starting point so the next start()
                    // replays from the beginning.
                    currentFrame = totalFrames
                    stop()
                    onAnimationEndListener?.onAnimationEnd()
                    return
                }
            } else {
                currentFrame++
                if (currentFrame > totalFrames) {
                    currentFrame = 1
                    stop()
                    onAnimationEndListener?.onAnimationEnd()
                    return
                }
            }

            // Preload the frames around the current one
            loadBitmaps()

            // Recycle old bitmaps
            recycleUnusedBitmaps()

            // Schedule next frame update
            handler.postDelayed(this, frameDuration.toLong())
        }
    }

    fun start() {
        isPlaying = true
        // Initial load of bitmaps
        loadBitmaps()
        handler.post(frameUpdater)
    }

    fun stop() {
        isPlaying = false
        handler.removeCallbacks(frameUpdater)
        // Every bitmap but the one on screen is released, so a later start() decodes its frames
        // again.
        bitmapCache.values.remove((imageView.drawable as? BitmapDrawable)?.bitmap)
        recycleAllBitmaps()
    }

    private fun loadBitmaps() {
        // Load current frame and some adjacent frames
        val startFrame = currentFrame - PRELOAD_FRAMES
        val endFrame = currentFrame + PRELOAD_FRAMES

        // With currentFrame 5, this covers frames 3..7. Numbers outside 1..totalFrames and frames
        // already cached are skipped.
        for (i in startFrame..endFrame) {
            if (i in 1..totalFrames && !bitmapCache.containsKey(i)) {
                if (context.resources == null) return
                // Looks up drawables named animation_logo_1 to animation_logo_<totalFrames>. An id
                // of 0 means no such resource, and that frame is skipped.
                val resId = context.resources.getIdentifier("animation_logo_$i", "drawable", context.packageName)
                if (resId != 0) {
                    bitmapCache[i] = BitmapFactory.decodeResource(context.resources, resId)
                }
            }
        }
    }

    private fun recycleUnusedBitmaps() {
        // Remove bitmaps that are no longer needed
        for (i in currentFrame - PRELOAD_FRAMES - 1 downTo 1) {
            bitmapCache[i]?.takeIf { !it.isRecycled }?.recycle()
            bitmapCache.remove(i)
        }

        for (i in currentFrame + PRELOAD_FRAMES + 1..totalFrames) {
            bitmapCache[i]?.takeIf { !it.isRecycled }?.recycle()
            bitmapCache.remove(i)
        }
    }

    private fun recycleAllBitmaps() {
        // Recycle all bitmaps in the cache
        for (bitmap in bitmapCache.values) {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        bitmapCache.clear()
    }

    fun setOnAnimationEndListener(listener: OnAnimationEndListener) {
        this.onAnimationEndListener = listener
    }

    fun setReversing(reversing: Boolean) {
        this.isReversing = reversing
        if (reversing) {
            currentFrame = totalFrames  // Reversed playback starts at the last frame
        }
    }

    interface OnAnimationEndListener {
        fun onAnimationEnd()
    }

    companion object {
        private const val PRELOAD_FRAMES = 2 // Number of frames to preload around the current frame
    }
}
