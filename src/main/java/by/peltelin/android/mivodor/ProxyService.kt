package by.peltelin.android.mivodor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import mivodor.mobile.MivoDor
import mivodor.mobile.Mobile

import by.peltelin.android.mivodor.socket.IProtectSocket

import java.io.File
import java.io.FileWriter

class ProxyService : VpnService(), IProtectSocket {

    private var vpnInterface: ParcelFileDescriptor? = null
    private lateinit var config: ConfigPrefs.Config

    /**
     * startForeground rejects an id of 0.
     */
    private val ONGOING_NOTIFICATION_ID = 1

    private val app = MivoDor()

    companion object {

        fun isStarted(): Boolean = isServiceStarted

        /**
         * Запуск с указанием ожидать запуска в вызывающем потоке или нет
         *
         * @param context конекст
         * @param wait true, ожидать старта в вызывающем потоке; в главном потоке не ждёт: служба
         * стартует в нём же
         */
        fun start(context: Context, wait: Boolean) = startSync(context, wait)

        // Не синхронизируемый старт
        private fun startNotSync(context: Context, wait: Boolean) {

            Log.d(TAG, "starting")
            exception = null

            // The error is cleared before the early return, so a waiter never sees a failure left
            // over from an earlier attempt.
            if (isServiceStarted) return

            val intent = Intent(context, ProxyService::class.java).apply { action = START_PROXY_ACTION }

            startService(context, intent)

            // Polls every 10 ms on the calling thread until the service sets the flag or records
            // an exception, which is rethrown here. The main thread runs the service, so it can't.
            if (wait && Looper.myLooper() != Looper.getMainLooper()) {
                while (true) {
                    Thread.sleep(10)
                    if (isServiceStarted) break
                    val e = exception
                    if (e != null) {
                        throw e
                    }
                }
            }
        }

        // start, stop and restart all lock the same companion object, so they cannot interleave.
        // The NotSync variants let restart run both steps under a single lock.
        @Synchronized
        private fun startSync(context: Context, wait: Boolean) = startNotSync(context, wait)

        /**
         * Перезапускает службу
         * @param context - контекст
         * @param wait - ждать ли остановки службы
         */
        fun restart(context: Context, wait: Boolean) = restartSync(context, wait)

        @Synchronized
        private fun restartSync(context: Context, wait: Boolean) {
            // Off the main thread the stop always waits, so the start that follows never returns
            // early on a started flag from the old run.
            stopNotSync(context, true)
            startNotSync(context, wait)
        }

        /**
         * Остановка службы
         * @param context - контекст
         * @param wait - ждать ли остановки службы
         */
        fun stop(context: Context, wait: Boolean) = stopSync(context, wait)

        // Не синхронизированная остановка
        private fun stopNotSync(context: Context, wait: Boolean) {

            Log.d(TAG, "stopping")
            exception = null

            if (!isServiceStarted) return

            val intent = Intent(context, ProxyService::class.java).apply { action = STOP_PROXY_ACTION }
            startService(context, intent)

            if (wait && Looper.myLooper() != Looper.getMainLooper()) {
                while (true) {
                    Thread.sleep(10)
                    if (!isServiceStarted)
                        break
                }
            }
        }

        @Synchronized
        private fun stopSync(context: Context, wait: Boolean) = stopNotSync(context, wait)

        // действ старт сервиса с помощью намерения
        private fun startService(context: Context, intent: Intent) {
            Log.d(TAG, "start service: intent.action: ${intent.action}")

            // From Android O, startForegroundService requires the service to call startForeground
            // promptly. onCreate does this, even when the intent carries the stop action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent)
            else
                context.startService(intent)
        }

        fun putExtraError(intent: Intent, e: Exception) {
            intent.putExtra(PUT_EXTRA_ERROR, e)
        }

        // From API 33 the typed overload is used. Older versions need the deprecated call and a
        // cast.
        fun getExtraError(intent: Intent): Exception? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                intent.getSerializableExtra(PUT_EXTRA_ERROR, Exception::class.java)
            }
            else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra(PUT_EXTRA_ERROR) as Exception?
            }

        /**
         * признак запущена служба или нет
         */
        @Volatile
        private var isServiceStarted: Boolean = false

        /**
         * признак ошибки
         */
        @Volatile
        private var exception: Exception? = null

        private val TAG = ProxyService::class.simpleName

        // Обёртка для VpnService.prepare. Возвращает готовность к включению соединения
        fun isVpnPrepared(context: Context) = getVpnPrepareIntent(context) == null

        fun getVpnPrepareIntent(context: Context) = VpnService.prepare(context)

        // имя параметра сервиса из намерения
        private const val PUT_EXTRA_ERROR = "error"

        // состояния при моменте старта и остановки
        private const val START_PROXY_ACTION = "START_PROXY_ACTION"
        private const val STOP_PROXY_ACTION = "STOP_PROXY_ACTION"

        /**
         * максимальная длина пакета при приёме от vpn-интерфейса
         */
        private const val MAX_PACKET_LEN = 1500
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (BuildConfig.DEBUG) Log.d(TAG, "onStartCommand")
        if (BuildConfig.DEBUG) Log.d(TAG, "action: ${intent?.action}")

        // на основе поступившего действия, осуществляем управление процедурой
        if (intent?.action == START_PROXY_ACTION) {
            // Any other action, or none when the system restarts the sticky service, is ignored, but
            // the service is still created and put in the foreground.
            startProxyService()
        } else if (intent?.action == STOP_PROXY_ACTION) {
            stopProxyService(null, true)
        }

        return START_STICKY
    }

    override fun onDestroy() {
        if (BuildConfig.DEBUG) Log.d(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()

        if (BuildConfig.DEBUG) Log.d(TAG, "onCreate")

        // Config is read once per service instance, so changes apply only after a new instance is
        // created.
        config = ConfigPrefs.getInstance(applicationContext).config

        // Start the service in foreground mode with a notification
        startForeground(ONGOING_NOTIFICATION_ID, createNotification())
    }

    override fun onBind(intent: Intent): IBinder? {
        if (BuildConfig.DEBUG) Log.d(TAG, "onBind")
        return super.onBind(intent)
    }

    // старт службы. действ старт
    private fun startProxyService() {

        try {
            // A repeated start intent while running does nothing.
            if (isServiceStarted) return

            if (BuildConfig.DEBUG) Log.d(TAG, "Starting the foreground service task")

            // The VPN goes first: it hands the tun descriptor and socket builder to Mobile before
            // app.run uses them.
            startVpn()

            Thread.sleep(100)

            startProxy()


            // The flag is set only after both steps succeed; the polling loop in start waits for
            // exactly this.
            isServiceStarted = true
        } catch (e: Exception) {
            // The error is stored before teardown so the waiting caller rethrows it. A failure
            // during teardown replaces it.
            exception = e
            stopProxyService(e.message, false)
        }
    }

    /**
     * действ остановка службы
     */
    private fun stopProxyService(msg: String?, sendEvent: Boolean) {

        if (BuildConfig.DEBUG) Log.d(TAG, "Stopping the MivoDor service: $msg")

        try {
            stopProxy()

            stopVpn()

            stopForeground(true)

            stopSelf()

        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Error on stopping service: ${e.message}")
            exception = e
        } finally {
            // Cleared even if teardown throws, so a waiting stop loop always ends.
            isServiceStarted = false
        }
    }

    private fun startProxy() {
        if (BuildConfig.DEBUG) Log.d(TAG, "Starting Proxy")

        Mobile.setSCardReader(NfcSCardReader.getInstance())
        app.run(getConfigPath(), null)
    }

    private fun stopProxy() {
        if (BuildConfig.DEBUG) Log.d(TAG, "Stopping Proxy")

        app.stop()
    }

    private fun startVpn() {

        if (BuildConfig.DEBUG) Log.d(TAG, "Starting VPN")
        if (BuildConfig.DEBUG) Log.d(TAG, "VPN Address: ${config.vpnAddress}, VPN Route: ${config.vpnRoute}")

        // инициализация tun-интерфейса
        val builder = Builder().setMtu(MAX_PACKET_LEN)
            .addAddress(config.vpnAddress.ipAddress, config.vpnAddress.prefixLen)
            .addRoute(config.vpnRoute.ipAddress, config.vpnRoute.prefixLen)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // Подключаем VPN в обход самого себя в зависимости от конфигурации
        var bypassSelfByVpn = true
        // On API 30+ with vpnSetHttpProxy, traffic is steered through the system HTTP proxy at
        // proxyAddress:httpProxyPort. The socket builder that keeps the service's own sockets off
        // the tunnel is then not installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (config.vpnSetHttpProxy) {
                val proxyAddress = config.proxyAddress
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy(
                        proxyAddress,
                        config.httpProxyPort
                    )
                )
                bypassSelfByVpn = false
            }
        }

        if (bypassSelfByVpn) {
            // The service itself serves as the IProtectSocket, so sockets built for Mobile can be
            // excluded from the tunnel.
            Mobile.setSocketBuilder(by.peltelin.android.mivodor.socket.Builder(this))
        }

        // Если все приложения идут через VPN, то в него надо включать само приложение
        // как исключение, а не в обычном режиме как разрешение.
        if (config.protectAll) {
            if (BuildConfig.DEBUG) Log.d(TAG, "VPN affect all applications, except: ${config.vpnBlackList}")
            for (app in config.vpnBlackList) {
                builder.addDisallowedApplication(app)
            }

            if (!bypassSelfByVpn) {
                builder.addDisallowedApplication(packageName)
            }
        } else {
            if (BuildConfig.DEBUG) Log.d(TAG, "VPN affected applications: ${config.vpnWhiteList}")

            // With no allowed application added, a VPN applies to every app, so an empty list is
            // rejected here.
            if (!bypassSelfByVpn && config.vpnWhiteList.isEmpty()) {
                throw IllegalStateException("Список защищаемых приложений пуст")
            }

            if (bypassSelfByVpn) {
                builder.addAllowedApplication(packageName)
            }

            if (config.vpnWhiteList.any()) {
                for (app in config.vpnWhiteList) {
                    builder.addAllowedApplication(app)
                }
            }
        }

        builder.setSession(getString(R.string.app_name))

        // establish returns null when VPN consent has not been granted or was revoked.
        vpnInterface = builder.establish()
        vpnInterface?.apply {
            Mobile.setVpnInterfaceDesc(this.fd.toLong())
        } ?: run { throw IllegalStateException("VPN-интерфейс не получен") }
    }

    private fun stopVpn() {
        if (BuildConfig.DEBUG) Log.d(TAG, "Stopping VPN")
        // The socket builder is cleared before the descriptor is closed.
        Mobile.setSocketBuilder(null)
        vpnInterface?.close()
        vpnInterface = null
    }

    private fun createNotification(): Notification {

        // идентификатор канала в оповестительной службе
        val notificationChannelId = "ENDLESS SERVICE CHANNEL"

        // канал уведомлений создаётся начиная с Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel = NotificationChannel(
                notificationChannelId,
                "Endless Service notifications channel",
                NotificationManager.IMPORTANCE_HIGH
            ).let {
                it.description = "Endless Service channel"
                it.enableLights(true)
                it.lightColor = Color.RED
                it.enableVibration(true)
                it.vibrationPattern =
                    longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                it
            }
            notificationManager.createNotificationChannel(channel)
        }

        // намерение вызова основной формы приложения на нажатие уведомления
        val pendingIntent: PendingIntent = Intent(this, MainActivity::class.java).let {
            // FLAG_IMMUTABLE is required for PendingIntents from API 31.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }

        // Before Android O there are no channels, so the builder takes no channel id.
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, notificationChannelId)
        } else {
            Notification.Builder(this)
        }

        return builder
            .setContentTitle(getText(R.string.notification_title))
            .setContentText("Чтобы воспользоваться MivoDor, настройте сеть работать через прокси: ${config.vpnAddress.ipAddress}:${config.httpProxyPort}")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setTicker(getText(R.string.ticker_text))
            .setPriority(Notification.PRIORITY_HIGH)
            .build()
    }

    private fun getConfigPath() : String {
        // Rewritten on every start. For port 8080 the file holds "net:", "  port: 8080", "trust:
        // 0", "refresh_config: 1h0m0s".
        val file = File(applicationContext.filesDir, "config.yml")

        val fw = FileWriter(file)
        try {
            fw.append("net:\n" +
                    "  port: " + config.httpProxyPort + "\n" +
                    "trust: 0\n" +
                    "refresh_config: 1h0m0s")
            fw.flush()
        } finally {
            fw.close()
        }

        return file.path
    }

}
