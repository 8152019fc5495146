/*
 * Sets up process-wide state when the app starts: it stores the app and its context in the
 * companion, then starts the Sugar ORM database and LimsUtil.
 */
package cn.quamerix.gpps

import android.content.Context

import cn.quamerix.gpps.module.auth.LimsUtil

import com.orm.SugarContext

class Application : android.app.Application() {
    companion object {
        var theApp: Application? = null
        /**
         * This is lateinit, so reading it before onCreate has run throws.
         */
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        theApp = this
        context = applicationContext
        // Creates the tables of the classes in DOMAIN_PACKAGE_NAME (the User table).
        SugarContext.init(this)
        LimsUtil.start()
    }
}
