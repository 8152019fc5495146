/*
 * Bridges Android Bluetooth Low Energy to RPC calls for scanning and for reading or writing one
 * GATT characteristic per call. One scan serves all callers. The first subscriber to the shared
 * scanningObservable starts it, and it stops when the last one leaves. Each scan result fans out
 * to per-context observers, and each observer sends a "bluetooth.foundDevice" notice. Each read or
 * write opens its own GATT connection through connectGatt, which resolves only after service
 * discovery. The request is then paired with a waiter in the companion maps, and the GATT
 * callbacks settle that waiter and drop its entry.
 */
package cn.quamerix.gpps.module.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.ParcelUuid
import android.util.Base64

import cn.quamerix.gpps.Log
import cn.quamerix.gpps.annotation.RPCMethod
import cn.quamerix.gpps.module.rpcBus.RPCContext
import cn.quamerix.gpps.module.rpcBus.RPCModule
import cn.quamerix.gpps.util.Observable
import cn.quamerix.gpps.util.Observer
import cn.quamerix.gpps.util.Promise
import cn.quamerix.gpps.util.forEach

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * Only the scanner reference belongs to an instance. The adapter, the scan observable and both
 * waiter maps live in the companion, so every instance shares them.
 */
class Module(private val appContext: Context) : RPCModule() {
    companion object {
        /**
         * This is null when the device has no Bluetooth support. Every use goes through a safe
         * call, so such a device gets no scan and no connection.
         */
        val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        // pending read/write waiters, keyed by the characteristic object of their own connection
        val characteristicReadObservables = ConcurrentHashMap<BluetoothGattCharacteristic, Observable>()
        val characteristicWriteObservables = ConcurrentHashMap<BluetoothGattCharacteristic, Observable>()
        /**
         * Its observer count serves as the scan's reference count. start and stop read it to
         * decide whether the scanner must be started or stopped.
         */
        val scanningObservable = Observable()
    }

    /**
     * Forwards every match to scanningObservable, which hands it to each subscribed context.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            scanningObservable.notifyObservers(result)
        }
    }
    private var scanner: BluetoothLeScanner? = null

    /**
     * If Bluetooth is off, the system enable prompt is launched, but construction does not wait
     * for the answer and takes the scanner right away. Without an adapter, scanner stays null.
     */
    init {
        adapter?.let {
            if (!it.isEnabled) {
                appContext.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
            scanner = it.bluetoothLeScanner
        }
    }

    /**
     * Removes the observers of every context, not only the releasing one, and then stops the scan.
     * If no observer was registered, nothing needs stopping.
     */
    override fun rpcRelease() {
        if (scanningObservable.countObservers() > 0) {
            scanningObservable.deleteObservers()
            scanner?.stopScan(scanCallback)
        }
    }

    @RPCMethod("bluetooth.startScan")
    fun start(ctx: RPCContext, params: JSONObject): Boolean {
        // Only the first subscriber starts the scan, so its filter applies to everyone. Example:
        // context A calls with count 0, the scan begins, and the count becomes 1. Context B calls
        // with count 1, its filters are ignored, and the count becomes 2.
        if (scanningObservable.countObservers() == 0) {
            ScanFilter.Builder().let {builder ->
                if (params.has("name")) builder.setDeviceName(params.getString("name"))
                if (params.has("service")) builder.setServiceUuid(ParcelUuid.fromString(params.getString("service")))
                // Each entry maps a service UUID string to a value. The value's string form is
                // converted to UTF-8 bytes for matching.
                if (params.has("serviceData")) {
                    params.getJSONObject("serviceData").forEach { key, value ->
                        builder.setServiceData(ParcelUuid.fromString(key), value.toString().toByteArray())
                    }
                }
                ScanSettings.Builder().apply {
                    setScanMode(ScanSettings.SCAN_MODE_BALANCED).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                }.let {settingsBuilder->
                    scanner?.startScan(listOf(builder.build()), settingsBuilder.build(), scanCallback)
                }
            }
        }

        // The observer is kept in the context state so that stopScan can remove this exact
        // instance; an earlier one of this context is replaced.
        if (ctx.state.containsKey("observer")) scanningObservable.deleteObserver(ctx.state["observer"] as Observer)
        // Turns each ScanResult into a map for the notice. advertisData@b holds only the first
        // manufacturer-specific entry, Base64 without line breaks, and is null when the record has
        // none. name comes from the device, while localName comes from the advertised record.
        ctx.state["observer"] = Observer {_, o->
            (o as ScanResult).let {
                val scanRecord : ScanRecord? = o.scanRecord
                val out : Map<String, Any?> = mapOf(
                    "deviceId" to o.device.address,
                    "RSSI" to o.rssi,
                    "advertisData@b" to o.scanRecord?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.valueAt(0)?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
                    "advertisServiceUUIDs" to o.scanRecord?.serviceUuids?.map {p ->  p.uuid.toString()},
                    "localName" to o.scanRecord?.deviceName,
                    "name" to o.device.name,
                    "serviceData" to (scanRecord?.serviceData),
                )
                ctx.notice("bluetooth.foundDevice", out)
            }
        }
        // Calling startScan again from the same context replaces its observer, so the count is
        // unchanged, for example 1 before and 1 after.
        scanningObservable.addObserver(ctx.state["observer"] as Observer)
        return true
    }

    @RPCMethod("bluetooth.stopScan")
    fun stop(ctx: RPCContext, params: JSONObject): Boolean {
        // A context that never started a scan has no observer here, so the count stays as it was.
        if (ctx.state.containsKey("observer")) scanningObservable.deleteObserver(ctx.state["observer"] as Observer)
        // The scanner is stopped only once the last subscriber of any context has left.
        if (scanningObservable.countObservers() == 0) scanner?.stopScan(scanCallback)
        return true
    }

    @RPCMethod("bluetooth.write")
    fun write(conn: RPCContext, params: JSONObject) {
        // A missing key makes getString throw before any connection is opened. value@b is decoded
        // as Base64 without line breaks.
        val deviceId = params.getString("device")
        val serviceId = params.getString("service")
        val characteristicId = params.getString("characteristic")
        val value = Base64.decode(params.getString("value@b"), Base64.NO_WRAP)
        connectGatt(deviceId).then {
            it.let {gatt->
                gatt.getService(UUID.fromString(serviceId))?.getCharacteristic(UUID.fromString(characteristicId))?.let {c->
                    c.setValue(value)
                    // The waiter is set up before writeCharacteristic is issued, so the callback
                    // finds an observer to notify. A GATT_SUCCESS callback resolves and the call
                    // answers true; any other status rejects and answers "fail" with code 404.
                    waitingForCharacteristicWrite(c).also { gatt.writeCharacteristic(c) }.then {
                        gatt.close()
                        gatt.disconnect()
                        conn.result(true)
                    }.catch_ {
                        conn.error("fail", 404)
                    }.finally_ {
                        gatt.close()
                        gatt.disconnect()
                    }
                } ?: run {
                    gatt.close()
                    conn.error("fail", 404)
                }
            }
        }.catch_ {
            // This catches a connection or discovery failure reported by connectGatt.
            conn.error("fail", 404)
        }
    }

    // read
    @RPCMethod("bluetooth.read")
    fun read(conn: RPCContext, params: JSONObject) {

        val deviceId = params.getString("device")
        val serviceId = params.getString("service")
        val characteristicId = params.getString("characteristic")
        connectGatt(deviceId).then {
            it.let {gatt->
                gatt.getService(UUID.fromString(serviceId))?.getCharacteristic(UUID.fromString(characteristicId))?.let {c->
                    waitingForCharacteristicRead(c).also { gatt.readCharacteristic(c) }.then {
                        conn.result(JSONObject(mapOf("value" to it)))
                    }.catch_ {
                        conn.error("fail", 404)
                    }.finally_ {
                        gatt.close()
                        gatt.disconnect()
                    }
                } ?: run {
                    gatt.close()
                    conn.error("fail", 404)
                }
            }
        }.catch_ {
            conn.error("fail", 404)
        }
    }

    /**
     * Waiters are shared per characteristic, so one read callback settles every waiter pending on
     * it. A null notification means the read failed and rejects; any other value is taken as the
     * bytes read.
     */
    internal fun waitingForCharacteristicRead(characteristic: BluetoothGattCharacteristic) : Promise<ByteArray> {
        return Promise {resolve, reject : (t: Throwable)->Unit ->
            characteristic.let {
                characteristicReadObservables.let {obs->
                    if (!obs.containsKey(it)) obs[it] = Observable()
                    obs[it]
                }?.addObserver { _, values ->
                    if (values == null) reject(Error("failed to read"))
                    else resolve(values as ByteArray)
                }
            }
        }
    }

    /**
     * Resolves with null when the write succeeded (true); false or null rejects.
     */
    internal fun waitingForCharacteristicWrite(characteristic: BluetoothGattCharacteristic) : Promise<Nothing?> {
        return Promise {resolve, reject : (t: Throwable)->Unit ->
            characteristic.let {
                characteristicWriteObservables.let {obs->
                    if (!obs.containsKey(it)) obs[it] = Observable()
                    obs[it]
                }?.addObserver { _, values ->
                    if (values != true) reject(Error("failed to write"))
                    else resolve(null)
                }
            }
        }
    }

    // main connect
    private fun connectGatt(deviceId: String) : Promise<BluetoothGatt> {
        // getRemoteDevice throws IllegalArgumentException for a malformed address. This happens
        // before any promise exists, so read and write see a thrown exception rather than a
        // rejection.
        val device = adapter?.getRemoteDevice(deviceId)
        return Promise {resolve, reject : (t: Throwable)->Unit ->
            val gattCallback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    // Only the connected state moves on to service discovery. The gatt is handed
                    // out only after onServicesDiscovered succeeds, so callers can look up
                    // services at once.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        Log.d("connectGatt connected and discoverServices")
                        gatt.discoverServices()
                    } else {
                        // Any state other than connected, including a later disconnect, is treated
                        // as a failure, and the client is released.
                        gatt.close()
                        reject(Error("failed to connect"))
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        gatt.close()
                        reject(Error("failed to discover the service"))
                    } else {
                        resolve(gatt)
                    }
                }

                override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    characteristic.let {
                        // The status decides the payload. A failure sends null, which rejects the
                        // read waiter, and a success sends the characteristic's current value.
                        if (status != BluetoothGatt.GATT_SUCCESS) characteristicReadObservables[it]?.notifyObservers(null)
                        else characteristicReadObservables[it]?.notifyObservers(characteristic.value)
                        // The entry is removed after notifying, so the next read of this characteristic
                        // starts with a fresh Observable.
                        characteristicReadObservables.remove(it)
                    }
                }

                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    // Success is sent as true and failure as false, which matches the write
                    // waiter's check for exactly true. The observers are then detached.
                    characteristicWriteObservables[characteristic]?.let {ob->
                        if (status != BluetoothGatt.GATT_SUCCESS) ob.notifyObservers(false)
                        else ob.notifyObservers(true)
                        ob.deleteObservers()
                    }
                    // The entry is removed after notifying, so the next write of this characteristic
                    // starts with a fresh Observable.
                    characteristicWriteObservables.remove(characteristic)
                }
            }
            // autoConnect true lets the system connect whenever the device becomes available
            // instead of failing at once. With no adapter, device is null and no connection is
            // attempted.
            device?.connectGatt(appContext, true, gattCallback)
        }
    }


}
