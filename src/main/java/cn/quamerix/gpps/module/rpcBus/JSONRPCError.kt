/*
 * Models a JSON-RPC 2.0 error reply as an id, the fixed version string and a nested error holding
 * message and code. Named code and message constants let callers build it consistently.
 */
package cn.quamerix.gpps.module.rpcBus

class JSONRPCError(
    var id: Any? = null,
    message: String? = null,
    code: Int? =  0
) {

    val jsonrpc = "2.0"
    /**
     * Built from the constructor's message and code, so code is 0 unless given.
     */
    var error: Error = Error(message, code)

    data class Error(
        val message: String? = null,
        val code: Int? = 0
    )


    /**
     * Codes are offsets from 32000: InvalidRequest is 32000 + 600 = 32600, ParseError is 32009,
     * and offsets 1 to 8 cover listening, shell, IO and serial port failures.
     */
    object Code {
        val UnknownError = 32000;
        val InvalidRequest = UnknownError + 600;
        val MethodNotFound = UnknownError + 601;
        val InvalidParams = UnknownError + 602;
        val InternalError = UnknownError + 603;
        val ParseError = UnknownError + 9;


        val AlreadyListen = UnknownError + 1;
        val ShellError = UnknownError + 2;
        val IOError = UnknownError + 3;

        val SerialPortNotFound = UnknownError + 4;
        val SerialPortAlreadyOpen = UnknownError + 5;
        val SerialPortError = UnknownError + 6;
        val SerialPortCloseError = UnknownError + 7;
        val SerialPortNotOpen = UnknownError + 8;

    }

    /**
     * Messages pair with Code by name; GMeterOffline and CardSerialPortError have no matching
     * code.
     */
    object Message {
        val UnknownError = "Unknown error"
        val ParseError = "Parse error"
        val InvalidRequest = "Invalid Request"
        val MethodNotFound = "Method not found"
        val InvalidParams = "Invalid parameters"
        val InternalError = "Internal error"
        val GMeterOffline = "电源控制器未连接"
        val AlreadyListen = "你已经监听了该事件，请不要重复监听"
        val ShellError = "命令执行失败"
        val IOError = "Io操作执行失败"

        val SerialPortNotFound = "未找到该串口"
        val SerialPortAlreadyOpen = "该连接已经打开了该串口，请不要重复打开"
        val SerialPortError = "该串口出现错误"
        val CardSerialPortError = "读卡器串口出现错误"

        val SerialPortCloseError = "关闭失败,该连接下该串口未打开或已经关闭"
        val SerialPortNotOpen = "该连接未打开这个串口，请打开后再操作"

    }
}
