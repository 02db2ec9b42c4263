/*
 * Sets up application-wide state when the process starts. It registers three notification channels
 * on Android 8.0+, then initializes a status listener with the application context, and on Android
 * 5.0+ checks app restrictions. The channels differ in importance and alert style: the background
 * one is minimal and silent, the status one is low with blue lights, and the user-request one is
 * high with vibration.
 */
package com.quaranix.open_vpn_plugin

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.os.Build
import de.blinkt.openvpn.R
import de.blinkt.openvpn.api.AppRestrictions
import de.blinkt.openvpn.core.StatusListener
import io.flutter.app.FlutterApplication

class OpenVpnPluginApplication: FlutterApplication() {
    /**
     * Held for the whole life of the application object; `init` is called once, from `onCreate`.
     */
    private val mStatus: StatusListener = StatusListener()
    override fun onCreate() {
        super.onCreate()
        // `NotificationChannel` exists only from API 26, so older devices skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannels()

        mStatus.init(applicationContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // App restrictions need API 21, so this check is skipped on older devices.
            AppRestrictions.getInstance(this).checkRestrictions(this)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        // Creating a channel with an ID that already exists only updates its name and description,
        // so running this on every start is harmless.
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Background message
        val name: CharSequence = getString(R.string.channel_name_background)
        // Minimum importance keeps the notification quiet and low in the shade, with no lights.
        val mChannel = NotificationChannel("openvpn_bg", name, NotificationManager.IMPORTANCE_MIN)
        mChannel.description = getString(R.string.channel_description_background)
        mChannel.enableLights(false)
        mChannel.lightColor = Color.DKGRAY
        mNotificationManager.createNotificationChannel(mChannel)

        // Connection status change messages
        var name2: CharSequence = getString(R.string.channel_name_status)
        // Low importance means no sound, but lights are enabled in blue.
        val mChannel2 = NotificationChannel("openvpn_newstat", name2, NotificationManager.IMPORTANCE_LOW)

        mChannel2.description = getString(R.string.channel_description_status)
        mChannel2.enableLights(true)
        mChannel2.lightColor = Color.BLUE
        mNotificationManager.createNotificationChannel(mChannel2)

        // Connection userreq
        name2 = getString(R.string.channel_name_userreq)
        // High importance lets user-request notifications alert the user, and vibration is turned
        // on for them.
        val mChannel3 = NotificationChannel("openvpn_userreq", name2, NotificationManager.IMPORTANCE_HIGH)

        mChannel3.description = getString(R.string.channel_description_userreq)
        mChannel3.enableVibration(true)
        mChannel3.lightColor = Color.CYAN
        mNotificationManager.createNotificationChannel(mChannel3)
    }
}
