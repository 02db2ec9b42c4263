/*
 * Runs in the background to connect local VPN status to a remote status service. It copies the
 * service's last connected profile and traffic history into `VpnStatus`. It then registers a
 * callback that forwards live updates, and replays the buffered log items read from the pipe that
 * registration returns. The callback lives in the companion object, so every task instance
 * registers and unregisters the same stub.
 */
package com.quaranix.open_vpn_plugin

import android.os.AsyncTask
import android.os.ParcelFileDescriptor
import android.util.Log
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IServiceStatus
import de.blinkt.openvpn.core.IStatusCallbacks
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.VpnStatus
import java.io.DataInputStream

class StatusUpdateTask(private val serviceStatus: IServiceStatus) : AsyncTask<Any?, Int?, Any?>() {

    override fun onPreExecute() {
        Log.d(TAG, "Status update task is going to run")
    }

    override fun doInBackground(vararg params: Any?): Any? {
        Log.d(TAG, "Status update task is running")
        // Local profile and traffic history are seeded before the callback is registered.
        VpnStatus.setConnectedVPNProfile(serviceStatus.lastConnectedVPN)
        VpnStatus.setTrafficHistory(serviceStatus.trafficHistory)
        val logPipe = serviceStatus.registerStatusCallback(statusCallback)
        // `AutoCloseInputStream` closes the pipe's file descriptor when `input` is closed.
        val input = DataInputStream(ParcelFileDescriptor.AutoCloseInputStream(logPipe))

        Log.d(TAG, "Begin to read from input stream")
        // Each record is a big-endian 2-byte length followed by that many bytes. For example, the
        // bytes `00 10` give `len` = 16, and the next 16 bytes are then read into `buf`.
        var len: Short = input.readShort()
        // One buffer is reused for every record; any length up to 0x7fff fits in it.
        val buf = ByteArray(65336)
        // 0x7fff marks the end of the log item stream
        while (len.toInt() != 0x7fff) {
            Log.d(TAG, "Read log item from input stream. len = $len")
            input.readFully(buf, 0, len.toInt())
            // `LogItem` is built from only the first `len` bytes, so leftover data from an
            // earlier, longer record is ignored.
            VpnStatus.newLogItem(LogItem(buf, len.toInt()), false)
            len = input.readShort()
        }
        input.close()
        Log.d(TAG, "Finished")
        return null
    }

    override fun onCancelled() {
        Log.d(TAG, "Cancelled")
        // Cancelling removes the shared callback from the service, so no further updates are
        // forwarded.
        serviceStatus.unregisterStatusCallback(statusCallback)
    }

    companion object {
        private const val TAG = "StatusUpdateTask"

        /**
         * Each method passes the remote update straight to the matching static `VpnStatus` call.
         */
        private val statusCallback: IStatusCallbacks = object : IStatusCallbacks.Stub() {
			override fun newLogItem(logItem: LogItem) {
                VpnStatus.newLogItem(logItem)
            }

            override fun updateStateString(state: String, msg: String, resid: Int, level: ConnectionStatus) {
                VpnStatus.updateStateString(state, msg, resid, level)
            }

            override fun updateByteCount(inBytes: Long, outBytes: Long) {
                VpnStatus.updateByteCount(inBytes, outBytes)
            }

            override fun connectedVPN(uuid: String) {
                VpnStatus.setConnectedVPNProfile(uuid)
            }
        }
    }
}
