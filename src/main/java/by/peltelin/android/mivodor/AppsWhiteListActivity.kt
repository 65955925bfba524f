/*
 * Shows the installed-app list with the VPN white-list apps checked first. It does this by giving
 * the shared list screen a repository backed by ConfigPrefs.vpnWhiteList before the first load.
 */
package by.peltelin.android.mivodor

import android.os.Bundle

open class AppsWhiteListActivity : AppsListActivity() {

    private val TAG = AppsWhiteListActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.activity_title__apps_vpn_white_list)

        setCheckedPackagesRepository(object : CheckedPackagesRepository {
            private val prefs = ConfigPrefs.getInstance(this@AppsWhiteListActivity)

            override val checkedPackages: Set<String>?
                get() = prefs.vpnWhiteList

            override fun addToCheckedPackages(packageName: String) {
                prefs.addToVpnWhiteList(packageName)
            }

            override fun removeFromCheckedPackages(packageName: String) {
                prefs.removeFromVpnWhiteList(packageName)
            }
        })
        // Runs after the repository is set, because the background load reads the checked packages
        // from it.
        loadApps()
    }
}
