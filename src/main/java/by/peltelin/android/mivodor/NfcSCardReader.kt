/*
 * Singleton that bridges the card library's SCardReader to Android's reader-mode callback. A host
 * registers an NfcReader, and enable then turns reader mode on and queues a listener.
 * onTagDiscovered stores the tag, notifies every queued listener and clears the queue, while
 * getSCard wraps the stored tag in NfcIO. One lock guards the reader, tag, busy flag and listener
 * list, and the Unsafe helpers expect that lock to be held already.
 */
package by.peltelin.android.mivodor

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.util.Log
import mivodor.mobile.SCard
import mivodor.mobile.SCardReader
import mivodor.mobile.ScardListener
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class NfcSCardReader private constructor() : SCardReader, NfcAdapter.ReaderCallback {

    companion object {
        private var instance: NfcSCardReader? = null

        fun getInstance(): NfcSCardReader {
            if (instance == null) {
                instance = NfcSCardReader()
            }
            return instance!!
        }
    }

    private val TAG = "NfcScardReader"

    private val lock = ReentrantLock()

    private var nfcReader: NfcReader? = null
    private var tag: Tag? = null
    /**
     * Set by enable, so a second enable throws until disable or unregisterNFCReader clears it.
     */
    private var busy: Boolean = false

    private val listeners = mutableListOf<ScardListener>()

    /**
     * Allows one reader at a time: registering again without unregistering throws.
     */
    fun registerNFCReader(reader: NfcReader) {
        if (BuildConfig.DEBUG) Log.d(TAG, "registerNFCReader")

        lock.withLock {
            if (this.nfcReader != null) {
                throw IllegalStateException("nfc reader already registered")
            }
            this.nfcReader = reader
            if (BuildConfig.DEBUG) Log.i(TAG, "registering nfc reader")
        }
    }

    fun unregisterNFCReader(reason: String?) {
        if (BuildConfig.DEBUG) Log.d(TAG, "unregisterNFCReader")

        lock.withLock {
            nfcReader = null
            busy = false
            if (BuildConfig.DEBUG) Log.i(TAG, "unregistering nfc reader")
            cancelTagListenersUnsafe(reason)
        }
    }

    /**
     * Replaces any earlier tag. A null tag is stored as well, after which getSCard throws.
     */
    override fun onTagDiscovered(tag: Tag?) {
        if (BuildConfig.DEBUG) Log.d(TAG, "onTagDiscovered")
        lock.withLock {
            if (BuildConfig.DEBUG) Log.i(TAG, "tag discovered; previous tag: ${this.tag}; listeners amount: ${listeners.size}")
            this.tag = tag
            notifyTagListenersUnsafe()
        }
    }

    override fun disable() {
        if (BuildConfig.DEBUG) Log.d(TAG, "disable")
        lock.withLock {
            busy = false
            this.nfcReader?.disableNFC()
            cancelTagListenersUnsafe("nfc adapter disabled")
        }
    }

    override fun enable(callback: ScardListener?) {
        if (BuildConfig.DEBUG) Log.d(TAG, "enable")
        lock.withLock {
            if (busy) {
                throw Exception("used by another consumer")
            }
            // enableNFC throws first when no reader is registered, so the listener and the busy
            // flag stay unchanged.
            getNfcReader().enableNFC(this)
            addTagListenerUnsafe(callback)
            busy = true
        }
    }

    override fun getAdapterName(): String {
        if (BuildConfig.DEBUG) Log.d(TAG, "getAdapterName")
        return getNfcReader().getAdapterName()
    }

    /**
     * The tag is not cleared after notification, so later calls wrap the same tag until another
     * one is discovered.
     */
    override fun getSCard(): SCard {
        if (BuildConfig.DEBUG) Log.d(TAG, "getSCard")
        lock.withLock {
            if (tag == null) {
                throw Exception("nfc tag is not attached")
            }
            return NfcIO(tag!!, nfcReader)
        }
    }

    private fun getNfcReader(): NfcReader {
        if (this.nfcReader == null) {
            throw IllegalStateException("nfc reader is not registered")
        }
        return this.nfcReader!!
    }

    private fun addTagListenerUnsafe(callback: ScardListener?) {
        if (callback == null) {
            return
        }
        listeners.add(callback)
    }

    /**
     * Listeners are one-shot: each is notified once and then the list is emptied.
     */
    private fun notifyTagListenersUnsafe() {
        for (callback in listeners) {
            callback.notifyOnce()
        }
        listeners.clear()
    }

    /**
     * A null reason cancels listeners with null rather than with an exception.
     */
    private fun cancelTagListenersUnsafe(reason: String?) {
        for (callback in listeners) {
            if (reason == null) {
                callback.cancelled(null)
            } else {
                callback.cancelled(Exception(reason))
            }
        }
        listeners.clear()
    }

}
