/*
 * Callback applied to a TCP or UDP socket, reporting success.
 */
package by.peltelin.android.mivodor.socket

import java.net.DatagramSocket

interface IProtectSocket {
    fun protect(socket: java.net.Socket): Boolean
    fun protect(socket: DatagramSocket): Boolean
}
