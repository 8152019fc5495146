/*
 * Message sink whose four callbacks default to no-ops, so subclasses override only what they
 * handle.
 */
package cn.quamerix.gpps.module.rpcBus

abstract class Writable {
    open fun result(result: Any?){}
    open fun error(message: String?, code: Int?){}
    open fun request(method: String?, params: Any?){}
    open fun notice(method: String?, params: Any?){}
}
