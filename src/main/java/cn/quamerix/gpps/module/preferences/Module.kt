/*
 * Exposes an RPC method, preferences.set, that walks the keys of the request parameters and, for
 * screen_keyboard.hidden, runs a su settings command through the shell module. The exit code of
 * that command becomes the boolean reply sent on the RPC connection.
 */
package cn.quamerix.gpps.module.preferences

import android.content.Context
import cn.quamerix.gpps.Log
import cn.quamerix.gpps.annotation.RPCMethod
import cn.quamerix.gpps.module.rpcBus.RPCContext
import cn.quamerix.gpps.module.shell.ExecListener
import cn.quamerix.gpps.module.shell.Module.Companion.execCommand
import org.json.JSONObject

class Module(private val context: Context) {

    @RPCMethod("preferences.set")
    fun set(conn: RPCContext, params: JSONObject) {

        // One listener is shared by every command run in this call; exit code 0 replies true, any
        // other code false.
        val listener = object: ExecListener {
            override fun done(process: Process, code: Int){
                if(code==0){
                    conn.result(true)
                }else{
                    conn.result(false)
                }
            }
        }

        params.keys().forEach {
            val value =  params.get(it)

            // Other keys are skipped; the value must be a Boolean or the cast below throws.
            if(it=="screen_keyboard.hidden"){
                Log.d("it.value=$value")
                // Immersive mode hides the system bars for every app
                if (value as Boolean){
                    execCommand(listOf("su","settings put global policy_control immersive.full=*"),listener)
                }else{
                    execCommand(listOf("su","settings put global policy_control null"),listener)
                }
            }


        }
    }

}
