package cn.quamerix.gpps

import android.util.Base64

import cn.quamerix.gpps.host.BlePeripheral
import cn.quamerix.gpps.host.Device

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    private fun target() = JSONObject().put("device", peripheral.address)
        .put("service", peripheral.service.toString()).put("characteristic", peripheral.characteristic.uuid.toString())

    @Test
    fun aScanNoticesMatchingDevicesUntilItStops() {
        assertEquals(true, bus.call("bluetooth.startScan").get("result"))
        val found = bus.notice("bluetooth.foundDevice")!!.getJSONObject("params")
        assertEquals(listOf(peripheral.address, "GPPS-BLE", "[\"${peripheral.service}\"]"),
            listOf("deviceId", "name", "advertisServiceUUIDs").map { found.get(it).toString() })
        assertEquals(-60, found.getInt("RSSI"))
        assertEquals(true, bus.call("bluetooth.stopScan").get("result"))
        Thread.sleep(500)
        while (bus.notice("bluetooth.foundDevice", 0) != null) continue
        assertNull(bus.notice("bluetooth.foundDevice", 1))
        bus.call("bluetooth.startScan", JSONObject().put("name", "other"))
        assertNull(bus.notice("bluetooth.foundDevice", 1))
    }

    @Test
    fun theCharacteristicIsReadAndWritten() {
        assertEquals("[71,80,80,83]", bus.call("bluetooth.read", target()).getJSONObject("result").getJSONArray("value").toString())
        val value = Base64.encodeToString("new".toByteArray(), Base64.NO_WRAP)
        assertEquals(true, bus.call("bluetooth.write", target().put("value@b", value)).get("result"))
        assertArrayEquals("new".toByteArray(), peripheral.characteristic.value)
        val noDevice = bus.call("bluetooth.read", target().apply { remove("device") }).getJSONObject("error")
        assertEquals(32603, noDevice.getInt("code"))
    }
}
