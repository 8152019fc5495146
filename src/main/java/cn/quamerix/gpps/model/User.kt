package cn.quamerix.gpps.model

import com.orm.SugarRecord
import com.orm.dsl.Unique

open class User : SugarRecord()
{
    var utime: Long = 0
        get() = field
        set(value) { field = value }

    /**
     * uid is unique in the table; a remote pull fills both uid and card from the same card_no.
     */
    @Unique
    var uid : String = ""
        get() = field
        set(value) { field = value }

    var card : String = ""
        get() = field
        set(value) { field = value }

    var name : String = ""
        get() = field
        set(value) { field = value }

    var icon : String = ""
        get() = field
        set(value) { field = value }
}
