/*
 * Asks the platform for VPN consent and returns the outcome to the caller as a result intent. On
 * each resume it calls VpnService.prepare, which returns null when consent already exists. In that
 * case it finishes at once with the already-granted code. Otherwise it launches the system consent
 * screen and finishes from onActivityResult.
 */
package by.peltelin.android.mivodor

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import by.peltelin.android.avtunproxyaidl.VpnPermissions

class VpnPermissionsActivity : AppCompatActivity() {

    companion object {
        private val TAG = VpnPermissionsActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vpn_permissions)
    }

    override fun onResume() {
        Log.d(TAG, "onResume")

        super.onResume()

        val prepareVpnIntent: Intent? = VpnService.prepare(this)
        if (prepareVpnIntent != null) {
            // The request code must match the check in onActivityResult.
            startActivityForResult(prepareVpnIntent, MainActivity.VPN_REQUEST_CODE)
            Log.d(TAG, "VpnService.prepare launched")
        } else {
            setResult(RESULT_OK, VpnPermissions.getResultIntent(VpnPermissions.VPN_PERMISSION_CODE_ALREADY_GRANTED))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "onActivityResult: ${resultCode}")

        if (requestCode == MainActivity.VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResult: RESULT_OK")
            // Only a matching request code together with RESULT_OK produces the granted code;
            // finish still runs in every case.
            setResult(RESULT_OK, VpnPermissions.getResultIntent(VpnPermissions.VPN_PERMISSION_CODE_GRANTED))
        }

        finish()
    }

}
