package com.belmedor.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

internal val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper, where the model's IO work comes back, until [done] holds. */
internal fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A model logged in on the site stand-in, its first loads done. */
internal fun loggedIn(user: String, password: String): AppModel {
    StandIns.start()
    return AppModel(app).apply {
        login(user, password)
        waitFor { account != null && !busy }
    }
}

internal fun usePrinterStandIn() = PrinterStore(app).run { wifi = true; host = "127.0.0.1"; port = 9100 }
