/*
 * Hosts a WebView page that drives an NFC card session and can hand control back to another app
 * when it finishes. onCreateView builds the WebView, routes its traffic through the configured
 * HTTP proxy when the prefs ask for it, and installs a client. That client keeps http and https
 * links inside the WebView, interprets links in the app's custom scheme, and sends any other
 * scheme to an external app. onResume registers the activity's NFC reader and loads the url
 * argument once, while onPause unregisters the reader. If a custom link supplied a return url,
 * onPause also opens it, so that value links the URL client to the pause step.
 */
package by.peltelin.android.mivodor

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor

class NfcFragment : Fragment() {

    /**
     * Set only when a custom-scheme link carries a returnUrl query parameter; onPause opens it
     * with ACTION_VIEW.
     */
    private var returnUrl: Uri? = null
    /**
     * True once the url argument has been handed to the WebView, so later resumes do not reload
     * the start page.
     */
    private var urlLoaded = false
    private lateinit var webView: WebView

    companion object {
        val URL_PARAMETER = "url"
        val RETURN_URL_PARAMETER = "returnUrl"

        internal const val TAG = "NfcFragment"

        fun setProxy(host: String, port: Int) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                Log.d(TAG, "configuring proxy for WebView: $host:$port")
                val proxyConfig = ProxyConfig.Builder().addProxyRule("$host:$port").build()
                val executor = Executor { Log.w(TAG, "What's going on here?") }
                //set the http proxy
                ProxyController.getInstance().setProxyOverride(proxyConfig, executor) {
                    Log.w(TAG, "WebView proxy")
                }
            } else {
                Log.d(TAG, "WebView is not supported working through proxy")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (BuildConfig.DEBUG) Log.d(TAG, "onCreateView")

        val view = inflater.inflate(R.layout.fragment_nfc, container, false)

        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // Pull-to-refresh reloads the current page, and onPageFinished turns the spinner off
        // again.
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // The proxy is set only on Android 11 (R) and newer, and only when the prefs flag is on.
        // This runs in onCreateView, before onResume loads any page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val prefs = ConfigPrefs.getInstance(activity?.applicationContext!!)
            if (prefs.vpnSetHttpProxy) {
                setProxy(prefs.proxyAddress, prefs.httpProxyPort)
            }
        }

        webView = view.findViewById(R.id.webView)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webView.webViewClient = object : WebViewClient() {

            private val TAG = "WebView"

            // Returning false lets the WebView load the url itself; returning true means the link
            // was handled here.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (BuildConfig.DEBUG) Log.d(TAG, "shouldOverrideUrlLoading: $url")

                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false
                }

                // For custom-scheme links, returnUrl wins over url: a link carrying both stores
                // the return target and never loads the url parameter.
                val appSchema = getString(R.string.custom_url_schema)
                if (url.startsWith(appSchema)) {
                    val uri = Uri.parse(url)

                    val returnUrlParameter = uri.getQueryParameter(RETURN_URL_PARAMETER)
                    if (returnUrlParameter != null) {
                        if (BuildConfig.DEBUG) Log.d(TAG, "received return url: $returnUrlParameter")

                        // Stored for onPause, which opens it after the fragment is removed.
                        returnUrl = Uri.parse(returnUrlParameter)
                        (activity as MainActivity).removeFragment(this@NfcFragment)
                        return true
                    }

                    val urlParameter = uri.getQueryParameter(URL_PARAMETER)
                    if (urlParameter != null) {
                        val newUrl = Uri.parse(urlParameter)

                        if (BuildConfig.DEBUG) Log.d(TAG, "received url: $newUrl")

                        // Navigates to the decoded url parameter in place of the custom link.
                        webView.loadUrl(newUrl.toString())
                        return true
                    }

                    // A custom-scheme link with neither parameter is passed to the WebView
                    // unchanged.
                    return false
                }

                // Any other scheme, such as mailto: or tel:, goes to an external app. The link
                // counts as handled even when no app can open it.
                val uri = Uri.parse(url)

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                try {
                    context!!.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "no app opens: $url")
                }

                return true;
            }

            // The request-based overload forwards to the string version, so both API paths follow
            // the same rules.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return shouldOverrideUrlLoading(view, request.url.toString())
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (BuildConfig.DEBUG) Log.d(TAG, "loaded: $url")
                swipeRefresh.isRefreshing = false
            }

        }

        return view
    }

    override fun onResume() {
        if (BuildConfig.DEBUG) Log.d(TAG, "onResume")
        super.onResume()

        (activity as MainActivity).registerNFCReader()

        if (!urlLoaded) {
            val url = arguments?.getString(URL_PARAMETER)

            if (BuildConfig.DEBUG) Log.d(TAG, "url: $url")

            // Without a url argument it returns before setting urlLoaded, so the next resume tries
            // again.
            if (url != null) {
                webView.loadUrl(url)
            } else {
                return
            }

            urlLoaded = true
        }
    }

    override fun onPause() {
        if (BuildConfig.DEBUG) Log.d(TAG, "onPause")
        super.onPause()

        (activity as MainActivity).unregisterNFCReader("application closed")
        if (returnUrl != null) {
            try {
                // Opens the return target in whichever app handles it; when no app does, the error
                // is only logged.
                startActivity(Intent(Intent.ACTION_VIEW, returnUrl))
            } catch (e: ActivityNotFoundException) {
                if (BuildConfig.DEBUG) Log.d(TAG, "no app opens: $returnUrl")
            }
        }
    }

    /**
     * Steps back through the WebView history first. Only on the first page does it ask for
     * confirmation, and confirming removes the fragment and finishes the activity.
     */
    fun onBackPressed() {
        if (BuildConfig.DEBUG) Log.d(TAG, "onBackPressed")
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            var dialog = AlertDialog.Builder(activity)
                    .setMessage("Закрыть окно авторизации?")
                    .setPositiveButton("Ок") { _, _ ->
                        (activity as MainActivity).removeFragment(this@NfcFragment)
                        (activity as MainActivity).finish()
                    }
                    .setNegativeButton("Отмена") { _, _ -> }
                    .create()
            dialog.show()
        }
    }

}
