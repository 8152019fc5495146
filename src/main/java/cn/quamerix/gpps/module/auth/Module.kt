package cn.quamerix.gpps.module.auth

import android.os.SystemClock
import android.preference.PreferenceManager
import cn.quamerix.gpps.Application
import cn.quamerix.gpps.R
import cn.quamerix.gpps.annotation.RPCMethod
import cn.quamerix.gpps.annotation.SerialPortParser
import cn.quamerix.gpps.model.User
import cn.quamerix.gpps.module.rpcBus.APIException
import cn.quamerix.gpps.module.rpcBus.JSONRPCError
import cn.quamerix.gpps.module.rpcBus.RPCModule
import cn.quamerix.gpps.module.rpcBus.Writable
import cn.quamerix.gpps.module.serialPort.SerialPort
import cn.quamerix.gpps.module.serialPort.SerialPortListener
import cn.quamerix.gpps.util.toHexString
import com.alibaba.fastjson.JSONObject
import com.orm.SugarRecord

class Module : RPCModule()
{
    /**
     * The open serial listener; there is at most one, because start releases the old one first.
     */
    private var listener : SerialPortListener? = null
    /**
     * True while a collector thread is waiting to take the buffered bytes, so later chunks only
     * append to the buffer and start no new thread.
     */
    internal var reading = false

    override fun rpcRelease()
    {
        if (null != listener) {
            listener!!.stop()
            listener = null
        }
    }

    @RPCMethod("auth/start")
    fun start(conn: Writable, params: JSONObject): Boolean
    {
        val cfg  = JSONObject()
        val pref = PreferenceManager.getDefaultSharedPreferences(Application.context)
        cfg["path"] = pref.getString("Card.devicePath",
            Application.context.getString(R.string.card_path_default_value))
        // A non-numeric baud-rate preference makes valueOf throw, and the catch below turns that
        // into an APIException.
        cfg["baudrate"] = Integer.valueOf(pref.getString(
            "Card.baudRate", Application.context.getString(R.string.card_baudrate_default_value)))
        try {
            rpcRelease()
            // Bytes received since the last collector took them; they are appended and swapped out
            // only while holding the Module lock.
            var tempData = byteArrayOf()
            listener = object : SerialPortListener (cfg)
            {
                override fun onMessage(data: ByteArray)
                {
                    synchronized(this@Module) { tempData += data }
                    if (! reading) {
                        reading = true
                        Thread(object : Runnable {
                            override fun run() {
                                // The 50 ms wait lets the rest of a card frame arrive, and chunks
                                // landing during it are handled as one buffer.
                                SystemClock.sleep(50)
                                val buffer = synchronized(this@Module) {
                                    reading = false
                                    tempData.also { tempData = byteArrayOf() }
                                }
                                // If the buffer cannot be parsed, no notice is sent; a parsed card
                                // with no matching user sends auth/notice with null data.
                                val result = parseCardNumber(buffer)
                                if (null != result) {
                                    val user = findUserByCard(String(result))
                                    if (null != user) {
                                        val noticeData = JSONObject()
                                        noticeData["uid"]  = user.uid
                                        noticeData["card"] = user.card
                                        noticeData["name"] = user.name
                                        conn.notice("auth/notice", noticeData)
                                    }
                                    else {
                                        conn.notice("auth/notice", null)
                                    }
                                }
                            }
                        }).start()
                    }
                }

                override fun onStatusChange(status: SerialPort.Status) {
                }
            }
            listener!!.start()
            return true
        }
        catch (exception: Exception) {
            // Any failure while opening the port becomes an RPC error, using the exception message
            // or the generic unknown-error message.
            throw APIException(exception.message ?: JSONRPCError.Message.UnknownError, JSONRPCError.Code.UnknownError)
        }
    }

    @RPCMethod("auth/pull")
    fun pull(conn: Writable, params: JSONObject)
    {
        // The reply goes through conn.result from a worker thread because the remote pull blocks;
        // a missing uid gets a null result at once.
        val uid = params.getString("uid")
        if (null != uid) {
            Thread(object : Runnable {
                override fun run() {
                    conn.result(pullUserFromRemoteById(uid))
                }
            }).start()
        }
        else {
            conn.result(null)
        }
    }

    @RPCMethod("auth/user")
    fun user(conn: Writable, params: JSONObject)
    {
        // Same pattern as pull, but the lookup goes through findUserById, so the local cache is
        // tried first.
        val uid = params.getString("uid")
        if (null != uid) {
            Thread(object : Runnable {
                override fun run() {
                    conn.result(findUserById(uid))
                }
            }).start()
        }
        else {
            conn.result(null)
        }
    }

    /**
     * Returns the first local row with this uid. If there is none, or its utime is older than 15
     * days (86400000 ms × 15 = 1,296,000,000 ms), the remote is tried. A failed pull falls back to
     * the stale row, which may be null, and a database exception yields null.
     */
    fun findUserById(uid: String): User?
    {
        try {
            val users = SugarRecord.find(User::class.java, "uid = ?", uid)
            val user = if (users.size > 0) users[0] else null
            if (null == user || user.utime < System.currentTimeMillis() - 86400000 * 15) { // 15 days
                val pulled = pullUserFromRemoteById(uid)
                if (null != pulled) return pulled
            }
            return user
        }
        catch (exception: Exception) {
            exception.printStackTrace()
            return null
        }
    }

    /**
     * Same cache rule as findUserById, keyed by card number; the serial reader calls it with the
     * decimal card string.
     */
    fun findUserByCard(card: String): User?
    {
        try {
            val users = SugarRecord.find(User::class.java, "card = ?", card)
            val user = if (users.size > 0) users[0] else null
            if (null == user || user.utime < System.currentTimeMillis() - 86400000 * 15) {
                val pulled = pullUserFromRemoteByCard(card)
                if (null != pulled) return pulled
            }
            return user
        }
        catch (exception: Exception) {
            exception.printStackTrace()
            return null
        }
    }

    /**
     * The remote get_user call receives the card number as its id, so both lookups send the same
     * request.
     */
    fun pullUserFromRemoteByCard(card: String): User?
    {
        return pullUserFromRemoteById(card)
    }

    fun pullUserFromRemoteById(id: String): User?
    {
        try {
            val params = JSONObject()
            val pref   = PreferenceManager.getDefaultSharedPreferences(Application.context)
            val url    = pref.getString("User.pullUrl",
                             Application.context.getString(R.string.user_pull_url))
            val body   = arrayOf(id)
            params.put("jsonrpc", "2.0")
            params.put("id", "1")
            params.put("method", "people/get_user")
            params.put("params", body)
            val result = LimsUtil.post(url, params).getJSONObject("result")
            // Rows are built with uid and card both set to card_no, so a lookup by uid or by card
            // finds the same user; icon stays empty.
            if (null != result && null != result.getString("card_no")) {
                val user = User()
                user.uid   = result.getString("card_no")
                user.card  = result.getString("card_no")
                user.name  = result.getString("name")
                // Stamping utime with the current time keeps this row fresh for the next 15 days
                // of lookups.
                user.utime = System.currentTimeMillis()
                user.update()
                return user
            }
        }
        catch (exception: Exception) {
            exception.printStackTrace()
        }
        return null
    }

    @RPCMethod("auth/stop")
    fun stop(conn: Writable, params: JSONObject): Boolean
    {
        // Returns true even when no listener was open.
        rpcRelease()
        return true
    }

    companion object
    {
        // Turns a raw frame into the card number as decimal ASCII bytes. The card model preference
        // picks which 8 hex characters to read: model 1 skips the last 4 and model 2 skips the
        // last 2. Example: if those characters are 00A1B2C3, the value 0xA1B2C3 becomes
        // "10597059". An unknown model, a frame that is too short or invalid hex throws inside,
        // and null is returned.
        @SerialPortParser("card")
        @JvmStatic fun parseCardNumber(data: ByteArray): ByteArray?
        {
            try {
                val pref   = PreferenceManager.getDefaultSharedPreferences(Application.context)
                val model  = pref.getString("Card.model",
                    Application.context.getString(R.string.card_model_default_value))
                val hex    = data.toHexString()
                val length = hex.length
                val num    = when (model) {
                    "1"  -> hex.substring(length - 12, length - 4)
                    "2"  -> hex.substring(length - 10, length - 2)
                    else -> ""
                }
                return num.toLong(16).toString().toByteArray()
            }
            catch (exception: Exception) { }
            return null
        }
    }
}
