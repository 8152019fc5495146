/*
 * Checks the shell module two ways: once through the bus and once by calling execCommand directly.
 * Setting screen_keyboard.hidden must change the global policy_control setting, which is read back
 * with the settings command. execCommand must report a process's exit code to its listener, or
 * throw an APIException with ShellError when the command cannot be run.
 */
package cn.quamerix.gpps

import cn.quamerix.gpps.host.Device
import cn.quamerix.gpps.module.rpcBus.APIException
import cn.quamerix.gpps.module.rpcBus.JSONRPCError
import cn.quamerix.gpps.module.shell.ExecListener
import cn.quamerix.gpps.module.shell.Module.Companion.execCommand

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * Runs the settings command on the host and trims its output; once the keyboard is shown
     * again, the test expects the literal text null here.
     */
    private fun policy() = ProcessBuilder("settings", "get", "global", "policy_control").start()
        .inputStream.bufferedReader().readText().trim()

    @Test
    fun hidingTheKeyboardSetsTheSystemPolicy() {
        Device.boot(mapOf())
        val bus = Bus()
        assertEquals(true, bus.call("preferences.set", JSONObject().put("screen_keyboard.hidden", true)).get("result"))
        assertEquals("immersive.full=*", policy())
        assertEquals(true, bus.call("preferences.set", JSONObject().put("screen_keyboard.hidden", false)).get("result"))
        assertEquals("null", policy())
    }

    @Test
    fun execCommandTellsTheExitCode() {
        var code = -1
        val listener = object : ExecListener {
            override fun done(process: Process, exit: Int) { code = exit }
        }
        // code is written by the listener, so the assertion below holds only if done has run by
        // the time execCommand returns.
        execCommand(listOf("sh", "exit 3"), listener)
        assertEquals(3, code)
        val error = assertThrows(APIException::class.java) { execCommand(listOf("no-such-command"), listener) }
        assertEquals(JSONRPCError.Code.ShellError, error.code)
    }
}
