/*
 * Tests the binder API that another app binds to. The caller's uid is mapped to a package name,
 * and the service's binder is wrapped so every call is marshalled through transact. The tests then
 * check the list calls and Info flags, start, restart and stop, BeltHash sessions, and the VPN
 * consent screen. The list calls take no argument and act on the calling package.
 */
package by.peltelin.android.mivodor

import android.app.Activity
import android.content.Intent
import android.os.IBinder
import android.os.IInterface
import by.peltelin.android.avtunproxyaidl.BeltHash
import by.peltelin.android.avtunproxyaidl.MivoDor
import by.peltelin.android.avtunproxyaidl.VpnPermissions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket

/** The API other apps bind to, and the VPN permission screen. */
class ApiServiceTest : AppTest() {

    private val caller = "com.example.client"
    private lateinit var api: MivoDor

    @Before
    fun bindAsAnotherApp() {
        // The service resolves the caller from this uid to this package name, and every list
        // assertion below expects exactly that name.
        ShadowBinder.setCallingUid(10123)
        shadowOf(app.packageManager).setNameForUid(10123, caller)
        val binder = Robolectric.buildService(ApiService::class.java).create().get().onBind(Intent())
        // seen from another process: calls go through transact, their values through parcels
        api = MivoDor.Stub.asInterface(object : IBinder by binder {
            // A null local interface makes asInterface build the proxy rather than hand back the
            // service object, so each Error and Info goes through its writeToParcel and CREATOR.
            override fun queryLocalInterface(descriptor: String): IInterface? = null
        })
    }

    /**
     * Flag order matches Info's fields: started, VPN prepared, protected, white-listed,
     * black-listed.
     */
    private fun flags() = api.info.let { listOf(it.isStarted, it.isVpnPrepared, it.isProtected, it.isInWhiteList, it.isInBlackList) }

    /**
     * Each byte becomes two lower-case hex digits; the !! fails the test on a null digest.
     */
    private fun hex(bytes: ByteArray?) = bytes!!.joinToString("") { "%02x".format(it) }

    @Test
    fun listsActOnTheCallerAndInfoReportsIt() {
        // With nothing set, every flag is false.
        assertEquals(listOf(false, false, false, false, false), flags())
        api.addToWhiteList()
        assertEquals(setOf(caller), prefs.vpnWhiteList)
        // While protectAll is off, the protected flag follows white-list membership.
        assertEquals(listOf(false, false, true, true, false), flags())
        api.removeFromWhiteList()
        assertEquals(emptySet<String>(), prefs.vpnWhiteList)

        prefs.protectAll = true
        // A null prepare result means VPN consent is already given, which shows as the second
        // flag.
        ShadowVpnService.setPrepareResult(null)
        // With protectAll on and the caller on neither list, the caller counts as protected.
        assertEquals(listOf(false, true, true, false, false), flags())
        api.addToBlackList()
        assertEquals(setOf(caller), prefs.vpnBlackList)
        // Under protectAll, joining the black list clears the protected flag.
        assertEquals(listOf(false, true, false, false, true), flags())
        api.removeFromBlackList()
        assertEquals(emptySet<String>(), prefs.vpnBlackList)
    }

    @Test
    fun startNeedsConsentThenStartStopAndRestartWait() {
        // Without consent the shadowed prepare returns an intent, so start answers code 1 and no
        // service intent is sent.
        assertEquals(1, api.start()!!.code)
        assertNull(shadowOf(app).nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        // Port 0 lets the OS pick a free port, and the socket is closed before the proxy binds it.
        prefs.httpProxyPort = ServerSocket(0).use { it.localPort }
        // start blocks until the service answers, so waitingCall runs it on another thread while
        // this thread delivers the service intents.
        assertNull(waitingCall { api.start() })
        assertTrue(ProxyService.isStarted())
        assertNull(waitingCall { api.restart() })
        assertTrue(ProxyService.isStarted())
        assertNull(waitingCall { api.stop() })
        assertFalse(ProxyService.isStarted())
    }

    @Test
    fun beltHashDigestsDataGivenInPieces() {
        val hash: BeltHash = api.newBeltHash()
        assertNull(hash.init())
        // Each update and finish returns null on success, or an Error on failure.
        assertNull(hash.update("hello".toByteArray()))
        assertNull(hash.update(" world".toByteArray()))
        assertNull(hash.finish())
        assertEquals("afb175816416fbadad4629ecbd78e1887789881f2d2e5b80c22a746b7ac7ba88", hex(hash.digest()))
        // init clears the stored digest, so digest returns null until finish runs again.
        assertNull(hash.init())
        assertNull(hash.digest())
        // After init, finish succeeds with no update at all and yields a digest of its own.
        assertNull(hash.finish())
        assertEquals("eb6ba8bde3821909b63e14764485530fd8e875a23834d41d6c100ac446828c7e", hex(hash.digest()))
    }

    @Test
    fun beltHashUpdateWorksWithoutInitAndFinishNeedsData() {
        val hash = api.newBeltHash()
        // A fresh hash with neither init nor update makes finish fail with code 2.
        assertEquals(2, hash.finish()!!.code)
        val first48 = ("B194BAC80A08F53B366D008E584A5DE48504FA9D1BB6C7AC252E72C202FDCE0D" +
                "5BE3D61217B96181FE6786AD716B890B").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The 48 bytes go in as two uneven pieces, 20 and then 28, with no init before them.
        assertNull(hash.update(first48.copyOf(20)))
        assertNull(hash.update(first48.copyOfRange(20, 48)))
        assertNull(hash.finish())
        assertEquals("9d02ee446fb6a29fe5c982d4b13af9d3e90861bc4cef27cf306bfb0b174a154a", hex(hash.digest()))
    }

    @Test
    fun vpnPermissionScreenReturnsWhetherConsentIsGiven() {
        ShadowVpnService.setPrepareResult(null)
        // With consent already present, the activity finishes at once with RESULT_OK and
        // ALREADY_GRANTED, without starting the system dialog.
        val granted = Robolectric.buildActivity(VpnPermissionsActivity::class.java).setup().get()
        assertTrue(granted.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(granted).resultCode)
        assertEquals(VpnPermissions.VPN_PERMISSION_CODE_ALREADY_GRANTED, shadowOf(granted).resultIntent.getIntExtra(VpnPermissions.EXTRA_CODE, 0))

        // A non-null prepare intent makes the activity ask for consent with request code 1.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        for ((answer, code) in listOf(Activity.RESULT_OK to VpnPermissions.VPN_PERMISSION_CODE_GRANTED, Activity.RESULT_CANCELED to 0)) {
            val activity = Robolectric.buildActivity(VpnPermissionsActivity::class.java).setup().get()
            val consent = shadowOf(activity).nextStartedActivityForResult
            assertEquals(1, consent.requestCode)
            shadowOf(activity).receiveResult(consent.intent, answer, null)
            assertTrue(activity.isFinishing)
            assertEquals(answer, shadowOf(activity).resultCode)
            // A cancelled answer carries no result intent or no extra, and both cases read as 0.
            assertEquals(code, shadowOf(activity).resultIntent?.getIntExtra(VpnPermissions.EXTRA_CODE, 0) ?: 0)
        }
    }
}
