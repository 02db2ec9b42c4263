// Stand-in for the OpenVPN library's AppRestrictions: keeps the restrictions a device policy sets.
// Importing VPN profiles from them is not rebuilt.
package de.blinkt.openvpn.api

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle

class AppRestrictions private constructor() {
    var restrictions: Bundle? = null

    fun checkRestrictions(c: Context) {
        restrictions = c.getSystemService(RestrictionsManager::class.java)!!.applicationRestrictions
    }

    companion object {
        private val instance = AppRestrictions()

        fun getInstance(c: Context) = instance
    }
}
