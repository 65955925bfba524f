/*
 * Tests the settings screen and the app list screens for the white and black lists. enterPort
 * drives the real preference dialog, and install adds packages to the shadow package manager. rows
 * waits for the list screen's background load by forcing layout of the RecyclerView and reading
 * its visible rows. Each row reads as its package name, plus a check mark when its switch is on.
 */
package by.peltelin.android.mivodor

import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The settings screen and the white and black list screens. */
class SettingsTest : AppTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun settings(): PreferenceFragmentCompat =
        Robolectric.setupActivity(SettingsActivity::class.java).supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat

    /**
     * Opens the HTTP port dialog as a click on the preference would, types the text and presses
     * OK. The edit field is returned so its input type can be checked.
     */
    private fun enterPort(fragment: PreferenceFragmentCompat, port: String): EditText {
        fragment.onDisplayPreferenceDialog(fragment.findPreference<EditTextPreference>("http_proxy_port")!!)
        idle()
        // The dialog fragment is the last one added to the settings fragment's manager.
        val dialog = (fragment.parentFragmentManager.fragments.last() as DialogFragment).dialog as AlertDialog
        val edit = dialog.findViewById<EditText>(android.R.id.edit)!!
        edit.setText(port)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return edit
    }

    /**
     * Each app gets a distinct uid counting up from 10100, a label and a blue icon, so the package
     * manager reports a full entry for it.
     */
    private fun install(vararg apps: Pair<String, String>) = apps.forEachIndexed { i, (name, label) ->
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; uid = 10100 + i; nonLocalizedLabel = label }
        })
        shadowOf(app.packageManager).setApplicationIcon(name, ColorDrawable(Color.BLUE))
    }

    /** The rows shown once the background load gives [expected], or the last ones seen. */
    private fun rows(activity: AppsListActivity, expected: List<String>): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycleView)
        var rows = emptyList<String>()
        // Up to 300 passes with a 10 ms sleep each, about three seconds, while the background load
        // fills the adapter.
        repeat(300) {
            idle()
            // The RecyclerView creates child views only after measure and layout, so a fixed 800
            // by 2000 pass is forced on each try.
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 800, 2000)
            // Children are sorted by their top edge, because child order need not match screen
            // order.
            rows = (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }.map {
                it.findViewById<TextView>(R.id.app_package).text.toString() + if (it.findViewById<SwitchCompat>(R.id.enable_switch).isChecked) " ✓" else ""
            }
            // Returns as soon as the expected rows appear; otherwise the last rows seen are
            // returned, and the caller's assertion fails showing them.
            if (rows == expected) return rows
            Thread.sleep(10)
        }
        return rows
    }

    private fun tap(activity: AppsListActivity, packageName: String) {
        val list = activity.findViewById<RecyclerView>(R.id.recycleView)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.app_package).text == packageName }.performClick()
    }

    @Test
    fun httpPortTakesOnly1To65534FromANumericField() {
        val fragment = settings()
        // 65535 and then 0 are out of range and keep the default, and the field accepts only
        // numbers.
        assertEquals(InputType.TYPE_CLASS_NUMBER, enterPort(fragment, "65535").inputType)
        assertEquals(10224, prefs.httpProxyPort)
        enterPort(fragment, "0")
        assertEquals(10224, prefs.httpProxyPort)
        enterPort(fragment, "65534")
        assertEquals(65534, prefs.httpProxyPort)
    }

    @Test
    fun protectAllEnablesOneListAndEachOpensItsScreen() {
        val fragment = settings()
        val white = fragment.findPreference<Preference>("vpn_white_list")!!
        val black = fragment.findPreference<Preference>("vpn_black_list")!!
        // Without protectAll only the white list is enabled, and turning protectAll on swaps which
        // list is enabled.
        assertEquals(listOf(true, false), listOf(white.isEnabled, black.isEnabled))
        white.performClick()
        assertEquals(AppsWhiteListActivity::class.java.name, shadowOf(fragment.requireActivity()).nextStartedActivity.component!!.className)

        fragment.findPreference<Preference>("protect_all")!!.performClick()
        assertTrue(prefs.protectAll)
        assertEquals(listOf(false, true), listOf(white.isEnabled, black.isEnabled))
        black.performClick()
        assertEquals(AppsBlackListActivity::class.java.name, shadowOf(fragment.requireActivity()).nextStartedActivity.component!!.className)
    }

    @Test
    fun whiteListShowsCheckedFirstTogglesOnTapAndSearches() {
        install("com.example.beta" to "Beta", "com.example.alpha" to "Alpha", "com.example.zeta" to "Zeta")
        // A listed package that is not installed is dropped from the stored list when the screen
        // loads.
        prefs.vpnWhiteList = setOf("com.example.zeta", "com.example.gone")
        val activity = Robolectric.setupActivity(AppsWhiteListActivity::class.java)
        assertEquals("Защищаемые приложения", activity.title)
        // Checked apps come first, then the rest, each group ordered by name.
        assertEquals(listOf("com.example.zeta ✓", "com.example.alpha", "com.example.beta"),
                rows(activity, listOf("com.example.zeta ✓", "com.example.alpha", "com.example.beta")))
        assertEquals(setOf("com.example.zeta"), prefs.vpnWhiteList)

        tap(activity, "com.example.alpha")
        // A tap toggles the switch and writes the list at once, and the rows are re-sorted
        // afterwards.
        assertEquals(setOf("com.example.zeta", "com.example.alpha"), prefs.vpnWhiteList)
        assertEquals(listOf("com.example.alpha ✓", "com.example.zeta ✓", "com.example.beta"),
                rows(activity, listOf("com.example.alpha ✓", "com.example.zeta ✓", "com.example.beta")))
        tap(activity, "com.example.zeta")
        assertEquals(setOf("com.example.alpha"), prefs.vpnWhiteList)
        assertEquals(listOf("com.example.alpha ✓", "com.example.beta", "com.example.zeta"),
                rows(activity, listOf("com.example.alpha ✓", "com.example.beta", "com.example.zeta")))

        val search = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)!!.menu
            .findItem(R.id.apps_list_menu__search).actionView as SearchView
        // Search ignores case and matches parts of the package name.
        search.setQuery("BET", false)
        assertEquals(listOf("com.example.beta"), rows(activity, listOf("com.example.beta")))
        search.setQuery("example.z", false)
        assertEquals(listOf("com.example.zeta"), rows(activity, listOf("com.example.zeta")))

        search.setQuery("example.a", false)
        assertEquals(listOf("com.example.alpha ✓"), rows(activity, listOf("com.example.alpha ✓")))
        // Unchecking a row in a filtered list updates the stored list, and the next query shows
        // that row unchecked.
        tap(activity, "com.example.alpha")
        assertEquals(emptySet<String>(), prefs.vpnWhiteList)
        search.setQuery("alpha", false)
        assertEquals(listOf("com.example.alpha"), rows(activity, listOf("com.example.alpha")))
    }

    @Test
    fun blackListStoresItsOwnPackages() {
        install("com.example.alpha" to "Alpha", "com.example.beta" to "Beta")
        prefs.vpnBlackList = setOf("com.example.beta")
        val activity = Robolectric.setupActivity(AppsBlackListActivity::class.java)
        assertEquals("Незащищаемые приложения", activity.title)
        assertEquals(listOf("com.example.beta ✓", "com.example.alpha"), rows(activity, listOf("com.example.beta ✓", "com.example.alpha")))
        // The black list screen writes only vpnBlackList and leaves the white list untouched.
        tap(activity, "com.example.beta")
        assertEquals(emptySet<String>(), prefs.vpnBlackList)
        assertFalse(prefs.vpnWhiteList.contains("com.example.beta"))
    }
}
