/*
 * Callback for the shell runner, called once after a started command exits.
 */
package cn.quamerix.gpps.module.shell

/**
 * Told when a command run by execCommand has exited, with its exit code.
 */
interface ExecListener {
    fun done(process: Process, code: Int)
}
