/*
 * Tests the util helpers: ModBus requests and answers against a scripted slave, the hex and CRC16
 * helpers, Promise settling, and the ZigBee meter command and answer formats. settled waits up to
 * 3 seconds for a promise and returns its value or its rejection message.
 */
package cn.quamerix.gpps

import cn.quamerix.gpps.module.gMeter.Constants
import cn.quamerix.gpps.module.zigbee.ZigbeeProtocalUtil
import cn.quamerix.gpps.util.CRC16
import cn.quamerix.gpps.util.ModBus
import cn.quamerix.gpps.util.Promise
import cn.quamerix.gpps.util.toHexString
import cn.quamerix.gpps.util.writeUInt16LE

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A bus whose slave answers, a moment later, each request that [answer] gives an answer for.
     */
    private class Slave(val answer: (ByteArray) -> ByteArray?) : ModBus() {
        val written = ArrayList<ByteArray>()

        override fun write(data: ByteArray) {
            written.add(data)
            // The answer is fed back on a new thread, so it arrives after write has returned.
            answer(data)?.let { Thread { read(it) }.start() }
        }
    }

    private fun withCrc(vararg bytes: Int) = ByteArray(bytes.size + 2) { if (it < bytes.size) bytes[it].toByte() else 0 }
        .also { it.writeUInt16LE(CRC16.calculate(it, -2).toShort(), it.size - 2) }

    private fun <T> settled(promise: Promise<T>): List<Any?> {
        val done = CountDownLatch(1)
        val outcome = ArrayList<Any?>()
        promise.then { outcome.add(it) }.catch_ { outcome.add(it.message) }.finally_ { done.countDown() }
        assertTrue(done.await(3, TimeUnit.SECONDS))
        return outcome
    }

    @Test
    fun readHoldingRegistersGivesTheSlavesValues() {
        val unit = Slave { withCrc(1, 3, 4, 0x12, 0x34, 0x00, 0x42) }.unit(1)
        val data = settled(unit.readHoldingRegisters(0x10, 2)).single() as Map<*, *>
        // Each register is a byte pair, high byte first: 0x12 and 0x34 give 0x1234.
        assertArrayEquals(shortArrayOf(0x1234, 0x42), data["data"] as ShortArray)
        val many = Slave { withCrc(5, 3, 128, *IntArray(128) { it }) }.unit(5)
        val values = settled(many.readHoldingRegisters(0, 64)).single() as Map<*, *>
        // 128 bytes counting up from 0 make 64 registers; the last is made of bytes 126 and 127,
        // that is 0x7E7F.
        assertEquals(0x7E7F.toShort(), (values["data"] as ShortArray)[63])
    }

    @Test
    fun aSilentSlaveTimesOutAndTheNextRequestIsStillSent() {
        // Echoes back only requests whose second byte is 6 and never answers any other.
        val bus = Slave { if (it[1] == 6.toByte()) it else null }
        val first = bus.unit(2).readHoldingRegisters(0, 1)
        val second = bus.unit(2).presetSingleRegister(7, 9)
        assertEquals(listOf("ModBus.Unit(2): Expectation Timeout"), settled(first))
        assertEquals(listOf(mapOf("address" to 7, "value" to 9)), settled(second))
        // The timed-out read did not hold up the preset: both requests were written.
        assertEquals(2, bus.written.size)
    }

    @Test
    fun anAnswerWithAWrongCrcIsNotTakenNorKept() {
        var answers = 0
        // Only the first answer has its last byte zeroed, which spoils its CRC.
        val unit = Slave { withCrc(3, 3, 2, 0, 1).also { if (answers++ == 0) it[it.size - 1] = 0 } }.unit(3)
        assertEquals(listOf("ModBus.Unit(3): Expectation Timeout"), settled(unit.readHoldingRegisters(0, 1)))
        val next = settled(unit.readHoldingRegisters(0, 1)).single() as Map<*, *>
        // The second read gets a clean value, so the bad answer was not kept to spoil it.
        assertArrayEquals(shortArrayOf(1), next["data"] as ShortArray)
    }

    @Test
    fun hexHelpersWriteTheHighDigitFirst() {
        assertEquals("1234", 0x1234.toHexString())
        // Hex letters come out in upper case.
        assertEquals("1F", 0x1f.toByte().toHexString())
        assertEquals("CDC5", CRC16.calculate(byteArrayOf(1, 3, 0, 0, 0, 10), 0, 6).toHexString())
    }

    @Test
    fun aPromiseSettlesOnce() {
        lateinit var resolve: (Int) -> Unit
        lateinit var reject: (Throwable) -> Unit
        val promise = Promise<Int> { res, rej -> resolve = res; reject = rej }
        val seen = ArrayList<Any>()
        // Added before settling, these callbacks wait until resolve is first called.
        promise.then { seen.add(it) }.catch_ { seen.add("rejected") }.finally_ { seen.add("settled") }
        resolve(1)
        reject(Error())
        resolve(2)
        promise.then { seen.add("late $it") }
        // Traced: resolve(1) runs then with 1, skips catch_ and runs finally_; reject and
        // resolve(2) are ignored; the late then runs at once with 1.
        assertEquals(listOf(1, "settled", "late 1"), seen)
    }

    @Test
    fun aMeterIsAskedAndItsAnswersRead() {
        assertEquals("aa0b000000020400002087", ZigbeeProtocalUtil.getCmd(0x0402, 0, Constants.OP_READ.toInt(), Constants.REG_WATT.toInt(), ""))
        val answer = "AA0F00020400000002204148000088"
        // Two answers joined into one string parse as two frames.
        val frames = ZigbeeProtocalUtil.parseValue(answer + answer).getJSONArray("frames")
        assertEquals(2, frames.size)
        val frame = frames.getJSONObject(1)
        assertEquals(listOf(0x0402, 0x20), listOf(frame.getIntValue("src_addr"), frame.getIntValue("reg")))
        val value = frame.getString("data").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The REG_WATT converter turns the second frame's data bytes into 12.5.
        assertEquals(12.5f, Constants.converters[Constants.REG_WATT]!!.call(value))
        assertEquals(mapOf("net_id" to 5, "channel" to 11), ZigbeeProtocalUtil.parseConfig("A2000005010101060101020F0B0001"))
    }
}
