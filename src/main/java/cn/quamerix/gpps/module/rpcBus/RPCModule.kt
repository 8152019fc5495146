package cn.quamerix.gpps.module.rpcBus

/**
 * A class of RPC handlers. The bus makes one for each connection and releases it when that
 * connection closes.
 */
abstract class RPCModule {
    /**
     * Frees what the handlers hold (ports, scans) once the connection is gone.
     */
    abstract fun rpcRelease()
}
