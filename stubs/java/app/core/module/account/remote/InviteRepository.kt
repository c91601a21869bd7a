// Stand-in for the maker's account module (app.core.module.account): the invite service. There
// is no account server here: the friends the user invited are the ones kept locally, and no
// server time can be had.
package app.core.module.account.remote

import app.core.module.account.local.Prefs

class InviteList(val timestamp: Long, val invites: List<Int>?)

class ServerTime(val timestamp: Long?)

object InviteRepository {
    fun getInviteList(): InviteList? =
        InviteList(System.currentTimeMillis(), List(Prefs.getInt("invites", 0)) { it })

    fun fetchServerTime(): ServerTime? = null
}
