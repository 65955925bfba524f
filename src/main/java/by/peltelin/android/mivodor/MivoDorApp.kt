/*
 * On process start, resets ConfigPrefs to its defaults the first time the app runs and records
 * that this was done. It then logs every default shared preference.
 */
package by.peltelin.android.mivodor

import android.app.Application
import android.util.Log
import androidx.preference.PreferenceManager

class MivoDorApp : Application() {

    companion object {
        private val TAG = MivoDorApp::class.java.simpleName
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")

        val config = ConfigPrefs.getInstance(this)
        if (config.isFirstBoot) {
            Log.d(TAG, "first boot")
            config.resetToDefault()
            // Marked only after the reset, so if the reset throws, the next start tries it again.
            config.firstBootCompleted()
        }

        Log.d(TAG, "shared preferences: ${PreferenceManager.getDefaultSharedPreferences(this).all}")
    }
}
