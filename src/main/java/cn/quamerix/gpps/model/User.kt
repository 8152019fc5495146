/*
 * Sugar ORM record of one user, unique by uid, holding card, name and icon.
 */
package cn.quamerix.gpps.model

import com.orm.SugarRecord
import com.orm.dsl.Unique

open class User : SugarRecord()
{
    var utime: Long = 0

    @Unique
    var uid : String = ""

    var card : String = ""

    var name : String = ""

    var icon : String = ""
}
