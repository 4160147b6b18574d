/*
 * Sends a prepared byte ticket to a printer over TCP or over a Bluetooth RFCOMM socket, chosen
 * from the stored settings. send() checks the size, takes a lock shared by every instance so only
 * one job runs at a time, and dispatches to the Wi-Fi or Bluetooth path. Each path validates its
 * stored address, opens a socket, records it in current and streams the data through writeAll.
 * stop() may run on another thread: it raises the shared cancelled flag and closes current, and
 * the job then reports cancelled.
 */
package com.belmedor.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class EscPosSender(private val context: Context) {
  private val store = PrinterStore(context)

  companion object {
    // Kept in the companion, so jobs from different EscPosSender instances are serialised too.
    private val LOCK = ReentrantLock()
    // 81,920 bytes; larger tickets are refused before any connection is tried.
    private const val MAX_BYTES = 80 * 1024
    // Volatile because stop() writes these from a thread other than the one running send().
    @Volatile private var cancelled = false
    @Volatile private var current: Closeable? = null
    const val SPP = "00001101-0000-1000-8000-00805F9B34FB"
  }

  /**
   * send() clears cancelled once it holds the lock, so a stop() issued before that does not affect
   * the next job.
   */
  fun stop() {
    cancelled = true
    runCatching { current?.close() }
  }

  fun send(bytes: ByteArray): PrintResult {
    if (bytes.size < 2) return PrintResult(false, "", context.getString(R.string.bad_ticket))
    if (bytes.size > MAX_BYTES) return PrintResult(false, "", "Ticket trop long (${bytes.size} octets). Envoi annulé.")
    // Waits up to 8 seconds for a running job before answering busy.
    if (!LOCK.tryLock(8, TimeUnit.SECONDS)) return PrintResult(false, "busy", context.getString(R.string.busy))
    cancelled = false
    return try {
      if (store.wifi) sendWifi(bytes) else sendBluetooth(bytes)
    } finally {
      // Cleared before the lock is released so a later stop() does not reach this finished job's
      // socket.
      current = null
      LOCK.unlock()
    }
  }

  // Ticket d'essai en texte brut.
  fun plainTest(): ByteArray = byteArrayOf(0x1B, 0x40) + "Sousdey\nEssai texte ${if (store.wifi) "" else "Bluetooth"}\n".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01)

  private fun sendWifi(bytes: ByteArray): PrintResult {
    val host = store.host
    val port = store.port
    if (!Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$").matches(host) || port !in 1..65535) {
      return PrintResult(false, "need-wifi", context.getString(R.string.need_wifi))
    }
    return try {
      // Set before connect, so a stop() during the 8-second connect wait closes the socket and the
      // exception is reported as cancelled.
      Socket().use { socket ->
        current = socket
        socket.connect(InetSocketAddress(host, port), 8000)
        socket.soTimeout = 8000
        writeAll(socket.getOutputStream(), bytes)
      }
      // writeAll returns normally when cancelled, so the flag is checked here as well as in the
      // catch.
      if (cancelled) PrintResult(false, "cancelled", "Impression arrêtée.") else PrintResult(true)
    } catch (_: Exception) {
      if (cancelled) PrintResult(false, "cancelled", "Impression arrêtée.") else PrintResult(false, "tcp-failed", context.getString(R.string.tcp_fail))
    }
  }

  private fun sendBluetooth(bytes: ByteArray): PrintResult {
    if (!btConnectAllowed()) return PrintResult(false, "permission", context.getString(R.string.perm_bt))
    val mac = store.btMac
    // Only upper-case hex passes, e.g. 00:11:22:AA:BB:CC; lower-case letters fail.
    if (!Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$").matches(mac)) return PrintResult(false, "need-bt", context.getString(R.string.need_bt))
    val adapter = adapter()
    if (adapter == null || !adapter.isEnabled) return PrintResult(false, "bt-failed", context.getString(R.string.bt_off))
    return try {
      if (adapter.isDiscovering) adapter.cancelDiscovery()
      val device = adapter.getRemoteDevice(mac)
      val socket = connectSpp(device)
      // Assigned only after connectSpp returns, so a stop() during the connect phase does not
      // close this socket.
      current = socket
      socket.use { writeAll(it.outputStream, bytes) }
      if (cancelled) PrintResult(false, "cancelled", "Impression arrêtée.") else PrintResult(true)
    } catch (_: SecurityException) {
      PrintResult(false, "permission", context.getString(R.string.perm_bt))
    } catch (_: Exception) {
      if (cancelled) PrintResult(false, "cancelled", "Impression arrêtée.") else PrintResult(false, "bt-failed", context.getString(R.string.bt_fail))
    }
  }

  /**
   * Below API level 31 no runtime check is made; from 31 on BLUETOOTH_CONNECT must be granted.
   */
  private fun btConnectAllowed(): Boolean =
    Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

  @Suppress("DEPRECATION")
  private fun adapter(): BluetoothAdapter? = context.getSystemService(BluetoothManager::class.java)?.adapter

  // On tente d'abord via la méthode standard, puis en réflexion sur le
  // channel 1.
  @Suppress("DEPRECATION")
  private fun connectSpp(device: BluetoothDevice): BluetoothSocket {
    // Any IOException from the first attempt, including the 12-second timeout, triggers the
    // channel-1 fallback, so a failing connect can take about 24 seconds; reflection errors are
    // not IOException and surface as bt-failed.
    return try {
      val sock = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP))
      connectWithTimeout(sock)
    } catch (_: IOException) {
      val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
      val sock = method.invoke(device, 1) as BluetoothSocket
      connectWithTimeout(sock)
    }
  }

  private fun connectWithTimeout(sock: BluetoothSocket): BluetoothSocket {
    // connect() blocks, so it runs on a worker thread and the caller waits at most 12 seconds.
    val worker = Thread {
      try {
        sock.connect()
      } catch (_: IOException) {
        // L'échec est détecté après join() via isConnected.
      }
    }
    worker.start()
    worker.join(12_000)
    // A connect that failed ends the thread but leaves isConnected false, so both conditions are
    // needed.
    if (!worker.isAlive && sock.isConnected) return sock
    runCatching { sock.close() }
    throw IOException("bluetooth timeout")
  }

  /**
   * Writes slices of at most 1,024 bytes, checking cancelled before each: 2,500 bytes go out as
   * 1,024, 1,024 and 452; a cancelled job returns without flushing.
   */
  private fun writeAll(out: OutputStream, data: ByteArray) {
    var offset = 0
    while (offset < data.size) {
      if (cancelled) return
      val count = minOf(1024, data.size - offset)
      out.write(data, offset, count)
      offset += count
    }
    out.flush()
  }
}
