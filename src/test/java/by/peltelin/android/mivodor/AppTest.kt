package by.peltelin.android.mivodor

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.ShadowMivoDor
import stubs.ShadowMobile
import stubs.ShadowVpnServiceBuilder
import kotlin.concurrent.thread

/**
 * Each test runs as a fresh start of the app. Robolectric keeps one class loader for all tests, so
 * the app's process-wide singletons are cleared after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val app: MivoDorApp get() = RuntimeEnvironment.getApplication() as MivoDorApp
    protected val prefs: ConfigPrefs get() = ConfigPrefs.getInstance(app)

    private var service: ServiceController<ProxyService>? = null

    @After
    fun newProcess() {
        ShadowMivoDor.reset()
        ShadowMobile.reset()
        ShadowVpnServiceBuilder.reset()
        for ((owner, field) in listOf(ConfigPrefs::class.java to "instance", NfcSCardReader::class.java to "instance",
                ProxyService::class.java to "exception", ProxyService::class.java to "isServiceStarted")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "isServiceStarted") false else null)
        }
    }

    /** The phone's NFC adapter: present, and on or off. */
    protected fun nfc(enabled: Boolean) {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled)
    }

    /** Delivers the intents sent to ProxyService as Android does: to the running instance, else a new one. */
    protected fun deliverServiceIntents(): ProxyService? {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return service?.get()
            val running = service?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
            service = (running ?: Robolectric.buildService(ProxyService::class.java, intent).create()).also {
                it.withIntent(intent).startCommand(0, 1)
            }
        }
    }

    /** Runs a call that waits for ProxyService on another thread, while the main thread runs the service. */
    protected fun <T> waitingCall(call: () -> T): T {
        var result: Result<T>? = null
        val caller = thread { result = runCatching(call) }
        while (caller.isAlive) {
            deliverServiceIntents()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!.getOrThrow()
    }
}
