package by.peltelin.android.mivodor

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import mivodor.mobile.ScardListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The NFC status item, the deep-link login page and the card reader handed to the core. */
class NfcTest : AppTest() {

    private val adapter: NfcAdapter get() = NfcAdapter.getDefaultAdapter(app)
    private val events = mutableListOf<String>()
    private val listener = object : ScardListener {
        // A cancel records its message, which is null when no error is given.
        override fun cancelled(error: Exception?) { events.add("cancelled: ${error?.message}") }
        override fun notifyOnce() { events.add("tag") }
    }

    /**
     * The target URL is encoded into the url query parameter of the deep link.
     */
    private fun deepLink(url: String = "https://example.org/login"): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("mivodor://auth?url=" + Uri.encode(url)))).setup().get()

    private fun nfcStatusItem(activity: MainActivity): MenuItem =
        activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.menu_nfc_status)

    /**
     * Selecting the item shows a toast, and the latest toast's text is taken as the item's answer.
     */
    private fun toastOnStatusItem(activity: MainActivity): String {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_nfc_status))
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * A mock tag with four id bytes, an empty extras bundle and ISO-DEP as its only technology.
     */
    private fun isoDepTag(): Tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)

    @Test
    fun nfcStatusItemToastsTheState() {
        nfc(enabled = false)
        // With the adapter off and no login page, the toast gives the long hint; only its start is
        // compared.
        assertTrue(toastOnStatusItem(Robolectric.setupActivity(MainActivity::class.java)).startsWith("NFC-адаптер выключен, для работы"))

        nfc(enabled = true)
        val activity = deepLink()
        // The adapter is on, but the reader is not enabled yet, and the toast reports the adapter
        // as off.
        assertEquals("NFC-адаптер выключен", toastOnStatusItem(activity))
        NfcSCardReader.getInstance().enable(listener)
        assertEquals("Поднесите карту к NFC-адаптеру", toastOnStatusItem(activity))
        shadowOf(adapter).dispatchTagDiscovered(isoDepTag())
        // Connecting to the card switches the toast to the exchange warning.
        NfcSCardReader.getInstance().getSCard().connect()
        assertEquals("Не убирайте карту, идет обмен данными", toastOnStatusItem(activity))
    }

    @Test
    fun deepLinkShowsTheLoginPageOverTheMainScreen() {
        val activity = deepLink()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frameLayout) as NfcFragment
        // The login fragment sits over MainFragment, so both are in the manager.
        assertEquals(2, activity.supportFragmentManager.fragments.size)
        val webView = fragment.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("https://example.org/login", shadowOf(webView).lastLoadedUrl)
        // The adapter name can be read only while the reader is registered, and it throws once the
        // page closes.
        assertEquals("NFC Adapter", NfcSCardReader.getInstance().adapterName)

        val swipeRefresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val client = shadowOf(webView).webViewClient
        // Ordinary web links stay in the WebView, auth deep links load their url inside it, and
        // other schemes go to an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/next"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivodor://auth?url=" + Uri.encode("https://example.org/step")))
        assertEquals("https://example.org/step", shadowOf(webView).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+375170000000"))
        assertEquals("tel:+375170000000", shadowOf(activity).nextStartedActivity.dataString)
        // checkActivities(true) makes startActivity throw when no activity handles the intent, yet
        // the unknown scheme is still reported as handled.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme:page"))
        shadowOf(app).checkActivities(false)

        // When the WebView can go back, Back navigates within it instead of asking to close.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // The done link closes the login page, opens returnUrl outside the app and releases the
        // reader.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivodor://done?returnUrl=" + Uri.encode("https://shop.example/back")))
        // Idling runs the queued fragment transaction.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameLayout) is MainFragment)
        assertEquals("https://shop.example/back", shadowOf(activity).nextStartedActivity.dataString)
        assertThrows(IllegalStateException::class.java) { NfcSCardReader.getInstance().adapterName }
    }

    @Test
    fun backOnTheFirstPageAsksBeforeClosing() {
        val activity = deepLink()
        // On the first page Back asks for confirmation, and confirming finishes the activity with
        // MainFragment back in place.
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Закрыть окно авторизации?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameLayout) is MainFragment)
    }

    @Test
    fun cardReaderWaitsForATagAndTalksToItsIsoDep() {
        nfc(enabled = true)
        val activity = deepLink()
        val reader = NfcSCardReader.getInstance()
        reader.enable(listener)
        // Enabling puts the adapter in reader mode, and once the main looper runs, the item shows
        // the wait-card icon.
        assertTrue(shadowOf(adapter).isInReaderMode)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(nfcStatusItem(activity).isVisible)
        assertEquals(R.drawable.nfc_wait_card, shadowOf(nfcStatusItem(activity).icon).createdFromResId)

        val tag = isoDepTag()
        shadowOf(adapter).dispatchTagDiscovered(tag)
        // The same tag is discovered twice, but the listener is told only once.
        shadowOf(adapter).dispatchTagDiscovered(tag)
        assertEquals(listOf("tag"), events)

        val card = reader.getSCard() as NfcIO
        // The IsoDep is private to NfcIO, so it is read by reflection to script the card's reply.
        val isoDep = NfcIO::class.java.getDeclaredField("isoDep").apply { isAccessible = true }.get(card) as IsoDep
        // Every transceive returns these two bytes, and transmitAPDU passes them back unchanged.
        shadowOf(isoDep).setTransceiveResponse(byteArrayOf(0x90.toByte(), 0))
        card.connect()
        assertTrue(isoDep.isConnected)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.nfc_card_connected, shadowOf(nfcStatusItem(activity).icon).createdFromResId)
        assertArrayEquals(byteArrayOf(0x90.toByte(), 0), card.transmitAPDU(byteArrayOf(0, 0xA4.toByte(), 4, 0)))
        // disconnect closes the IsoDep, and after idling the icon returns to waiting.
        card.disconnect()
        assertFalse(isoDep.isConnected)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.nfc_wait_card, shadowOf(nfcStatusItem(activity).icon).createdFromResId)
        reader.disable()

        reader.enable(listener)
        // Disabling while the listener waits leaves reader mode, cancels the listener with the
        // adapter message and hides the item.
        reader.disable()
        assertFalse(shadowOf(adapter).isInReaderMode)
        assertEquals("cancelled: nfc adapter disabled", events.last())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(nfcStatusItem(activity).isVisible)

        reader.enable(listener)
        // unregisterNFCReader cancels the listener with the reason it is given.
        reader.unregisterNFCReader("application closed")
        assertEquals("cancelled: application closed", events.last())
    }

    @Test
    fun cardReaderFailsWithoutReaderOrTag() {
        val reader = NfcSCardReader.getInstance()
        // Before any login page there is no reader to enable and no tag to return.
        assertEquals("nfc reader is not registered", assertThrows(IllegalStateException::class.java) { reader.enable(listener) }.message)
        assertEquals("nfc tag is not attached", assertThrows(Exception::class.java) { reader.getSCard() }.message)

        val activity = deepLink()
        // Registering the reader a second time fails.
        assertEquals("nfc reader already registered",
                assertThrows(IllegalStateException::class.java) { activity.registerNFCReader() }.message)
        // Without nfc() set up, enable still fails with the reader registered, and no callback
        // reaches the listener.
        assertThrows(Exception::class.java) { reader.enable(listener) }
        assertNull(events.firstOrNull())
    }
}
