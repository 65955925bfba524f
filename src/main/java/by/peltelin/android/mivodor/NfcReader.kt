/*
 * Hides the NFC adapter behind a name, reader-mode on/off switching, and tag connect and
 * disconnect hooks.
 */
package by.peltelin.android.mivodor

import android.nfc.NfcAdapter

interface NfcReader {

    fun getAdapterName(): String
    fun onTagConnected()
    fun onTagDisconnected()

    fun enableNFC(callback: NfcAdapter.ReaderCallback)
    fun disableNFC()

}
