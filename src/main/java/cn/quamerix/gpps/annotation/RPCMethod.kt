package cn.quamerix.gpps.annotation

/**
 * Marks a handler of the RPC bus: [name] is the JSON-RPC method it answers.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RPCMethod(val name: String)
