/*
 * Exposes a serial-attached ZigBee radio as RPC methods. start opens a serial listener and
 * switches the radio to normal mode; incoming bytes then pile up in dataBuffer and are parsed into
 * frames, which are pushed to the client as "zigbee.data" notices. getopts and setopts run on a
 * worker thread: they pulse GPIO lines to enter config mode, write command bytes, poll for a
 * parsed config, return the radio to normal mode, and reply through conn.result or conn.error. The
 * inConfigMode flag makes onMessage parse configs instead of frames and holds back status notices.
 * statusJSON reports portStatus and currentConfig, so start must come before getopts, setopts or
 * restore.
 */
package cn.quamerix.gpps.module.zigbee

import android.content.Context
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Base64

import cn.quamerix.gpps.Log
import cn.quamerix.gpps.annotation.RPCMethod
import cn.quamerix.gpps.module.rpcBus.APIException
import cn.quamerix.gpps.module.rpcBus.JSONRPCError
import cn.quamerix.gpps.module.rpcBus.RPCContext
import cn.quamerix.gpps.module.rpcBus.RPCModule
import cn.quamerix.gpps.module.serialPort.SerialPort
import cn.quamerix.gpps.module.serialPort.SerialPortListener
import cn.quamerix.gpps.util.GPIO
import cn.quamerix.gpps.util.ZProtocol
import cn.quamerix.gpps.util.toHexString

import org.json.JSONObject

class Module(private val context: Context) : RPCModule() {
  private var listener: SerialPortListener? = null
  private var inConfigMode: Boolean = false
  private var portStatus: SerialPort.Status? = null
  /**
   * Holds serial bytes across onMessage calls; each parse replaces it with the unparsed remainder,
   * so a partial frame stays here until the rest arrives.
   */
  private var dataBuffer = ByteArray(0)
  /**
   * Null means no config has been parsed since it was last cleared, and the config threads keep
   * polling while it stays null.
   */
  private var currentConfig: ZProtocol.Config? = null

  companion object {
    private const val RST = "io2"
    private const val CFG = "io3"
    private const val SLP = "io4"

    private const val DEFAULT_NET_ID = 0
    private const val DEFAULT_CHANNEL = 4

    /**
     * Keeps SLP high and pulls RST low for 100 ms, then releases it and waits another 100 ms.
     */
    fun llReset() {
      GPIO().apply {
        set(SLP)
        unset(RST)
        delay(100L)
        set(RST)
        delay(100L)
        close()
      }
    }

    /**
     * Holds CFG low through the reset pulse, then blocks for 3000 ms, so callers stall for over
     * three seconds.
     */
    fun llConfigMode() {
      GPIO().apply {
        unset(CFG)
        unset(RST)
        delay(100L)
        set(RST)
        delay(3000L)
        close()
      }
    }

    /**
     * Raises CFG before the reset pulse, so the radio restarts with CFG high.
     */
    fun llNormalMode() {
      GPIO().apply {
        set(CFG)
        unset(RST)
        delay(100L)
        set(RST)
        delay(100L)
        close()
      }
    }

    private val CMD_GETOPTS = byteArrayOf(0x23, 0xA0.toByte())
    // byte 4 carries the net id and byte 13 the channel
    private val CMD_SETOPTS = byteArrayOf(
      0x23, 0xFE.toByte(),
      0x00,
      0x00,
      0x00,
      0x01,
      0x01,
      0x01,
      0x06,
      0x01,
      0x01,
      0x02,
      0x04,
      0x04,
      0x00,
      0x01
    )
    private val CMD_FINISH = byteArrayOf(0x23, 0x23)
  }

  /**
   * Stops and drops the listener; start calls this first so a repeated start closes the old port
   * before opening a new one.
   */
  override fun rpcRelease() {
    listener?.stop()
    listener = null
  }

  @RPCMethod("zigbee.start")
  fun start(conn: RPCContext, params: JSONObject): Boolean {
    // The device path comes from shared preferences and falls back to /dev/ttyS4 when unset.
    val path = PreferenceManager.getDefaultSharedPreferences(context).getString("ZigBee.devicePath", "/dev/ttyS4")
    try {
      // 先释放旧的串口监听，再重新打开
      rpcRelease()
      SystemClock.sleep(10L)
      listener = object : SerialPortListener(context, path!!, 38400) {
        override fun onMessage(data: ByteArray) {
          Log.d("ZigBee($path).onMessage ${data.toHexString()}")
          // New bytes are appended before parsing so they join any leftover tail from earlier
          // reads.
          dataBuffer += data
          if (inConfigMode) {
            // 只保留收到的第一个config
            synchronized(this@Module) {
              if (currentConfig == null) currentConfig = parseConfig()
            }
          } else {
            for (frame in parseFrames()) {
              conn.notice(
                "zigbee.data",
                JSONObject(
                  mapOf(
                    "from" to frame.from,
                    "data@b" to Base64.encodeToString(frame.data, Base64.NO_WRAP)
                  )
                )
              )
            }
          }
        }

        override fun onStatusChange(status: SerialPort.Status) {
          // Port status changes during config mode are neither stored nor notified.
          if (!inConfigMode) {
            portStatus = status
            conn.notice("zigbee.status", statusJSON)
          }
        }
      }.also {
        it.start()
      }
      llNormalMode()
    } catch (e: Exception) {
      throw APIException(e.message ?: JSONRPCError.Message.UnknownError, JSONRPCError.Code.UnknownError)
    }
    return true
  }

  @RPCMethod("zigbee.stop")
  fun stop(conn: RPCContext, params: JSONObject): Boolean {
    // Both fields are cleared, so statusJSON returns an empty object afterwards.
    portStatus = null
    currentConfig = null
    rpcRelease()
    return true
  }

  @RPCMethod("zigbee.status")
  fun status(conn: RPCContext, params: JSONObject): JSONObject {
    return statusJSON
  }

  @RPCMethod("zigbee.reset")
  fun reset(conn: RPCContext, params: JSONObject): Boolean {
    llReset()
    return true
  }

  @RPCMethod("zigbee.send")
  fun send(conn: RPCContext, params: JSONObject): Boolean {
    // org.json getInt and getString throw JSONException when the key is missing.
    val to = params.getInt("to")
    val data = Base64.decode(params.getString("data@b"), Base64.NO_WRAP)
    val frame = ZProtocol.makeFrame(to, data)
    Log.d("zigbee.send: data=${data.toHexString()} frame=${frame.toHexString()}")
    // With no listener nothing is written, yet true is still returned.
    listener?.write(frame)

    return true
  }

  @RPCMethod("zigbee.getopts")
  fun getopts(conn: RPCContext, params: JSONObject) {
    listener ?: throw APIException("Please call zigbee/start before this method.", JSONRPCError.Code.SerialPortNotOpen)
    Thread {
      // Ten polls of 200 ms give the config about two seconds to arrive.
      var count = 1
      synchronized(this@Module) {
        inConfigMode = true
      }
      llConfigMode() // 进入配置模式
      listener?.reset()
      SystemClock.sleep(200L)
      synchronized(this@Module) {
        // Cleared after the reset so any config parsed before config mode began is not reported.
        currentConfig = null
      }
      Log.d("zigbee/getopts: ${CMD_GETOPTS.toHexString()}")
      listener?.write(CMD_GETOPTS)
      // 等待config
      while (count <= 10 && currentConfig == null) {
        SystemClock.sleep(200L) // 2秒等不到，就认为失败
        count++
      }
      llNormalMode()  // 回到普通模式
      synchronized(this@Module) {
        inConfigMode = false
      }
      if (currentConfig != null) {
        conn.result(statusJSON)
      } else {
        conn.error("zigbee/getopts timeout", -32603)
      }
    }.start()
  }

  @RPCMethod("zigbee.setopts")
  fun setopts(conn: RPCContext, params: JSONObject) {
    listener ?: throw APIException("Please call zigbee/start before this method.", JSONRPCError.Code.SerialPortNotOpen)
    if (params.has("net_id") && params.has("channel")) {
      val netID = params.getInt("net_id")
      val channel = params.getInt("channel")
      // Cloned so the shared template stays unchanged; toByte keeps the low 8 bits, e.g. net_id
      // 300 becomes 44.
      val cmd = CMD_SETOPTS.clone()
      cmd[4] = netID.toByte()
      cmd[13] = channel.toByte()
      Thread {
        var count = 1
        synchronized(this@Module) {
          inConfigMode = true
        }
        llConfigMode() // 进入配置模式
        listener?.reset()
        SystemClock.sleep(200L)
        Log.d("zigbee/setopts: ${cmd.toHexString()}")
        // The sequence is GETOPTS, then the settings, then FINISH, with 200 ms between writes.
        listener?.write(CMD_GETOPTS)
        SystemClock.sleep(200L)
        listener?.write(cmd)
        SystemClock.sleep(200L)
        listener?.write(CMD_FINISH)
        SystemClock.sleep(200L)
        synchronized(this@Module) {
          // Cleared after FINISH so the reply reflects the config read back after writing, not the
          // one answering the first GETOPTS.
          currentConfig = null
        }
        Log.d("zigbee/setopts: ${CMD_GETOPTS.toHexString()}")
        listener?.write(CMD_GETOPTS)
        // 等待config
        while (count <= 10 && currentConfig == null) {
          SystemClock.sleep(200L) // 2秒等不到，就认为失败
          count++
        }
        llNormalMode()  // 回到普通模式
        synchronized(this@Module) {
          inConfigMode = false
        }
        if (currentConfig != null) {
          conn.result(statusJSON)
        } else {
          conn.error("zigbee/setopts timeout", -32603)
        }
      }.start()
    } else {
      // A call missing either key gets an InvalidParams error and starts no thread.
      conn.error(JSONRPCError.Message.InvalidParams, JSONRPCError.Code.InvalidParams)
    }
  }

  @RPCMethod("zigbee.restore")
  fun restore(conn: RPCContext, params: JSONObject) {
    // Overwrites any caller-supplied values with net id 0 and channel 4, then runs the normal
    // setopts path.
    params.put("net_id", DEFAULT_NET_ID)
    params.put("channel", DEFAULT_CHANNEL)
    setopts(conn, params)
  }

  val statusJSON: JSONObject
    get() {
      val result = JSONObject()
      synchronized(this@Module) {
        portStatus?.also { status -> result.put("status", SerialPort.statusText[status]) }
        currentConfig?.also { config ->
          result.put("net_id", config.netId)
          result.put("channel", config.channel)
        }
      }
      return result
    }


  fun parseFrames(): List<ZProtocol.Frame> {
    // ZProtocol returns the complete frames plus the leftover bytes, and the leftovers become the
    // new buffer.
    return ZProtocol.parseFrames(dataBuffer).also {
      dataBuffer = it.remains
    }.frames
  }

  fun parseConfig(): ZProtocol.Config? {
    // The config is null when no complete config is in the buffer yet; the remainder is stored
    // back either way.
    return ZProtocol.parseConfig(dataBuffer).also {
      dataBuffer = it.remains
    }.config
  }
}
