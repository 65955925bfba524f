/*
 * Drives the app's outbound TCP socket against a listener on loopback. A socket from Builder is
 * expected to reach the protector as soon as it is made. It connects without blocking, is polled
 * with finishConnect, and then exchanges bytes with the accepted peer. JUnit makes a new instance
 * for each test, so protected starts empty in every test. The second test calls connect on a bare
 * Socket and checks which networks and address forms it refuses, and with which messages.
 */
package by.peltelin.android.mivodor.socket

import by.peltelin.android.mivodor.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException

/** The outbound sockets the core makes through the app. */
class SocketTest : AppTest() {

    private val protected = mutableListOf<java.net.Socket>()
    /**
     * Records each TCP socket it is given and reports success, while datagram sockets are refused
     * with false.
     */
    private val protector = object : IProtectSocket {
        override fun protect(socket: java.net.Socket) = protected.add(socket)
        override fun protect(socket: DatagramSocket) = false
    }

    @Test
    fun connectsProtectedThenWritesAndReadsWithDeadlines() {
        // Port 0 lets the system pick a free port; a backlog of 1 suffices because each client is
        // accepted before the next connects.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val socket = Builder(protector).new_()
            assertEquals(1, protected.size)
            socket.connect("tcp", "127.0.0.1:${server.localPort}")
            // connect only starts the connection; finishConnect turns true once it is made, so it
            // is polled every 5 ms.
            while (!socket.finishConnect()) Thread.sleep(5)
            server.accept().use { peer ->
                assertEquals("127.0.0.1:${server.localPort}", socket.remoteAddr().string())
                assertEquals("tcp", socket.localAddr().network())

                assertEquals(4L, socket.write("ping".toByteArray()))
                assertEquals("ping", String(peer.getInputStream().readNBytes(4)))
                peer.getOutputStream().write("pong".toByteArray())
                // read(4096) is expected to give just the four bytes that arrived, not a full
                // buffer.
                assertArrayEquals("pong".toByteArray(), socket.read(4096))

                // The deadline is an absolute time in epoch milliseconds, here 50 ms ahead; the
                // peer sends nothing, so the read must time out.
                socket.setReadDeadline(System.currentTimeMillis() + 50)
                assertThrows(SocketTimeoutException::class.java) { socket.read(16) }
                // Zero must lift the deadline: the next read has to end with the peer's close,
                // reported as "connection closed", not with another timeout.
                socket.setDeadline(0)
                peer.close()
                assertEquals("connection closed", assertThrows(Exception::class.java) { socket.read(16) }.message)
            }
            socket.close()

            val v6 = Builder(protector).new_()
            // An IPv4-mapped IPv6 literal in brackets must still reach the IPv4 loopback listener.
            v6.connect("tcp", "[::ffff:127.0.0.1]:${server.localPort}")
            while (!v6.finishConnect()) Thread.sleep(5)
            server.accept().close()
            v6.close()
        }
    }

    @Test
    fun refusesOtherNetworksAndBadAddresses() {
        val socket = Socket(null)
        assertEquals("udp sockets not implemented", assertThrows(Exception::class.java) { socket.connect("udp", "localhost:53") }.message)
        assertThrows(IllegalArgumentException::class.java) { socket.connect("unix", "/tmp/s") }
        assertThrows(IllegalArgumentException::class.java) { socket.connect("tcp", "localhost") }
        // A named port such as http is not looked up, so the port must be a number.
        assertTrue(assertThrows(IllegalArgumentException::class.java) { socket.connect("tcp", "localhost:http") }
                .message!!.startsWith("error converting port value \"http\""))
        socket.close()
    }
}
