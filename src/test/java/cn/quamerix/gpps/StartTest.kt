package cn.quamerix.gpps

import cn.quamerix.gpps.host.Device

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun bootStartsTheServerThatRoutesByPath() {
        Device.boot(mapOf())
        val stray = Bus("nothing")
        stray.take(2) { false }
        assertEquals(1000, stray.closeCode)
        assertEquals("非法的路径: nothing", stray.closeReason)
        assertEquals("{}", Bus().call("zigbee.status").getJSONObject("result").toString())
    }
}
