/*
 * Robolectric tests check that the application creates three notification channels, loads the app
 * restrictions, imports the status service's log, last profile and traffic history into VpnStatus,
 * forwards live status callbacks there, and unregisters on cancel. OpenVPNStatusService's
 * companion and VpnStatus are singletons that live across tests, so connect() resets both before
 * each test. It then idles the main looper so that work posted there runs before any assertion.
 */
package com.quaranix.open_vpn_plugin

import android.app.NotificationManager
import android.app.NotificationManager.*
import android.content.RestrictionsManager
import android.graphics.Color
import android.os.*
import de.blinkt.openvpn.api.AppRestrictions
import de.blinkt.openvpn.core.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class OpenVpnPluginApplicationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 300 characters need a length of 0x012C, more than one byte, so the service's two-byte length
     * prefix is checked past one byte.
     */
    private val long = "x".repeat(300)
    private val service = OpenVPNStatusService

    @Before
    fun connect() {
        // AsyncTask background work runs at once on the calling thread instead of on another
        // executor.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        VpnStatus.log.clear()
        service.callbacks.clear()
        service.log = listOf(long, "short")
        service.lastConnectedVPN = "uuid-1"
        service.trafficHistory = TrafficHistory()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun createsNotificationChannels() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val c = listOf("openvpn_bg", "openvpn_newstat", "openvpn_userreq").map { nm.getNotificationChannel(it) }
        // Each channel is compared as importance, lights, vibration and light colour, in the order
        // of the ids above.
        assertEquals(listOf(listOf(IMPORTANCE_MIN, false, false, Color.DKGRAY), listOf(IMPORTANCE_LOW, true, false,
            Color.BLUE), listOf(IMPORTANCE_HIGH, false, true, Color.CYAN)),
            c.map { listOf(it.importance, it.shouldShowLights(), it.shouldVibrate(), it.lightColor) })
    }

    @Test
    fun checksAppRestrictions() {
        val restrictions = Bundle()
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(restrictions)
        // The stub keeps the Bundle reference itself, so assertSame holds only if onCreate reads
        // the restrictions.
        app.onCreate()
        assertSame(restrictions, AppRestrictions.getInstance(app).restrictions)
    }

    @Test
    fun importsStatus() {
        assertEquals(listOf(long, "short"), VpnStatus.log.map { it.text })
        assertEquals("uuid-1", VpnStatus.connectedProfile)
        assertSame(service.trafficHistory, VpnStatus.traffic)
    }

    @Test
    fun passesLiveStatusOn() {
        // single() fails unless exactly one callback was registered during connect().
        service.callbacks.single().run {
            newLogItem(LogItem("live".toByteArray(), 4))
            updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED)
            updateByteCount(5, 7)
            connectedVPN("uuid-2")
        }
        assertEquals(listOf("live", "CONNECTED" to ConnectionStatus.LEVEL_CONNECTED, 5L to 7L, "uuid-2"),
            VpnStatus.run { listOf(log.last().text, state, bytes, connectedProfile) })
    }

    @Test
    fun cancelUnregistersCallback() {
        assertEquals(1, service.callbacks.size)
        StatusUpdateTask(service).cancel(true)
        // The callback count is read only after work posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, service.callbacks.size)
    }
}
