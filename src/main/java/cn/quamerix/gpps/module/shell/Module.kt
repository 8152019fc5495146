/*
 * Runs an interpreter, writes command lines to its input, and blocks the calling thread until it
 * exits. The listener then hears the exit code on that same thread.
 */
package cn.quamerix.gpps.module.shell

import cn.quamerix.gpps.module.rpcBus.APIException
import cn.quamerix.gpps.module.rpcBus.JSONRPCError

import java.io.IOException

class Module {
    companion object {
        /**
         * Runs commands[0] and feeds it each other entry as a command line, then ends its input;
         * [listener] is told the exit code.
         */
        fun execCommand(commands: List<String>, listener: ExecListener) {
            val process = try {
                // Output, errors included, is thrown away so the process never stalls on a full
                // pipe; an empty list throws at commands[0].
                ProcessBuilder(commands[0]).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            } catch (e: IOException) {
                throw APIException(JSONRPCError.Message.ShellError, JSONRPCError.Code.ShellError)
            }
            // Closing the writer ends the process's input, which lets a shell reading these lines
            // exit; for example, ["sh", "ls"] runs ls and then sh ends.
            process.outputStream.bufferedWriter().use { input ->
                for (command in commands.drop(1)) {
                    input.write(command)
                    input.newLine()
                }
            }
            listener.done(process, process.waitFor())
        }
    }
}
