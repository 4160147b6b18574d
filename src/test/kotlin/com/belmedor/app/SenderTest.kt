package com.belmedor.app

import android.Manifest
import android.bluetooth.BluetoothManager
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class SenderTest {
    private val store get() = PrinterStore(app)
    private val sender get() = EscPosSender(app)
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val mac = "00:11:22:33:44:55"

    init { freshStart() }

    /**
     * The detail text of a send. By default the job is the short text test.
     */
    private fun detail(bytes: ByteArray = sender.plainTest()) = sender.send(bytes).detail

    @Test fun wifiSendsToTheAddressAndPortSaved() {
        usePrinterStandIn()
        val job = sender.plainTest()
        assertEquals(PrintResult(true), sender.send(job))
        waitFor { PrinterStandIn.jobs.lastOrNull()?.contentEquals(job) == true }
        // json() writes error and detail as empty strings when they are unset.
        assertEquals("""{"ok":true,"error":"","detail":""}""", PrintResult(true).json())
    }

    @Test fun wifiErrors() {
        usePrinterStandIn()
        // A lone ESC byte is refused as a bad ticket.
        assertEquals(app.getString(R.string.bad_ticket), detail(byteArrayOf(0x1B)))
        // 90 000 bytes is over the size limit, and the message gives the byte count.
        assertEquals("Ticket trop long (90000 octets). Envoi annulé.", detail(ByteArray(90_000)))
        // No printer listens on port 9, so the connection fails with tcp_fail.
        store.port = 9
        assertEquals(app.getString(R.string.tcp_fail), detail())
        // A three-part address, an out-of-range part, a host name and an empty host all give
        // need_wifi. The host is the failure message.
        for (host in listOf("192.168.1", "256.1.1.1", "imprimante.local", "")) {
            store.host = host
            assertEquals(host, app.getString(R.string.need_wifi), detail())
        }
    }

    @Test fun bluetoothNeedsThePermissionADeviceAndTheAdapterOn() {
        store.wifi = false
        store.btMac = mac
        // The permission is checked even with a MAC saved: without the grant, the result is
        // perm_bt.
        assertEquals(app.getString(R.string.perm_bt), detail())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // An empty MAC, or one with a non-hex digit (g), gives need_bt.
        store.btMac = ""
        assertEquals(app.getString(R.string.need_bt), detail())
        store.btMac = "00:11:22:33:44:5g"
        assertEquals(app.getString(R.string.need_bt), detail())
        store.btMac = mac
        shadowOf(adapter).setEnabled(false)
        assertEquals(app.getString(R.string.bt_off), detail())
    }

    /** The socket that Robolectric's Bluetooth device hands out, with a chosen device, the permission and the adapter on. */
    private fun bluetoothSink(): java.io.PipedInputStream {
        store.wifi = false
        store.btMac = mac
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // Returns the read end of the pipe behind the device's socket.
        return socketSink(adapter.getRemoteDevice(mac))
    }

    @Test fun bluetoothWritesTheJobToTheSocket() {
        val sink = bluetoothSink()
        val job = sender.plainTest()
        assertEquals(PrintResult(true), sender.send(job))
        assertArrayEquals(job, ByteArray(job.size).also { sink.read(it) })
    }

    @Test fun stopEndsAJob() {
        val sink = bluetoothSink()
        // The pipe holds 1024 bytes: the job waits for reads, and stops once stop() is called.
        var result: PrintResult? = null
        // Runs on its own thread because the send blocks while the pipe is full.
        val sending = thread { result = sender.send(ByteArray(4096) { 1 }) }
        waitFor { sink.available() > 0 }
        sender.stop()
        var read = 0
        // Drains the pipe until the sending thread ends. A total under 4096 shows the job stopped
        // partway.
        while (sending.isAlive) if (sink.available() > 0) read += sink.read(ByteArray(sink.available())) else Thread.sleep(5)
        assertTrue(read < 4096)
        assertEquals(PrintResult(false, "cancelled", "Impression arrêtée."), result)
    }
}
