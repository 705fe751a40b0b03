package com.welrovan.smart.android.theme.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's threads: one for disk and database work, a small pool for network calls, and the main
 * thread.
 */
object AppExecutors {
    private val io: Executor = Executors.newSingleThreadExecutor()
    private val network: Executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun executeOnIoThread(runnable: Runnable) = io.execute(runnable)

    fun executeOnNetworkThread(runnable: Runnable) = network.execute(runnable)

    fun executeOnMainThread(runnable: Runnable) {
        main.post(runnable)
    }
}
