/*
 * Sends JSON-RPC requests over one shared OkHttp client and authorizes first with a stored client
 * id and secret. The client is built lazily and keeps cookies per host in memory, so cookies set
 * by the authorize reply go out with later requests to the same host. A flag records whether
 * authorization succeeded. post authorizes while the flag is unset, and when a reply carries an
 * error key it clears the flag and retries once. start runs authorization on a background thread.
 */
package cn.quamerix.gpps.module.auth

import android.preference.PreferenceManager
import cn.quamerix.gpps.Application
import cn.quamerix.gpps.R
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object LimsUtil
{
    // Built once by the httpClient getter, then reused for every request, including the ones
    // doRegister sends.
    private var client : OkHttpClient? = null
    // Set only when an authorize reply has a result that is neither null nor false; post clears it
    // when a reply contains an error key.
    private var register: Boolean = false

    val httpClient : OkHttpClient
        // Synchronized so that concurrent first callers build only one client. Timeouts are short:
        // 2 s to connect and 1 s for each read and write.
        @Synchronized get()
        {
            if (null == client) {
                val builder = OkHttpClient.Builder()
                builder.connectTimeout(2, TimeUnit.SECONDS)
                builder.readTimeout(1, TimeUnit.SECONDS)
                builder.writeTimeout(1, TimeUnit.SECONDS)
                builder.cookieJar(object : CookieJar {
                    // Holds the latest cookie list per host in memory. Each saveFromResponse call
                    // replaces that host's whole list, and a host with no entry gets an empty
                    // list.
                    private val cookieStore = ConcurrentHashMap<String, List<Cookie>>()

                    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                        cookieStore[url.host()] = cookies
                    }

                    override fun loadForRequest(url: HttpUrl): List<Cookie> {
                        val cookies = cookieStore[url.host()]
                        return if (cookies != null) cookies else ArrayList<Cookie>()
                    }
                })
                client = builder.build()
            }
            return client!!
        }

    // Posts params as JSON and returns the parsed reply, authorizing first if the flag is unset. A
    // reply with an error key clears the flag and makes one more call with retry true, and
    // whatever that call returns is passed back. Network and parse failures are thrown to the
    // caller.
    fun post(url: String, params: JSONObject, retry: Boolean = false): JSONObject
    {
        if (! register) {
            doRegister()
        }
        val mimeJSON = MediaType.parse("application/json;charset=utf-8")
        val body  = RequestBody.create(mimeJSON, params.toJSONString())
        val respBody = httpClient.newCall(Request.Builder().post(body).url(url).build()).execute().body()
        val result   = JSONObject.parseObject(respBody!!.string())
        if (result.containsKey("error") && ! retry) {
            register = false
            return post(url, params, true)
        }
        return result
    }

    fun start()
    {
        // Runs authorization off the calling thread, because doRegister blocks on the network.
        Thread(object : Runnable {
            override fun run() {
                doRegister()
            }
        }).start()
    }

    fun doRegister()
    {
        try {
            val params = JSONObject()
            val pref   = PreferenceManager.getDefaultSharedPreferences(Application.context)
            val url    = pref.getString("User.pullUrl",
                             Application.context.getString(R.string.user_pull_url))
            // Positional params for people/authorize: the client id, then the client secret, each
            // read from preferences with a string-resource default.
            val body   = arrayOf(
                pref.getString("User.clientId",
                               Application.context.getString(R.string.client_id_value)),
                pref.getString("User.clientSecret",
                               Application.context.getString(R.string.client_secret_value))
            )
            params.put("jsonrpc", "2.0")
            params.put("id", "1")
            params.put("method", "people/authorize")
            params.put("params", body)

            val mimeJSON = MediaType.parse("application/json;charset=utf-8")
            val requestBody = RequestBody.create(mimeJSON, params.toJSONString())
            val resp     = httpClient.newCall(Request.Builder().post(requestBody).url(url).build())
                    .execute()
            val result   = JSONObject.parseObject(resp.body()!!.string())
            if (result.containsKey("result")) {
                val resultValue = result.get("result")
                // Any other non-null value, for example true or a string, counts as authorized.
                if (null != resultValue && false != resultValue) {
                    register = true
                }
            }
        }
        catch (exception: Exception) {
            // Failures are only logged and leave the flag unchanged, so while it is false the next
            // post calls doRegister again.
            exception.printStackTrace()
        }
    }
}
