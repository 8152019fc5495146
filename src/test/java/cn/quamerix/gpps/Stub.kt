/*
 * Runs a Python script from stubs/ with python3 as a child process, and the constructor blocks
 * until the script prints its first line. If the script exits first, construction fails. Tests
 * feed it lines on standard input and close it to kill the process and wait for its end.
 */
package cn.quamerix.gpps

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * One of the stand-ins in stubs/, run as its own process; its first line says it is ready.
 */
class Stub(script: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/$script") + args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val ready: String = process.inputStream.bufferedReader().readLine() ?: error("$script did not start")

    /**
     * Gives the stand-in a line on its standard input (a card number for the card reader).
     */
    fun send(line: String) = process.outputStream.run {
        write("$line\n".toByteArray())
        flush()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        val dir: File = Files.createTempDirectory("gpps").toFile()

        fun freePort() = ServerSocket(0).use { it.localPort }

        /**
         * The user service on a free port with the app's client pair and two users; its URL.
         */
        fun users(port: Int = freePort()): Pair<Stub, String> {
            // Each line is a number followed by a name; the file is rewritten on every call.
            val file = File(dir, "users").apply { writeText("3437096703 Alice\n12345678 Bob\n") }
            return Stub("user_service.py", "$port", "gpps", "gpps-secret", file.path) to "http://localhost:$port/api"
        }
    }
}
