/*
 * Hosts the app's single screen. On creation it places MainFragment in the frameLayout container.
 * When it is started from a VIEW link that carries the NFC parameter, it stacks an NfcFragment on
 * top with that value. The options menu opens settings, starts or stops ProxyService after VPN
 * consent, opens the proxy admin page and reports NFC state. As the NfcReader, it turns the
 * adapter's reader mode on and off and keeps nfcEnabled and tagConnected in step with tag
 * callbacks; those flags and the stored menu drive the status icon and toasts, while nfcMustReady
 * is the shared readiness check.
 */
package by.peltelin.android.mivodor

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.nfc.NfcAdapter
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

class MainActivity : AppCompatActivity(), NfcReader {

    private val TAG = "MainActivity"

    /**
     * Stored by onCreateOptionsMenu so the NFC callbacks can change the status item. It stays null
     * until the menu is inflated, and until then the safe calls skip the update.
     */
    private var menu: Menu? = null
    /**
     * Set only by enableNFC and disableNFC; together with tagConnected it chooses which status
     * toast the menu item shows.
     */
    private var nfcEnabled = false
    private var tagConnected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(BuildConfig.DEBUG) Log.d(TAG, "onCreate")

        setContentView(R.layout.activity_main)
        /** поставим главный фрагмент */
        setFragment(MainFragment())

        Log.d(TAG, "shared preferences: ${PreferenceManager.getDefaultSharedPreferences(this).all}")
    }

    override fun onResume() {
        super.onResume()
        if(BuildConfig.DEBUG) Log.d(TAG, "onResume")
        /** Для запуска NFC сервиса пользователь перейдет по ссылке с параметрами. Эта ссылка запустит приложение */

        val action: String? = intent.action

        // Only a VIEW intent is inspected, and the value is read from the link's query string. If
        // the link has no such parameter, url is null and nothing is added.
        if (Intent.ACTION_VIEW.equals(action)) {
            // если из html через ссылку запущено приложение, возьмем хвост url, мы там храним параметры для запуска NFC сервиса
            val data: Uri? = intent.data
            val url = data?.getQueryParameter(NfcFragment.URL_PARAMETER)

            if (url != null) {
                if(BuildConfig.DEBUG) Log.d(TAG, "onResume url: $url")
                /** добавим фрагмент настройки NFC */
                val newFragment = NfcFragment()
                val bundle = Bundle()
                bundle.putString(NfcFragment.URL_PARAMETER, url)
                newFragment.setArguments(bundle)

                // Using add instead of replace leaves MainFragment underneath, so the NfcFragment
                // becomes the fragment that onBackPressed finds in the container.
                addFragment(newFragment)

                // С помощью сброса интента (data=null), чтобы повторно
                // не запускать если уже его обрабатывали)
                intent.setData(null)
            }
        }
    }

    /*
    Отличие методов add и replace в том, что replace метод удаляет с контейнера все ранее добавленные фрагменты.
     */
    private fun addFragment(fragment: Fragment) {
        if(BuildConfig.DEBUG) Log.d(TAG, "addFragment")

        supportFragmentManager
            .beginTransaction()
            .add(R.id.frameLayout, fragment)
            .commit()
    }
    private fun setFragment(fragment: Fragment) {
        if(BuildConfig.DEBUG) Log.d(TAG, "setFragment")

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.frameLayout, fragment)
            .commit()
    }

    /**
     * Public so other code can take a fragment out of the container; like the two private helpers,
     * the commit runs asynchronously.
     */
    fun removeFragment(fragment: Fragment) {
        if(BuildConfig.DEBUG) Log.d(TAG, "removeFragment")

        supportFragmentManager
            .beginTransaction()
            .remove(fragment)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu

        menuInflater.inflate(R.menu.main_menu, menu)
        // Returning true lets the inflated menu be shown.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        /** Handle item selection */
        when (item.itemId) {
            R.id.menu_settings -> { //Settings menu
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.menu_start -> { //Start service
                val prefs:ConfigPrefs = ConfigPrefs.getInstance(this)
                // If protection is not applied to all apps and no app is whitelisted, the start is
                // refused. The dialog names the settings section to change, and true is returned
                // before any VPN step.
                if (!prefs.protectAll && prefs.vpnWhiteList.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setMessage("MivoDor не будет запущен, т.к. не выбран список защищаемых приложений. Перейдите в " + getString(R.string.main_menu__settings_msg) + " в раздел '" + getString(R.string.pref_category__safe_area) + "'")
                        .setPositiveButton("ОК") { dialog, _ -> dialog.cancel() }
                        .create().show()
                    return true
                }
                // prepare returns an Intent when the user has not yet granted VPN consent, and the
                // answer then arrives in onActivityResult under VPN_REQUEST_CODE. A null result
                // means consent already exists, so the service starts at once.
                var intent: Intent? = VpnService.prepare(this);
                if (intent != null) {
                    Log.d(TAG, "VPN is not prepared, requesting permissions");
                    startActivityForResult(intent, VPN_REQUEST_CODE);
                } else {
                    Log.d(TAG, "VPN prepared");
                    ProxyService.start(this, false);
                }
                return true;
            }
            R.id.menu_stop -> { //Stop service
                ProxyService.stop(this, false)
                return true
            }
            R.id.menu_administration -> { //Administration page
                val host = ConfigPrefs.getInstance(this).proxyAddress;
                val port = ConfigPrefs.getInstance(this).httpProxyPort;
                val intent:Intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://$host:$port"));
                startActivity(intent)
            }
            R.id.menu_nfc_status -> {
                if (!nfcEnabled) {
                    try {
                        // If the adapter is missing or switched off, nfcMustReady throws, and its
                        // message, which tells those two cases apart, is shown instead.
                        nfcMustReady()
                        Toast.makeText(this, "NFC-адаптер выключен", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (!tagConnected) {
                        Toast.makeText(this, "Поднесите карту к NFC-адаптеру", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Не убирайте карту, идет обмен данными", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // The settings, administration and NFC status branches do not return on their own and
        // reach this call.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the VPN consent request is handled here; if consent is refused, the service is not
        // started.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ProxyService.start(this, false)
            }
        }
    }

    /** Callback for Nfc Reader */

    override fun enableNFC(callback: NfcAdapter.ReaderCallback) {
        // This throws before reader mode is touched, so with no usable adapter the exception
        // reaches the caller and nfcEnabled stays false.
        nfcMustReady()
        // Reader mode polls only for NFC-A tags and skips the NDEF check, passing each tag it
        // finds straight to the callback.
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        NfcAdapter.getDefaultAdapter(this).enableReaderMode(this, callback, flags, null)
        nfcEnabled = true
        // Menu changes go through runOnUiThread so this works whichever thread calls it; the icon
        // switches to the wait-for-card state.
        runOnUiThread {
            menu?.findItem(R.id.menu_nfc_status)?.let {
                it.setIcon(R.drawable.nfc_wait_card)
                it.setVisible(true)
            }
        }

        if(BuildConfig.DEBUG) Log.i(TAG, "nfc enabled")
    }

    override fun disableNFC() {
        // The flag is cleared before reader mode is disabled, and the status item is hidden rather
        // than given a new icon.
        nfcEnabled = false
        NfcAdapter.getDefaultAdapter(this).disableReaderMode(this)
        if(BuildConfig.DEBUG) Log.i(TAG, "nfc disabled")
        runOnUiThread {
            menu?.findItem(R.id.menu_nfc_status)?.let {
                it.setVisible(false)
            }
        }
    }

    override fun getAdapterName(): String {
        return "NFC Adapter"
    }

    override fun onTagConnected() {
        // This and onTagDisconnected toggle the flag and icon between each other, and both keep
        // the item visible.
        tagConnected = true
        runOnUiThread {
            menu?.findItem(R.id.menu_nfc_status)?.let {
                it.setIcon(R.drawable.nfc_card_connected)
                it.setVisible(true)
            }
        }
    }

    override fun onTagDisconnected() {
        tagConnected = false
        runOnUiThread {
            menu?.findItem(R.id.menu_nfc_status)?.let {
                it.setIcon(R.drawable.nfc_wait_card)
                it.setVisible(true)
            }
        }
    }

    fun registerNFCReader() {
        // Hands this activity, as the NfcReader, to the NfcSCardReader singleton.
        NfcSCardReader.getInstance().registerNFCReader(this);
    }

    fun unregisterNFCReader(reason: String?) {
        NfcSCardReader.getInstance().unregisterNFCReader(reason);
    }

    /** Проверяет, что NFC-адаптер есть и включен, иначе бросает исключение с описанием причины */
    fun nfcMustReady() {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            var message = ""
            // The outer test has already failed, so a non-null adapter here must be disabled;
            // otherwise the adapter is null, meaning the device has no NFC.
            if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                message = "NFC-адаптер выключен, для работы с Id-картами необходимо включить NFC в настройках телефона"
            } else {
                message = "устройство не поддерживает NFC, работа с Id-картами будет недоступна"
            }
            throw Exception(message)
        }
    }

    override fun onBackPressed() {
        // findFragmentById returns the fragment most recently added to the container. An
        // NfcFragment stacked by onResume therefore receives the back press and handles it itself;
        // otherwise default back handling runs.
        val fragment  = getSupportFragmentManager().findFragmentById(R.id.frameLayout)
        if (fragment is NfcFragment) {
            fragment.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Links the startActivityForResult call for VPN consent with its result in
         * onActivityResult.
         */
        const val VPN_REQUEST_CODE = 1
    }
}
