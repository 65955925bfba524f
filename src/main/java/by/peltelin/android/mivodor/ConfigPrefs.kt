/*
 * Typed access to the app's default SharedPreferences, with a fallback value for every setting,
 * plus an immutable Config snapshot of the current settings. Ports are stored as strings and
 * parsed back by getInt. VPN addresses are stored as "ip/prefix" strings and parsed into Address.
 * Writes use apply(), so memory updates at once and the disk write happens in the background.
 * Adding to or removing from a string set is a read-copy-write done under a lock.
 */
package by.peltelin.android.mivodor

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.concurrent.locks.ReentrantLock

@SuppressLint("ApplySharedPref")
class ConfigPrefs(
        private val context: Context
) {
    companion object {
        private var instance: ConfigPrefs? = null

        /**
         * The first call creates the instance and keeps its context; later calls return that
         * instance and ignore the context they pass.
         */
        fun getInstance(context: Context): ConfigPrefs {
            if (instance == null) {
                instance = ConfigPrefs(context)
            }

            return instance!!
        }

        /**
         * Anything that fails toInt, such as "abc" or "", returns false; "8080" goes on to the
         * range check.
         */
        fun validatePort(value: String): Boolean {
            return try {
                val i = value.toInt()
                validatePort(i)
            } catch (ex: NumberFormatException) {
                false
            }
        }

        fun validatePort(value: Int): Boolean {
            // Accepts 1 through 65534 inclusive, so 0 and 65535 both return false.
            return value in 1..65534
        }
    }

    private val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Guards only the read-modify-write in addToStringSet and removeFromStringSet; the other
     * setters write without it.
     */
    private val lock = ReentrantLock()

    /**
     * Keys are resolved from string resources once, at construction.
     */
    private val firstBootCompletedKey = context.getString(R.string.pref_key__first_boot_completed)
    private val proxyAddressKey = context.getString(R.string.pref_key__proxy_address)
    private val httpProxyPortKey = context.getString(R.string.pref_key__http_proxy_port)
    private val tcpProxyPortKey = context.getString(R.string.pref_key__tcp_proxy_port)
    private val vpnWhiteListKey = context.getString(R.string.pref_key__vpn_white_list)
    private val vpnBlackListKey = context.getString(R.string.pref_key__vpn_black_list)
    private val protectAllKey = context.getString(R.string.pref_key__protect_all)
    private val vpnSetHttpProxyKey = context.getString(R.string.pref_key__vpn_set_http_proxy)
    private val vpnAddressKey = context.getString(R.string.pref_key__vpn_address)
    private val vpnRouteKey = context.getString(R.string.pref_key__vpn_route)

    /**
     * Each read builds a new Config from the values stored right now, so a later setter call does
     * not change a Config already taken.
     */
    val config: Config
        get() = Config(context,
                proxyAddress,
                httpProxyPort,
                tcpProxyPort,
                protectAll,
                vpnWhiteList,
                vpnBlackList,
                vpnSetHttpProxy,
                vpnAddress,
                vpnRoute
        )

    /**
     * Only whether the key exists counts, not its stored value.
     */
    val isFirstBoot: Boolean
        get() = !sharedPref.contains(firstBootCompletedKey)

    fun firstBootCompleted() {
        sharedPref.edit().putBoolean(firstBootCompletedKey, true).apply()
    }

    var proxyAddress: String
        get() = sharedPref.getString(proxyAddressKey, "localhost")!!
        set(value) {
            sharedPref.edit().putString(proxyAddressKey, value).apply()
        }

    /**
     * The getter parses the stored string and falls back to 10224 when the key is absent.
     */
    var httpProxyPort: Int
        @SuppressLint("ApplySharedPref")
        get() = getInt(httpProxyPortKey) ?: 10224
        set(value) {
            // Validation runs before the write, so an out-of-range port is never persisted.
            if (!validatePort(value)) {
                throw IllegalArgumentException()
            }
            putInt(httpProxyPortKey, value)
        }

    var tcpProxyPort: Int
        @SuppressLint("ApplySharedPref")
        get() = getInt(tcpProxyPortKey) ?: 10225
        set(value) {
            if (!validatePort(value)) {
                throw IllegalArgumentException()
            }
            putInt(tcpProxyPortKey, value)
        }

    /**
     * An unset key reads as an empty set.
     */
    var vpnWhiteList: Set<String>
        get() = getStringSet(vpnWhiteListKey)
        set(packageNames) {
            putStringSet(vpnWhiteListKey, packageNames)
        }
    var vpnBlackList: Set<String>
        get() = getStringSet(vpnBlackListKey)
        set(packageNames) {
            putStringSet(vpnBlackListKey, packageNames)
        }

    fun addToVpnWhiteList(packageName: String) {
        addToStringSet(vpnWhiteListKey, packageName)
    }

    fun removeFromVpnWhiteList(packageName: String) {
        removeFromStringSet(vpnWhiteListKey, packageName)
    }

    fun addToVpnBlackList(packageName: String) {
        addToStringSet(vpnBlackListKey, packageName)
    }

    fun removeFromVpnBlackList(packageName: String) {
        removeFromStringSet(vpnBlackListKey, packageName)
    }

    var protectAll: Boolean
        get() = sharedPref.getBoolean(protectAllKey, false)
        set(value) {
            sharedPref.edit().putBoolean(protectAllKey, value).apply()
        }


    var vpnSetHttpProxy: Boolean
        get() = sharedPref.getBoolean(vpnSetHttpProxyKey, false)
        set(value) {
            sharedPref.edit().putBoolean(vpnSetHttpProxyKey, value).apply()
        }

    var vpnAddress: Address
        get() {
            val fullAddress = sharedPref.getString(vpnAddressKey, "10.215.173.1/32")!!
            return Address(fullAddress)
        }
        set(value) {
            // Stored in the same "ip/prefix" form that the getter's parsing constructor reads
            // back.
            val fullAddress = value.getFullAddress()
            sharedPref.edit().putString(vpnAddressKey, fullAddress).apply()
        }

    var vpnRoute: Address
        get() {
            // The default parses to prefix length 0.
            val fullAddress = sharedPref.getString(vpnRouteKey, "0.0.0.0/0")!!
            return Address(fullAddress)
        }
        set(value) {
            val fullAddress = value.getFullAddress()
            sharedPref.edit().putString(vpnRouteKey, fullAddress).apply()
        }

    /**
     * Each assignment goes through its setter, so this makes nine separate apply() edits, not one
     * atomic change; the default ports pass validatePort.
     */
    fun resetToDefault() {
        proxyAddress = "localhost"
        httpProxyPort = 10224
        tcpProxyPort = 10225
        protectAll = false
        vpnWhiteList = emptySet()
        vpnBlackList = emptySet()
        vpnSetHttpProxy = false
        vpnAddress = Address("10.215.173.1/32")
        vpnRoute = Address("0.0.0.0/0")
    }

    private fun addToStringSet(key: String, value: String) {
        try {
            lock.lock()
            // The copy lets a new set be written instead of changing the instance
            // SharedPreferences returned.
            val stringSet = getStringSet(key).toMutableSet()
            // Adding a duplicate returns without writing; the finally block still releases the
            // lock.
            if (stringSet.contains(value)) return

            stringSet.add(value)
            putStringSet(key, stringSet)
        } finally {
            lock.unlock()
        }
    }

    private fun removeFromStringSet(key: String, value: String) {
        try {
            lock.lock()
            val stringSet = getStringSet(key).toMutableSet()
            // Removing a value that is not there still rewrites the set unchanged.
            stringSet.remove(value)
            putStringSet(key, stringSet)
        } finally {
            lock.unlock()
        }
    }

    private fun getStringSet(key: String): Set<String> {
        // A null default lets a missing key become an empty set.
        return sharedPref.getStringSet(key, null) ?: emptySet()
    }

    private fun putStringSet(key: String, set: Set<String>) {
        sharedPref.edit().putStringSet(key, set).apply()
    }

    private fun getInt(key: String): Int? {
        // Ints are stored as strings; a stored value that is not numeric makes toInt throw
        // NumberFormatException.
        val string = sharedPref.getString(key, null)
        return string?.toInt()
    }

    private fun putInt(key: String, value: Int) {
        // Writes the string form that getInt expects.
        sharedPref.edit().putString(key, value.toString()).apply()
    }

    /**
     * Fields are var, and equality compares ipAddress and prefixLen.
     */
    data class Address(
            var ipAddress: String,
            var prefixLen: Int
    ) {
        // Parses "ip" or "ip/prefixLen"; prefix length defaults to 32
        constructor(address: String): this(address, 32) {
            val strings = address.split("/")
            if (strings.size == 1) return
            else if (strings.size == 2) {
                ipAddress = strings[0]
                prefixLen = strings[1].toInt()
            }
            if (strings.size > 2) {
                throw IllegalArgumentException("address must contain only 1 suffix")
            }
        }

        @SuppressLint("DefaultLocale")
        fun getFullAddress(): String {
            return "$ipAddress/$prefixLen"
        }
    }

    /**
     * Because context is in the primary constructor, it is part of equals and hashCode along with
     * the settings.
     */
    data class Config(
            private val context: Context,
            val proxyAddress: String,
            val httpProxyPort: Int,
            val tcpProxyPort: Int,
            val protectAll: Boolean,
            val vpnWhiteList: Set<String>,
            val vpnBlackList: Set<String>,
            val vpnSetHttpProxy: Boolean,
            val vpnAddress: Address,
            val vpnRoute: Address
    )
}
