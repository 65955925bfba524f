/*
 * Wraps one installed package as a list entry whose label and icon are loaded from PackageManager
 * on first use and then cached. The companion builds the list of installed apps: it skips excluded
 * packages and UIDs it has already seen, keeps entries matching a case-insensitive filter, and
 * sorts them by label. The isChecked flag carries UI selection state and is not filled in by this
 * class. Ordering is by lowercased label, the same key used for sorting.
 */
package by.peltelin.android.mivodor

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.collection.ArraySet
import java.util.Locale

class AppItem(
    private val pm: PackageManager,
    val packageName: String
) : Comparable<AppItem> {

    /**
     * Cached after the first read. PackageManager throws NameNotFoundException here if the package
     * is gone.
     */
    private var _label: String? = null
    val label: String
        get() {
            if (_label == null) {
                val applicationInfo = pm.getApplicationInfo(packageName, 0)
                _label = pm.getApplicationLabel(applicationInfo).toString()
            }
            return _label!!
        }

    private var _icon: Drawable? = null
    val icon: Drawable
        get() {
            if (_icon == null) {
                _icon = pm.getApplicationIcon(packageName)
            }
            return _icon!!
        }

    var isChecked = false

    fun isMatchFilter(filter: String?): Boolean {
        return isAppItemMatchFilter(filter, this)
    }

    /**
     * Case-insensitive label order. It matches the sort key in getInstalledApps, and the adapter
     * relies on it to place toggled items.
     */
    override fun compareTo(other: AppItem): Int {
        val l1 = this.label.lowercase(Locale.ROOT)
        val l2 = other.label.lowercase(Locale.ROOT)
        return l1.compareTo(l2)
    }

    override fun toString(): String {
        return packageName
    }

    companion object {
        @JvmOverloads
        fun getInstalledApps(
            context: Context,
            includeSelf: Boolean,
            exceptPackages: Set<String>?,
            filter: String? = null
        ): ArrayList<AppItem> {

            val pm = context.packageManager

            val apps = ArrayList<AppItem>()

            val uids = ArraySet<Int>()

            val packs = pm.getInstalledPackages(PackageManager.GET_META_DATA)
            // Copied into a new mutable set so that adding this app's own package never changes
            // the caller's set.
            val exceptPackages = exceptPackages?.toMutableSet() ?: mutableSetOf()
            if (!includeSelf) {
                exceptPackages.add(context.applicationContext.packageName)
            }

            for (i in 0 until packs.size) {
                val p = packs[i]

                val packageName = p.applicationInfo.packageName

                // Only the first matching package of each UID is kept. A UID is recorded only
                // after a match, so a later package sharing that UID can still appear if the
                // earlier one failed the filter.
                if (uids.contains(p.applicationInfo.uid) || exceptPackages.contains(packageName)) {
                    continue
                }

                val packageUid = p.applicationInfo.uid
                val app = AppItem(pm = pm, packageName = packageName)
                // Matching may read the label, which loads application info for packages whose
                // names did not match.
                if (isAppItemMatchFilter(filter, app)) {
                    apps.add(app)
                    uids.add(packageUid)
                }

            }

            if (apps.size > 1) {
                apps.sortBy { it.label.lowercase(Locale.ROOT) }
            }

            return apps

        }

        /**
         * The presence check works by catching NameNotFoundException from getPackageInfo.
         */
        fun isPackageExisted(context: Context, name: String): Boolean {
            return try {
                context.packageManager.getPackageInfo(name, PackageManager.GET_META_DATA);
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        private fun isAppItemMatchFilter(filter: String?, app: AppItem): Boolean {
            return isMatchFilter(filter, app.packageName) || isMatchFilter(filter, app.label)
        }

        /**
         * A null filter matches everything. Otherwise this is a case-insensitive substring test,
         * so "Map" matches "org.sample.maps".
         */
        private fun isMatchFilter(filter: String?, str: String): Boolean {
            if (filter == null) {
                return true
            }
            return str.lowercase(Locale.ROOT)
                .contains(filter.lowercase(Locale.ROOT))
        }
    }

}
