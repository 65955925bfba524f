/*
 * Exposes a bound AIDL service that lets other apps query and change their own VPN protection
 * status, control the proxy, and compute Belt hashes. Each call identifies the caller by the
 * package name of its binder UID. The lists and the protect-all flag come from the shared
 * ConfigPrefs store, and proxy state comes from ProxyService. Failures are returned as Error
 * values instead of being thrown across the binder. Hashing is stateful: a client gets a separate
 * BeltHash object and drives it with init, update, finish and digest, in that order.
 */
package by.peltelin.android.mivodor

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.util.Log
import mivodor.mobile.BeltHashCtx
import mivodor.mobile.Mobile
import by.peltelin.android.avtunproxyaidl.MivoDor
import by.peltelin.android.avtunproxyaidl.BeltHash
import by.peltelin.android.avtunproxyaidl.Error
import by.peltelin.android.avtunproxyaidl.Info

class ApiService : Service() {

    companion object {
        private val TAG = ApiService::class.simpleName
    }

    /**
     * A new stub object is built on every bind, so each binding gets its own prefs reference. The
     * PID log shows which process hosts the service.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "service PID: " + Process.myPid())
        return object: MivoDor.Stub() {
            // Read once when the stub is created; every later call on this binder reads list and
            // flag values through this instance.
            private val prefs = ConfigPrefs.getInstance(applicationContext)

            override fun getInfo(): Info {
                val packageName = getCallingName()
                val protectAll = prefs.protectAll
                val vpnWhiteList = prefs.vpnWhiteList
                val vpnBlackList = prefs.vpnBlackList
                // The third field is whether the caller is protected. With protectAll on, every
                // app is protected unless blacklisted. With it off, only whitelisted apps are.
                // Example: protectAll=false with the caller on the whitelist gives true.
                return Info(
                    ProxyService.isStarted(),
                    ProxyService.isVpnPrepared(applicationContext),
                    protectAll && !vpnBlackList.contains(packageName) || !protectAll && vpnWhiteList.contains(packageName),
                    vpnWhiteList.contains(packageName),
                    vpnBlackList.contains(packageName)
                )
            }

            override fun addToWhiteList() {
                // The package name comes from the binder caller's UID, so an app can only add or
                // remove its own entry.
                val packageName = getCallingName()
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "addToWhiteList: $packageName")
                }
                prefs.addToVpnWhiteList(packageName)
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "white list: " + prefs.vpnWhiteList)
                }
            }

            override fun removeFromWhiteList() {
                val packageName = getCallingName()
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "removeFromWhiteList: $packageName")
                }
                prefs.removeFromVpnWhiteList(packageName)
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "white list: " + prefs.vpnWhiteList)
                }
            }

            override fun addToBlackList() {
                val packageName = getCallingName()
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "addToBlackList: $packageName")
                }
                prefs.addToVpnBlackList(packageName)
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "black list: " + prefs.vpnBlackList)
                }
            }

            override fun removeFromBlackList() {
                val packageName = getCallingName()
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "removeFromBlackList: $packageName")
                }
                prefs.removeFromVpnBlackList(packageName)
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "black list: " + prefs.vpnBlackList)
                }
            }

            override fun start(): Error? {
                return try {
                    // Start refuses with code 1 while VPN permission has not been granted. Any
                    // exception thrown while starting is wrapped into an Error.
                    if (!ProxyService.isVpnPrepared(applicationContext)) {
                        return Error(1, null)
                    }
                    ProxyService.start(applicationContext, true)
                    null
                } catch (e: Exception) {
                    Error(e)
                }
            }

            // Stop and restart report success as null and wrap any thrown exception into an Error,
            // like start does.
            override fun stop(): Error? = try {
                ProxyService.stop(applicationContext, true)
                null
            } catch (e: Exception) {
                Error(e)
            }

            override fun restart(): Error? = try {
                ProxyService.restart(applicationContext, true)
                null
            } catch (e: Exception) {
                Error(e)
            }

            override fun newBeltHash(): BeltHash {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "newBeltHash")
                }
                // Each newBeltHash call returns an independent hasher holding its own context and
                // last digest, so concurrent clients do not share hash state.
                return object : BeltHash.Stub() {
                    private lateinit var ctx: BeltHashCtx
                    private var digest: ByteArray? = null

                    /**
                     * Replaces any existing context and clears the previous digest, which starts a
                     * fresh hash. A creation failure is reported as code 2 with the exception
                     * message.
                     */
                    override fun init(): Error? {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "newBeltHash init")
                        }
                        return try {
                            ctx = Mobile.newBeltHash()
                            digest = null
                            null
                        } catch (e: Exception) {
                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "newBeltHash init error: $e")
                            }
                            Error(2, e.message)
                        }
                    }

                    override fun update(data: ByteArray): Error? {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "newBeltHash update")
                        }
                        // If update is called before init, a context is created here with the
                        // BeltHashCtx constructor rather than through Mobile.newBeltHash.
                        if (!this::ctx.isInitialized) {
                            try {
                                ctx = BeltHashCtx()
                            } catch (e: Exception) {
                                return Error(2, "initialization error: " + e.message)
                            }
                        }
                        return try {
                            ctx.write(data)
                            null
                        } catch (e: Exception) {
                            Error(2, e.message)
                        }
                    }

                    override fun finish(): Error? {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "newBeltHash finish")
                        }
                        // Finishing needs a context made by init or update, otherwise code 2 is
                        // returned. The result is kept in digest for the digest() call.
                        if (!this::ctx.isInitialized) {
                            return Error(2, "not initialized")
                        }
                        return try {
                            digest = ctx.sum(null)
                            null
                        } catch (e: Exception) {
                            Error(2, e.message)
                        }
                    }

                    /**
                     * Returns null until finish succeeds, and null again after the next init.
                     */
                    override fun digest(): ByteArray? {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "newBeltHash digest")
                        }
                        return digest
                    }

                }
            }

            private fun getCallingName(): String {
                // The !! turns a null name lookup for the calling UID into an exception.
                return applicationContext.packageManager.getNameForUid(Binder.getCallingUid())!!
            }
        }
    }
}
