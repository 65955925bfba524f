/*
 * Sets up the app's settings screen. The activity hosts a preference fragment that builds its
 * preferences from an XML resource. The fragment limits the HTTP proxy port field to numbers and
 * checks each new value before it is saved. Clicking the two VPN list entries opens their own
 * activities. The fragment registers itself for shared-preference changes when its view is created
 * and unregisters when the view is destroyed. While it is registered, changes to the protect-all
 * flag switch which of the two list entries is enabled.
 */
package by.peltelin.android.mivodor

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

class SettingsActivity : AppCompatActivity() {

    private val TAG = SettingsActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "onCreate")
        }

        super.onCreate(savedInstanceState)
        setTitle(R.string.activity_title__settings)
        setContentView(R.layout.settings_activity)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on a fresh start; replacing it again would throw away the restored instance.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
    }

    /**
     * The Up arrow enabled in onCreate arrives as android.R.id.home and is treated as Back,
     * returning true to consume it; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads and writes the app's default shared preferences through its preference manager, and
     * reacts only to the protect-all key.
     */
    class SettingsFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {
        private val TAG = SettingsFragment::class.java.simpleName

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "onCreatePreferences ${this}")
            }

            // rootKey lets the library show a sub-screen of the same XML; when it is null, the
            // whole hierarchy is shown.
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
        }


        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "onCreateView")
            }

            // The preference library calls onCreatePreferences before onCreateView, so
            // findPreference can already find the inflated entries here.
            setupHttpProxyPort()
            setupSafeArea()

            // Registered here and unregistered in onDestroyView, so each view lifetime adds
            // exactly one registration and removes it again.
            preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
            return super.onCreateView(inflater, container, savedInstanceState)
        }

        override fun onDestroyView() {
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "onDestroyView")
            }

            preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            super.onDestroyView()
        }

        private fun setupHttpProxyPort() {
            val editTextPreference =
                findPreference<EditTextPreference>(getString(R.string.pref_key__http_proxy_port))

            // Runs each time the dialog binds its EditText, so the numeric keyboard is applied on
            // every opening.
            editTextPreference?.setOnBindEditTextListener { editText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }

            // The listener's Boolean decides whether newValue is stored: ConfigPrefs.validatePort
            // returning false rejects the typed port and keeps the old value.
            editTextPreference?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    ConfigPrefs.validatePort(newValue.toString())
                }
        }

        private fun setupSafeArea() {
            // Sets the enabled state once from the stored flag; later changes arrive through
            // onSharedPreferenceChanged.
            updateWhiteBlackListStatus()

            val blackList = findPreference<Preference>(getString(R.string.pref_key__vpn_black_list))
            blackList?.setOnPreferenceClickListener {
                val intent = Intent(requireContext(), AppsBlackListActivity::class.java)
                startActivity(intent)
                true
            }

            val whiteList = findPreference<Preference>(getString(R.string.pref_key__vpn_white_list))
            whiteList?.setOnPreferenceClickListener {
                val intent = Intent(requireContext(), AppsWhiteListActivity::class.java)
                startActivity(intent)
                true
            }
        }

        private fun updateWhiteBlackListStatus() {
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "updateWhiteBlackListStatus")
            }

            // When the key is missing, the default false leaves the black list disabled and the
            // white list enabled.
            val protectAll = preferenceManager.sharedPreferences.getBoolean(
                getString(R.string.pref_key__protect_all),
                false
            )

            val blackList = findPreference<Preference>(getString(R.string.pref_key__vpn_black_list))
            // The two entries are always set to opposite states, so exactly one of them can be
            // opened at a time.
            blackList?.isEnabled = protectAll

            val whiteList = findPreference<Preference>(getString(R.string.pref_key__vpn_white_list))
            whiteList?.isEnabled = !protectAll
        }

        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences?,
            key: String?
        ) {
            // Keys other than protect-all, including a null key, are ignored.
            if (key == getString(R.string.pref_key__protect_all)) {
                updateWhiteBlackListStatus()
            }
        }
    }
}
