/*
 * Adapts a non-blocking NIO SocketChannel to the mivodor.mobile.Socket interface. The constructor
 * opens the channel and passes its socket to the optional protector. connect starts the connection
 * and finishConnect completes it. read and write poll the channel until they make progress or
 * their deadline passes. Deadlines are set in Unix milliseconds, with 0 meaning none. They live in
 * two fields guarded by a lock, so setters and the I/O loops can run on different threads.
 */
package by.peltelin.android.mivodor.socket

import android.util.Log
import by.peltelin.android.mivodor.BuildConfig
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.Date
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

class Socket : mivodor.mobile.Socket {

    companion object {
        private val TCP = "tcp"
        private val UDP = "udp"
    }

    private val TAG = Socket::class.java.simpleName

    private val channel: SocketChannel
    /**
     * Appears only in log lines, to tell instances apart.
     */
    private var uuid: String
    private val lock: ReentrantLock
    /**
     * A null deadline makes the matching loop wait without limit.
     */
    private var readDealine: Date? = null
    private var writeDealine: Date? = null


    constructor(protector: IProtectSocket?) {
        uuid = UUID.randomUUID().toString()
        lock = ReentrantLock()

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: new socket, protector: ${protector != null}")
        }

        channel = SocketChannel.open()
        channel.socket().keepAlive = true
        channel.socket().tcpNoDelay = true
        // Because the channel is non-blocking, connect, read and write return at once, and the
        // loops below must poll.
        channel.configureBlocking(false)

        try {
            // The protector runs before any connect. A null protector or a false result only logs
            // and goes on unprotected; only an exception stops construction.
            val protectionResult = protector?.protect(channel.socket())
            when {
                protectionResult ?: false -> {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "${uuid}: protected from VPN")
                    }
                }
                else -> {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "${uuid}: NOT protected from VPN")
                    }
                }
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "${uuid}: socket error: $e")
            }
            throw e
        }
    }

    override fun connect(network: String, address: String): Boolean {
        if (network == TCP) {
            val addrParts = address.split(Regex(":(?=[^:]*$)"))
            if (addrParts.size != 2) {
                throw IllegalArgumentException("address must contain host and port separated by a colon")
            }

            try {
                val port = addrParts[1].toInt()
                // On this non-blocking channel, false means the connection is still pending and
                // the caller must call finishConnect until it returns true.
                return connect(addrParts[0], port)
            } catch (e: NumberFormatException) {
                throw IllegalArgumentException("error converting port value \"${addrParts[1]}\" to integer: ${e.message}")
            } catch (e: Exception) {
                Log.d(TAG, "catch exception: $e")
                throw e
            }
        } else if (network == UDP) {
            throw Exception("${UDP} sockets not implemented")
        } else {
            throw IllegalArgumentException("unknown network type: ${network}")
        }
    }

    private fun connect(host: String, port: Int): Boolean {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: connecting to ${host}:${port}")
        }
        return channel.connect(InetSocketAddress(host, port))
    }

    override fun finishConnect(): Boolean {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: finish connect")
        }
        return channel.finishConnect()
    }

    override fun read(maxSize: Long): ByteArray? {
        val buf = ByteBuffer.allocate(maxSize.toInt())
        // The deadline is read once, so a setReadDeadline call during this read does not affect
        // it.
        val deadline = getReadDeadline()

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: read ${maxSize} bytes from socket, deadline: ${deadline}")
        }

        // Non-blocking channel: poll until data arrives or the deadline passes
        while (deadline == null || deadline.after(Date())) {
            val readResult = channel.read(buf)
            when {
                readResult == 0 -> {
                    Thread.sleep(10)
                    continue
                }
                readResult == -1 -> {
                    throw Exception("connection closed")
                }
                // A full buffer is returned as it is. Otherwise only the filled bytes are copied:
                // with maxSize 4096 and 100 bytes read, a 100-byte array is returned. Any positive
                // read returns at once.
                readResult == buf.limit() -> {
                    return buf.array()
                }
                else -> {
                    return buf.array().copyOf(buf.position())
                }
            }
        }

        throw timeoutException("read deadline exceeded")
    }

    override fun write(data: ByteArray): Long {
        val buf = ByteBuffer.wrap(data)
        var transfered: Long = 0
        // The loop repeats until every byte is written, so a successful return always equals
        // data.size. For an empty array it returns 0, unless the deadline has already passed, in
        // which case it throws.
        val deadline = getWriteDeadline()

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: write ${data.size} bytes to socket, deadline: ${deadline}")
        }

        while (deadline == null || deadline.after(Date())) {
            if (!buf.hasRemaining()) {
                return transfered
            }

            transfered += channel.write(buf)
        }

        throw timeoutException("write deadline exceeded")
    }

    override fun localAddr(): Addr {
        val socket = channel.socket()
        return Addr(
            ipAddress = socket.localAddress.hostAddress,
            port = socket.localPort
        )
    }

    override fun remoteAddr(): Addr {
        val socket = channel.socket()
        return Addr(
            ipAddress = socket.inetAddress.hostAddress,
            port = socket.port
        )
    }

    override fun close() {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: close")
        }
        channel.close()
    }

    /**
     * 0 clears both deadlines; any other value is taken as an absolute time in milliseconds since
     * the epoch.
     */
    override fun setDeadline(unixMs: Long) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: setDeadline: ${unixMs} unix ms" )
        }

        when (unixMs) {
            0L -> setDeadline(null)
            else -> setDeadline(Date(unixMs))
        }
    }

    override fun setReadDeadline(unixMs: Long) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: setReadDeadline: ${unixMs} unix ms" )
        }

        when (unixMs) {
            0L -> setReadDeadline(null)
            else -> setReadDeadline(Date(unixMs))
        }
    }

    override fun setWriteDeadline(unixMs: Long) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "${uuid}: setWriteDeadline: ${unixMs} unix ms" )
        }

        when (unixMs) {
            0L -> setWriteDeadline(null)
            else -> setWriteDeadline(Date(unixMs))
        }
    }

    private fun timeoutException(msg: String): SocketTimeoutException {
        // The message starts with the class name, for example "java.net.SocketTimeoutException:
        // read deadline exceeded".
        return SocketTimeoutException("${SocketTimeoutException::class.qualifiedName}: ${msg}")
    }

    /**
     * Both fields change under a single lock hold, so a reader never sees one deadline updated
     * without the other.
     */
    private fun setDeadline(date: Date?) {
        try {
            lock.lock()
            readDealine = date
            writeDealine = date
        } finally {
            lock.unlock()
        }
    }

    private fun setReadDeadline(date: Date?) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "set read deadline: ${date}")
        }
        try {
            lock.lock()
            readDealine = date
        } finally {
            lock.unlock()
        }
    }

    private fun getReadDeadline(): Date? {
        try {
            lock.lock()
            return readDealine
        } finally {
            lock.unlock()
        }
    }

    private fun setWriteDeadline(date: Date?) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "set write deadline: ${date}")
        }
        try {
            lock.lock()
            writeDealine = date
        } finally {
            lock.unlock()
        }
    }

    private fun getWriteDeadline(): Date? {
        try {
            lock.lock()
            return writeDealine
        } finally {
            lock.unlock()
        }
    }

}
