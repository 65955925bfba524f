/*
 * Holds an IP and port, reported as a TCP "ip:port" string.
 */
package by.peltelin.android.mivodor.socket

class Addr(private val ipAddress: String, private val port: Int) : mivodor.mobile.Addr {

    override fun network(): String = "tcp"

    override fun string(): String = "${ipAddress}:${port}"

}
