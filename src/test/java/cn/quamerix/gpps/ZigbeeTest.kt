/*
 * Runs the app against a zigbee_radio.py process, which each test instance starts on a path in the
 * shared temp directory. The device is booted with that path as ZigBee.devicePath and with a fresh
 * GPIO folder. Through the bus the tests cover start, send, stop and their notices, the options,
 * and the reset written to the GPIO file; ZProtocol's frame building and chunked parsing are
 * tested directly.
 */
package cn.quamerix.gpps

import android.util.Base64

import cn.quamerix.gpps.host.Device
import cn.quamerix.gpps.module.rpcBus.JSONRPCError
import cn.quamerix.gpps.util.ZProtocol

import java.io.File
import java.nio.file.Files

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZigbeeTest {
    private val gpio = Files.createTempDirectory("gpio").toFile()
    /**
     * Started at construction, before any boot, and closed after each test so that the next
     * instance can reuse the same path.
     */
    private val radio = Stub("zigbee_radio.py", File(Stub.dir, "zigbee").path)

    @After
    fun stopRadio() = radio.close()

    private fun start(): Bus {
        Device.boot(mapOf("ZigBee.devicePath" to File(Stub.dir, "zigbee").path, "GPIO.folder" to gpio.path))
        return Bus()
    }

    private fun opts(bus: Bus, method: String, params: JSONObject = JSONObject()) =
        bus.call(method, params, 30).getJSONObject("result").let { listOf(it.getString("status"), it.getInt("net_id"), it.getInt("channel")) }

    @Test
    fun startSendStatusStop() {
        val bus = start()
        assertEquals(true, bus.call("zigbee.start").get("result"))
        assertEquals("opened", bus.notice("zigbee.status")!!.getJSONObject("params").getString("status"))
        assertEquals("""{"status":"opened"}""", bus.call("zigbee.status").getJSONObject("result").toString())
        val data = Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)
        assertEquals(true, bus.call("zigbee.send", JSONObject().put("to", 258).put("data@b", data)).get("result"))
        val frame = bus.notice("zigbee.data")!!.getJSONObject("params")
        assertEquals(listOf(258, data), listOf(frame.getInt("from"), frame.getString("data@b")))
        assertEquals(true, bus.call("zigbee.stop").get("result"))
        assertEquals("{}", bus.call("zigbee.status").getJSONObject("result").toString())
    }

    @Test
    fun optionsAreReadSetAndRestoredInConfigMode() {
        val bus = start()
        // Both option calls answer SerialPortNotOpen until zigbee.start has opened the port.
        val notOpen = bus.call("zigbee.getopts").getJSONObject("error")
        assertEquals(JSONRPCError.Code.SerialPortNotOpen, notOpen.getInt("code"))
        val setNotOpen = bus.call("zigbee.setopts", JSONObject().put("net_id", 5).put("channel", 11)).getJSONObject("error")
        assertEquals(JSONRPCError.Code.SerialPortNotOpen, setNotOpen.getInt("code"))
        bus.call("zigbee.start")
        assertEquals(listOf("opened", 1, 15), opts(bus, "zigbee.getopts"))
        assertEquals(listOf("opened", 5, 11), opts(bus, "zigbee.setopts", JSONObject().put("net_id", 5).put("channel", 11)))
        assertEquals(listOf("opened", 0, 4), opts(bus, "zigbee.restore"))
        assertEquals(JSONRPCError.Code.InvalidParams, bus.call("zigbee.setopts").getJSONObject("error").getInt("code"))
    }

    @Test
    fun resetPulsesTheResetLine() {
        assertEquals(true, start().call("zigbee.reset").get("result"))
        assertEquals("io41io20io21", File(gpio, "oem_gpio").readText())
    }

    @Test
    fun framesAreParsedAcrossChunks() {
        val one = ZProtocol.makeFrame(0x0102, byteArrayOf(7, 8))
        // Layout as asserted: 0xAA, 10, three zero bytes, the address 0x0102 low byte first (2
        // then 1), the data 7 and 8, and last the XOR of all the earlier bytes, to which the zeros
        // add nothing.
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 10, 0, 0, 0, 2, 1, 7, 8, (0xAA xor 10 xor 2 xor 1 xor 7 xor 8).toByte()), one)
        // The sender 3 is the fourth byte of the reply, and parseFrames reports it as from.
        val reply = byteArrayOf(0xAA.toByte(), 10, 0, 3, 0, 0, 0, 7, 8, (0xAA xor 10 xor 3 xor 7 xor 8).toByte())
        val joined = ZProtocol.parseFrames(reply + reply)
        assertEquals(listOf(3, 3), joined.frames.map { it.from })
        val head = ZProtocol.parseFrames(reply.copyOf(4))
        assertEquals(0, head.frames.size)
        // The four-byte head yields no frame and is kept in remains; prepending it to the other
        // six bytes completes the frame.
        val tail = ZProtocol.parseFrames(head.remains + reply.copyOfRange(4, 10))
        assertArrayEquals(byteArrayOf(7, 8), tail.frames.single().data)
        val bad = reply.copyOf().also { it[9] = 0 }
        // A zeroed checksum makes the first frame fail the XOR check. The parser drops it and
        // still finds the intact frame after it.
        assertEquals(listOf(3), ZProtocol.parseFrames(bad + reply).frames.map { it.from })
    }
}
