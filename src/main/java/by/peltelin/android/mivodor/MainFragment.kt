/*
 * Shows the main status screen. Every onResume refreshes proxy state, proxy address, versions and
 * NFC readiness, so values changed elsewhere appear when the user returns.
 */
package by.peltelin.android.mivodor

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class MainFragment : Fragment() {

    private val TAG = "MainFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(BuildConfig.DEBUG) Log.d(TAG, "onCreateView")

        return inflater.inflate(R.layout.fragment_main, container, false)
    }


    override fun onResume() {
        super.onResume()

        view?.findViewById<TextView>(R.id.main_fragment__proxy_status)?.text = if (ProxyService.isStarted()) "включен" else "выключен";

        val prefs = ConfigPrefs.getInstance(requireContext())
        // Built the same way as the administration link in MainActivity's menu.
        view?.findViewById<TextView>(R.id.main_fragment__proxy_address)?.text = "http://${prefs.proxyAddress}:${prefs.httpProxyPort}";

        view?.findViewById<TextView>(R.id.main_fragment__app_version)?.text = "1.5.1";
        view?.findViewById<TextView>(R.id.main_fragment__lib_version)?.text = "добавить!!!";

        val nfcStatusView:TextView? = view?.findViewById(R.id.main_fragment__nfc_status);
        try {
            (activity as MainActivity).nfcMustReady()
            nfcStatusView?.text = "ОК";
        } catch (e: Exception) {
            nfcStatusView?.text = e.message;
        }

    }

}
