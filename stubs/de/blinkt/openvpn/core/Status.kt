// Stand-in for the OpenVPN library's status classes, and for the VPN process's status service: the
// VPN side sets its log, last profile and traffic history there, and reports live to its callbacks.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.quaranix.open_vpn_plugin.StatusUpdateTask
import java.io.DataOutputStream
import java.util.concurrent.CopyOnWriteArrayList

enum class ConnectionStatus { LEVEL_CONNECTED }

class TrafficHistory

/** Copies its text at once: the caller reuses the buffer. */
class LogItem(buf: ByteArray, len: Int) {
    /**
     * This stub reads the bytes as plain text. The library's LogItem parses them as a marshalled
     * entry with its level and time.
     */
    val text = String(buf, 0, len)
}

interface IServiceStatus {
    val lastConnectedVPN: String?
    val trafficHistory: TrafficHistory?

    fun registerStatusCallback(cb: IStatusCallbacks): ParcelFileDescriptor
    fun unregisterStatusCallback(cb: IStatusCallbacks)
}

interface IStatusCallbacks {
    fun newLogItem(logItem: LogItem)
    fun updateStateString(state: String, msg: String, resid: Int, level: ConnectionStatus)
    fun updateByteCount(inBytes: Long, outBytes: Long)
    fun connectedVPN(uuid: String)

    abstract class Stub : Binder(), IStatusCallbacks
}

object VpnStatus {
    val log = CopyOnWriteArrayList<LogItem>()
    var connectedProfile: String? = null
    var traffic: TrafficHistory? = null
    var state: Pair<String, ConnectionStatus>? = null
    var bytes = 0L to 0L

    fun setConnectedVPNProfile(uuid: String?) { connectedProfile = uuid }

    fun setTrafficHistory(history: TrafficHistory?) { traffic = history }

    fun newLogItem(logItem: LogItem, cachedLine: Boolean = false) { log.add(logItem) }

    /**
     * This stub keeps only the state and level. The library's VpnStatus also stores msg and resid
     * and notifies its state listeners.
     */
    fun updateStateString(state: String, msg: String, resid: Int, level: ConnectionStatus) {
        this.state = state to level
    }

    fun updateByteCount(inBytes: Long, outBytes: Long) { bytes = inBytes to outBytes }
}

class StatusListener : ServiceConnection {
    fun init(c: Context) {
        c.bindService(Intent(c, OpenVPNStatusService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        StatusUpdateTask(service as IServiceStatus).execute()
    }

    override fun onServiceDisconnected(name: ComponentName) {}
}

class OpenVPNStatusService : Service() {
    override fun onBind(intent: Intent) = Companion

    companion object : Binder(), IServiceStatus {
        var log = listOf<String>()
        val callbacks = CopyOnWriteArrayList<IStatusCallbacks>()
        override var lastConnectedVPN: String? = null
        override var trafficHistory: TrafficHistory? = null

        /** Each log line as its two-byte length and bytes, then 0x7fff. */
        override fun registerStatusCallback(cb: IStatusCallbacks): ParcelFileDescriptor {
            callbacks.add(cb)
            val pipe = ParcelFileDescriptor.createPipe()
            DataOutputStream(ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])).use { out ->
                for (line in log) line.toByteArray().let { out.writeShort(it.size); out.write(it) }
                out.writeShort(0x7fff)
            }
            return pipe[0]
        }

        override fun unregisterStatusCallback(cb: IStatusCallbacks) { callbacks.remove(cb) }
    }
}
