/*
 * Shows the installed-app list with the VPN black-list apps checked first. It does this by giving
 * the shared list screen a repository backed by ConfigPrefs.vpnBlackList before the first load.
 */
package by.peltelin.android.mivodor

import android.os.Bundle

class AppsBlackListActivity : AppsListActivity() {
    private val TAG = AppsBlackListActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.activity_title__apps_vpn_black_list)

        setCheckedPackagesRepository(object : CheckedPackagesRepository {
            private val prefs = ConfigPrefs.getInstance(this@AppsBlackListActivity)

            override val checkedPackages: Set<String>?
                get() = prefs.vpnBlackList

            override fun addToCheckedPackages(packageName: String) {
                prefs.addToVpnBlackList(packageName)
            }

            override fun removeFromCheckedPackages(packageName: String) {
                prefs.removeFromVpnBlackList(packageName)
            }
        })

        // Runs after the repository is set, because the background load reads the checked packages
        // from it.
        loadApps()
    }
}
