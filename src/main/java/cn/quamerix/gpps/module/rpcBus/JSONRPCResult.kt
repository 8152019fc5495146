/*
 * Holds a JSON-RPC 2.0 success reply: request id, result value and fixed version string.
 */
package cn.quamerix.gpps.module.rpcBus

class JSONRPCResult(
    var id: Any? = null,
    var result: Any? = null
) {
    val jsonrpc = "2.0"
}
