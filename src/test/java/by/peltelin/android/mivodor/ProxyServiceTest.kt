/*
 * Tests ProxyService in Robolectric: how MainActivity's items start, stop and restart it, what it
 * hands the VPN builder and the core from ConfigPrefs, and that its local HTTP proxy answers.
 * startedProxy starts it without waiting and then runs the intent on the test thread. Calls that
 * block for the service's answer go through waitingCall instead. ShadowVpnServiceBuilder.last and
 * ShadowMobile record what the service passed on.
 */
package by.peltelin.android.mivodor

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowMobile
import stubs.ShadowVpnServiceBuilder
import java.io.File
import java.net.BindException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/** The start item, ProxyService's start, stop and restart, and the administration page. */
class ProxyServiceTest : AppTest() {

    /**
     * The OS picks a free port, and the socket is closed so the proxy can bind that port next.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun startedProxy(): ProxyService {
        prefs.httpProxyPort = freePort()
        ShadowVpnService.setPrepareResult(null)
        // With false the call returns at once, and deliverServiceIntents then runs the start on
        // this thread.
        ProxyService.start(app, false)
        return deliverServiceIntents()!!
    }

    /** A plain HTTP request through the proxy; the whole answer. */
    private fun proxyGet(url: String) = Socket(InetAddress.getLoopbackAddress(), prefs.httpProxyPort).use {
        // Connection: close makes the far end close the stream, so readBytes returns the whole
        // answer.
        it.getOutputStream().write("GET $url HTTP/1.1\r\nHost: test\r\nConnection: close\r\n\r\n".toByteArray())
        it.getInputStream().readBytes().decodeToString()
    }

    @Test
    fun startItemRefusesWithoutProtectedAppsElseAsksConsentAndStarts() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_start))
        // With protectAll off and an empty white list, Start shows a dialog and sends no intent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(app).nextStartedService)

        prefs.addToVpnWhiteList("com.example.protected")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_start))
        // Consent is asked first, and the service intent goes out only after RESULT_OK.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.VPN_REQUEST_CODE, consent.requestCode)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Once consent exists, Start sends the intent directly.
        ShadowVpnService.setPrepareResult(null)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_start))
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun startedServiceRunsVpnAndProxyThroughTheAppsSockets() {
        prefs.vpnWhiteList = setOf("com.example.protected")
        val service = startedProxy()
        val port = prefs.httpProxyPort

        assertTrue(ProxyService.isStarted())
        val notification = shadowOf(service).lastForegroundNotification
        // The notification names the VPN address without its prefix, followed by the chosen port.
        assertEquals("Чтобы воспользоваться MivoDor, настройте сеть работать через прокси: 10.215.173.1:$port",
                shadowOf(notification).contentText)
        val vpn = ShadowVpnServiceBuilder.last!!
        // The builder gets the default address and a route for all IPv4 traffic.
        assertEquals(listOf("10.215.173.1/32"), vpn.addresses)
        assertEquals(listOf("0.0.0.0/0"), vpn.routes)
        // The allowed apps are the app itself followed by the white list.
        assertEquals(listOf(app.packageName, "com.example.protected"), vpn.allowed)
        // The core's config file carries the HTTP port under net.
        assertTrue(File(app.filesDir, "config.yml").readText().contains("net:\n  port: $port\n"))
        // The core gets the app's own socket builder and the shared card reader instance.
        assertTrue(ShadowMobile.socketBuilder is by.peltelin.android.mivodor.socket.Builder)
        assertTrue(ShadowMobile.sCardReader === NfcSCardReader.getInstance())

        // A loopback server on an OS-chosen port; the absolute URL in the request makes the proxy
        // fetch from it.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = "hello from ${exchange.requestURI}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            assertTrue(proxyGet("http://127.0.0.1:${server.address.port}/page?q=1").endsWith("hello from /page?q=1"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun protectAllExcludesTheBlackList() {
        prefs.protectAll = true
        prefs.vpnBlackList = setOf("com.example.bypass")
        startedProxy()
        // Under protectAll the black list becomes the disallowed apps, and no app is listed as
        // allowed.
        assertEquals(listOf("com.example.bypass"), ShadowVpnServiceBuilder.last!!.disallowed)
        assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.last!!.allowed)
    }

    @Test
    fun httpProxySettingLeavesSocketsUnprotectedAndNeedsProtectedApps() {
        prefs.vpnSetHttpProxy = true
        prefs.protectAll = true
        startedProxy()
        // With the HTTP-proxy setting the core gets no socket builder, and the app itself is
        // excluded from the VPN.
        assertNull(ShadowMobile.socketBuilder)
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.last!!.disallowed)
        waitingCall { ProxyService.stop(app, true) }

        prefs.protectAll = false
        assertEquals("Список защищаемых приложений пуст",
                assertThrows(IllegalStateException::class.java) { waitingCall { ProxyService.start(app, true) } }.message)
        assertFalse(ProxyService.isStarted())
    }

    @Test
    fun failedStartIsRethrownToTheWaitingCallerAndLeavesTheServiceStopped() {
        prefs.protectAll = true
        // A socket already listening on the chosen port makes the proxy's bind fail, and the
        // BindException is passed back to the waiting call.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { taken ->
            prefs.httpProxyPort = taken.localPort
            ShadowVpnService.setPrepareResult(null)
            assertThrows(BindException::class.java) { waitingCall { ProxyService.start(app, true) } }
            // After the failed start the service has stopped itself and left the foreground.
            val service = deliverServiceIntents()!!
            assertFalse(ProxyService.isStarted())
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertTrue(shadowOf(service).isForegroundStopped)
        }
    }

    /**
     * The timeout ends the test if a start or stop blocks the main thread, which is also the
     * thread that runs the service.
     */
    @Test(timeout = 30000)
    fun waitingOnTheMainThreadLeavesTheStartAndStopToTheService() {
        prefs.protectAll = true
        prefs.httpProxyPort = freePort()
        ShadowVpnService.setPrepareResult(null)
        // Called on the main thread with true, start must not block, since the service runs on
        // this same thread.
        ProxyService.start(app, true)
        deliverServiceIntents()
        assertTrue(ProxyService.isStarted())
        ProxyService.stop(app, true)
        deliverServiceIntents()
        assertFalse(ProxyService.isStarted())
    }

    @Test
    fun stickyRestartWithoutAnIntentKeepsTheServiceUp() {
        val service: Service = Robolectric.buildService(ProxyService::class.java).create().get()
        // A sticky restart passes a null intent, and the service returns START_STICKY without
        // starting the proxy.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertFalse(ProxyService.isStarted())
    }

    @Test
    fun stopClosesProxyAndVpnAndRestartStartsThemAgain() {
        prefs.protectAll = true
        startedProxy()
        val first = ShadowVpnServiceBuilder.last!!
        // A request for a path with no host reaches the proxy's own page.
        assertTrue(proxyGet("/").contains("proxy running"))

        waitingCall { ProxyService.restart(app, true) }
        assertTrue(ProxyService.isStarted())
        // restart builds a new VPN interface and closes the previous one's descriptor.
        assertNotSame(first, ShadowVpnServiceBuilder.last)
        assertFalse(first.established.fileDescriptor.valid())
        assertTrue(proxyGet("/").contains("proxy running"))

        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // Stopping from the menu closes the VPN descriptor, drops the socket builder and frees the
        // port, so a connect is refused.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_stop))
        val service = deliverServiceIntents()!!
        assertFalse(ProxyService.isStarted())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(ShadowVpnServiceBuilder.last!!.established.fileDescriptor.valid())
        assertNull(ShadowMobile.socketBuilder)
        assertThrows(ConnectException::class.java) { proxyGet("/") }
    }

    @Test
    fun administrationItemOpensTheProxyPage() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_administration))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The page address uses the default HTTP port.
        assertEquals("http://localhost:10224", intent.dataString)
        // Idling lets queued main-thread work finish before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
