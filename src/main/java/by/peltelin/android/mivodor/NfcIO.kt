/*
 * Adapts an NFC tag to the SCard interface through IsoDep, so APDUs go straight to the tag.
 * connect and disconnect notify the optional NfcReader first and then open or close the IsoDep
 * link.
 */
package by.peltelin.android.mivodor

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import mivodor.mobile.SCard

class NfcIO(tag: Tag, val reader: NfcReader?) : SCard {

    private val TAG = "NfcIO"

    private val isoDep = IsoDep.get(tag)

    override fun connect() {
        reader?.onTagConnected()
        if (BuildConfig.DEBUG) Log.i(TAG, "connect")
        isoDep.connect()
    }

    override fun disconnect() {
        reader?.onTagDisconnected()
        if (BuildConfig.DEBUG) Log.i(TAG, "disconnect")
        isoDep.close()
    }

    override fun transmitAPDU(apdu: ByteArray): ByteArray {
        if (BuildConfig.DEBUG) Log.i(TAG, "transmitAPDU")
        return isoDep.transceive(apdu)
    }

}
