package com.belmedor.app

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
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

/** Starts the stand-ins and forgets the session and printer an earlier test saved (Robolectric keeps them). */
internal fun freshStart() {
    StandIns.start()
    // The ViewModel factory keeps the first test's Application in a static: each test has its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    for (name in listOf("sousdey_session", "sousdey_printer")) app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
}

/** A model logged in on the site stand-in, its first loads done. */
internal fun loggedIn(user: String, password: String): AppModel {
    return AppModel(app).apply {
        login(user, password)
        waitFor { account != null && !busy }
    }
}

internal fun usePrinterStandIn() = PrinterStore(app).run { wifi = true; host = "127.0.0.1"; port = 9100 }

/** What the app writes to [device]'s socket, as Robolectric hands it out (the BLUETOOTH_CONNECT permission granted). */
internal fun socketSink(device: BluetoothDevice) = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString(EscPosSender.SPP))).outputStreamSink
