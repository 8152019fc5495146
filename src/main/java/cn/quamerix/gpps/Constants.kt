/*
 * Names the classes the server builds: a stream module for each WebSocket path, and the handler
 * classes whose annotated methods the RPC bus answers.
 */
package cn.quamerix.gpps

object Constants {
    /**
     * WebSocket path -> the StreamModule that serves it.
     */
    val modules: Map<String, Class<out Any>> = mapOf(
        "rpcBus" to cn.quamerix.gpps.module.rpcBus.Module::class.java
    )

    /**
     * The classes whose @RPCMethod handlers the RPC bus serves.
     */
    val rpcModules: List<Class<out Any>> = listOf(
        cn.quamerix.gpps.module.auth.Module::class.java,
        cn.quamerix.gpps.module.bluetooth.Module::class.java,
        cn.quamerix.gpps.module.preferences.Module::class.java,
        cn.quamerix.gpps.module.zigbee.Module::class.java
    )
}
