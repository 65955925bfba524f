/*
 * Tests the app's first-start defaults, the main screen's status rows, the settings item, and
 * ConfigPrefs' port and address rules. Each test starts after the app's onCreate has already run
 * once, so stored defaults are present from the start.
 */
package by.peltelin.android.mivodor

import android.nfc.NfcAdapter
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The first start, the main screen and its settings item, and the settings rules. */
class MainScreenTest : AppTest() {

    /**
     * Returns the texts in the order the ids are given.
     */
    private fun texts(activity: MainActivity, vararg ids: Int) = ids.map { activity.findViewById<TextView>(it).text.toString() }

    @Test
    fun firstStartWritesDefaultsOnceAndLaterStartsKeepChanges() {
        val stored = PreferenceManager.getDefaultSharedPreferences(app)
        // Startup has already run, so the first-boot flag is cleared and the defaults are stored
        // as strings.
        assertFalse(prefs.isFirstBoot)
        assertEquals("10224", stored.getString("http_proxy_port", null))
        assertEquals("10.215.173.1/32", stored.getString("vpn_address", null))
        assertTrue(stored.contains("protect_all"))

        prefs.httpProxyPort = 8080
        prefs.protectAll = true
        // A second onCreate must keep the values changed since the first one rather than write the
        // defaults again.
        app.onCreate()
        assertEquals(8080, prefs.httpProxyPort)
        assertTrue(prefs.protectAll)
    }

    @Test
    fun mainScreenShowsStatusRowsAndNfcReason() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // nfc() is not called here, so there is no NFC hardware and the last row gives the
        // unsupported text. The address row uses the default HTTP port.
        assertEquals(listOf("Состояние прокси", "выключен", "Адрес прокси", "http://localhost:10224", "Состояние NFC",
                "устройство не поддерживает NFC, работа с Id-картами будет недоступна"),
                texts(activity, R.id.main_fragment__proxy_status_label, R.id.main_fragment__proxy_status,
                        R.id.main_fragment__proxy_address_label, R.id.main_fragment__proxy_address,
                        R.id.main_fragment__nfc_status_label, R.id.main_fragment__nfc_status))
        assertEquals(listOf("1.5.1"), texts(activity, R.id.main_fragment__app_version))
    }

    @Test
    fun nfcStatusIsOkOnlyWithTheAdapterOn() {
        nfc(enabled = false)
        assertEquals("NFC-адаптер выключен, для работы с Id-картами необходимо включить NFC в настройках телефона",
                texts(Robolectric.setupActivity(MainActivity::class.java), R.id.main_fragment__nfc_status).single())
        nfc(enabled = true)
        assertEquals("ОК", texts(Robolectric.setupActivity(MainActivity::class.java), R.id.main_fragment__nfc_status).single())
    }

    @Test
    fun settingsItemOpensSettings() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_settings))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun portsAreValidatedAndStoredAsStrings() {
        // Only 1 to 65534 pass. 65535, an empty string, a non-number and a value beyond Int all
        // fail.
        assertEquals(listOf(false, true, true, false, false, false, false),
                listOf("0", "1", "65534", "65535", "", "port", "99999999999").map { ConfigPrefs.validatePort(it) })
        // The setter rejects an invalid port and leaves the default 10225 in place.
        assertThrows(IllegalArgumentException::class.java) { prefs.tcpProxyPort = 65535 }
        assertEquals(10225, prefs.tcpProxyPort)
        prefs.tcpProxyPort = 4000
        // The port is stored as a string under tcp_proxy_port, like the defaults checked above.
        assertEquals("4000", PreferenceManager.getDefaultSharedPreferences(app).getString("tcp_proxy_port", null))
    }

    @Test
    fun addressesTakeAnOptionalPrefixLength() {
        // Without a prefix the length is 32, and a second slash is rejected.
        assertEquals(ConfigPrefs.Address("10.1.2.3", 32), ConfigPrefs.Address("10.1.2.3"))
        assertEquals(ConfigPrefs.Address("10.0.0.0", 8), ConfigPrefs.Address("10.0.0.0/8"))
        assertThrows(IllegalArgumentException::class.java) { ConfigPrefs.Address("10.0.0.0/8/1") }
        prefs.vpnRoute = ConfigPrefs.Address("192.168.0.0/16")
        // getFullAddress joins the address and its length back into the form that was parsed.
        assertEquals("192.168.0.0/16", prefs.vpnRoute.getFullAddress())
    }
}
