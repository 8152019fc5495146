/*
 * Stands in for a remote LE device through Robolectric's shadows and differs from a radio as noted
 * below.
 */
package cn.quamerix.gpps.host

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock

import cn.quamerix.gpps.module.bluetooth.Module

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors

import org.robolectric.Shadows.shadowOf

/**
 * Stand-in Bluetooth LE peripheral, through Robolectric's Bluetooth shadows: one device that
 * advertises its name and one service, whose one characteristic can be read and written as its
 * permissions allow. GATT answers come later on another thread, as the radio's do; once stopped,
 * the device can't be connected.
 */
class BlePeripheral(
    val address: String = "00:11:22:33:44:55",
    val name: String = "GPPS-BLE",
    val service: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
    characteristic: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
    permissions: Int = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
) {
    val characteristic = BluetoothGattCharacteristic(characteristic,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE, permissions)
    /** The client of the latest connection. */
    var gatt: BluetoothGatt? = null
    private val radio = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    @Volatile private var advertising = false

    fun start(value: ByteArray) {
        characteristic.value = value
        val gattService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        gattService.addCharacteristic(characteristic)
        val adapter = Module.adapter!!
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            this.gatt = gatt
            val shadow = shadowOf(gatt)
            shadow.addDiscoverableService(gattService)
            shadow.gattCallback = Later(shadow.gattCallback)
            if (advertising) shadow.notifyConnection(address)
            else shadow.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        }
        // The same result, with RSSI fixed at -60 and the timestamp of start, is repeated every
        // 300 ms, unlike a radio's fresh readings.
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos())
        advertising = true
        Thread {
            while (advertising) {
                for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans) {
                    if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                        // Always reported as ALL_MATCHES, whatever callback type the scan's
                        // settings request.
                        scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }
                Thread.sleep(300)
            }
        }.apply { isDaemon = true }.start()
    }

    fun stop() {
        advertising = false
    }

    /**
     * Flags, the complete local name and the complete list of 128-bit service UUIDs.
     */
    private fun advertisement(): ByteArray {
        val nameBytes = name.toByteArray()
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        return byteArrayOf(2, 0x01, 0x06) + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf(17, 0x07) + uuid
    }

    /**
     * The status the peripheral answers with: [refused] when the characteristic lacks [permission].
     */
    private fun answer(permission: Int, refused: Int, status: Int) =
        if (characteristic.permissions and permission != 0) status else refused

    private inner class Later(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private fun later(call: () -> Unit) = radio.execute {
            // A fixed 50 ms delay, where a radio's varies.
            Thread.sleep(50)
            call()
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            later { app.onConnectionStateChange(gatt, status, newState) }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            later { app.onServicesDiscovered(gatt, status) }

        // As on the device: since Android 13 a read comes once, with its value; that form's default
        // hands it on to the older one.
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            later {
                app.onCharacteristicRead(gatt, characteristic, value,
                    answer(BluetoothGattCharacteristic.PERMISSION_READ, BluetoothGatt.GATT_READ_NOT_PERMITTED, status))
            }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            later { app.onCharacteristicWrite(gatt, characteristic, answer(BluetoothGattCharacteristic.PERMISSION_WRITE, BluetoothGatt.GATT_WRITE_NOT_PERMITTED, status)) }
    }
}
