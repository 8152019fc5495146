/*
 * Tests the bluetooth handlers over the RPC bus against BlePeripheral objects. Before each test a
 * peripheral starts with a known value and Device boots with no preferences. target builds the
 * device, service and characteristic params that read and write take, and errorCode pulls the code
 * out of an error answer.
 */
package cn.quamerix.gpps

import android.util.Base64

import cn.quamerix.gpps.host.BlePeripheral
import cn.quamerix.gpps.host.Device

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val peripheral = BlePeripheral()
    private lateinit var bus: Bus

    @Before
    fun start() {
        peripheral.start("GPPS".toByteArray())
        Device.boot(mapOf())
        bus = Bus()
    }

    @After
    fun stop() = peripheral.stop()

    private fun target(device: BlePeripheral = peripheral) = JSONObject().put("device", device.address)
        .put("service", device.service.toString()).put("characteristic", device.characteristic.uuid.toString())

    private fun errorCode(answer: JSONObject) = answer.getJSONObject("error").getInt("code")

    @Test
    fun aScanNoticesMatchingDevicesUntilItStops() {
        assertEquals(true, bus.call("bluetooth.startScan").get("result"))
        val found = bus.notice("bluetooth.foundDevice")!!.getJSONObject("params")
        assertEquals(listOf(peripheral.address, "GPPS-BLE", "[\"${peripheral.service}\"]"),
            listOf("deviceId", "name", "advertisServiceUUIDs").map { found.get(it).toString() })
        assertEquals(-60, found.getInt("RSSI"))
        assertEquals(true, bus.call("bluetooth.stopScan").get("result"))
        Thread.sleep(500)
        // Notices queued before the stop are drained first; a timeout of 0 returns at once when
        // none is left.
        while (bus.notice("bluetooth.foundDevice", 0) != null) continue
        assertNull(bus.notice("bluetooth.foundDevice", 1))
        bus.call("bluetooth.startScan", JSONObject().put("name", "other"))
        // A scan filtered by another name reports nothing.
        assertNull(bus.notice("bluetooth.foundDevice", 1))
    }

    @Test
    fun theCharacteristicIsReadAndWritten() {
        assertEquals("[71,80,80,83]", bus.call("bluetooth.read", target()).getJSONObject("result").getJSONArray("value").toString())
        val value = Base64.encodeToString("new".toByteArray(), Base64.NO_WRAP)
        // value@b carries the bytes as Base64; after the write the characteristic holds them.
        assertEquals(true, bus.call("bluetooth.write", target().put("value@b", value)).get("result"))
        assertArrayEquals("new".toByteArray(), peripheral.characteristic.value)
        // Without a device id the read answers with an error, and the test checks its code.
        val noDevice = bus.call("bluetooth.read", target().apply { remove("device") }).getJSONObject("error")
        assertEquals(32603, noDevice.getInt("code"))
    }

    @Test
    fun failuresAreAnsweredWithErrors() {
        assertEquals(404, errorCode(bus.call("bluetooth.read", target().put("service", "0000aaaa-0000-1000-8000-00805f9b34fb"))))
        // A peripheral with no permissions answers both read and write with 404, like an unknown
        // service.
        val locked = BlePeripheral("00:11:22:33:44:66", permissions = 0).apply { start("GPPS".toByteArray()) }
        assertEquals(404, errorCode(bus.call("bluetooth.read", target(locked))))
        assertEquals(404, errorCode(bus.call("bluetooth.write", target(locked).put("value@b", "AQ=="))))
        locked.stop()
        peripheral.stop()
        assertEquals(404, errorCode(bus.call("bluetooth.write", target().put("value@b", "AQ=="))))
        // A write to a stopped peripheral fails, and the test expects that peripheral's gatt to be
        // closed.
        assertTrue(shadowOf(peripheral.gatt).isClosed)
    }

    @Test
    fun twoDevicesOfOneModelAreReadTogether() {
        val second = BlePeripheral("00:11:22:33:44:66").apply { start("2nd".toByteArray()) }
        // Each device is read through its own Bus client; the second client is a new connection.
        val reads = listOf(bus to target(), Bus() to target(second))
        fun value(answer: JSONObject) = answer.getJSONObject("result").getJSONArray("value").toString()
        val alone = reads.map { (client, device) -> value(client.call("bluetooth.read", device)) }
        assertEquals(listOf("[71,80,80,83]", "[50,110,100]"), alone)
        val request = JSONObject().put("jsonrpc", "2.0").put("id", 100).put("method", "bluetooth.read")
        for ((client, device) in reads) {
            // The one request object is changed before each send, so each client still sends its
            // own device's params.
            client.send(request.put("params", device).toString())
            Thread.sleep(25) // the second read starts while the first one waits for its answer
        }
        // A filter that matches everything takes each client's first message; equal values show
        // the overlapping reads were not mixed up.
        assertEquals(alone, reads.map { value(it.first.take { true }!!) })
        second.stop()
    }
}
