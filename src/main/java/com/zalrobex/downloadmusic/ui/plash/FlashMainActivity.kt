/*
 * Shows the splash layout while fetching a remote JSON document, then requires storage and
 * microphone permissions before entering MainActivity. Each onResume issues the request. A
 * successful response is stored as text in preferences under pubdatacheck and followed by a
 * three-second timer, while an error skips the delay. Both paths end in checkFinishPermission,
 * which either launches MainActivity with the show_ads flag or asks for the missing permissions
 * through TedPermission. onPause cancels the tagged request and the timer, so the flow starts over
 * when the activity returns.
 */
package com.zalrobex.downloadmusic.ui.plash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANConstants
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.ui.main.MainActivity
import com.zalrobex.downloadmusic.utils.PreferenceUtils
import org.json.JSONObject

@Suppress("DEPRECATION")
class FlashMainActivity : AppCompatActivity() {
    /**
     * Set in onCreate; the response callback writes the fetched JSON through its
     * SharedPreferences.
     */
    var pref: PreferenceUtils? = null
    /**
     * Holds the delay timer started after a successful fetch so onPause can cancel it; it stays
     * null until the first response arrives.
     */
    var timer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flash_main)

        //Let the layout extend beyond the screen decorations
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        //ads check
        pref = PreferenceUtils(this)
    }

    /**
     * Cancelling the request and the timer here keeps checkFinishPermission from running while the
     * activity is in the background; onResume starts a new request and timer.
     */
    override fun onPause() {
        super.onPause()
        // Cancels every request tagged with this activity, which is the tag given to the request
        // in onResume.
        AndroidNetworking.cancel(this)
        if (timer != null) {
            timer!!.cancel()
        }
    }

    override fun onResume() {
        super.onResume()
        //ads check
        val LINK_API =
            "https://raw.githubusercontent.com/example-dev/checkpub/master/check.json"
        val anRequest =
            AndroidNetworking.get(LINK_API).setTag(this).setPriority(Priority.LOW).build()
        anRequest.getAsJSONObject(
            object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The whole response object is turned back into text; no field is read here,
                    // it is only stored.
                    val value = response.toString()

                    //save shared preference
                    val preferenceUtils: PreferenceUtils? = pref
                    if (preferenceUtils != null) {
                        val editor = preferenceUtils.sharedPref.edit()
                        editor.putString("pubdatacheck", value)
                        editor.apply()
                    }
                    // CountDownTimer(3000, 1000) ticks each second with nothing to do and calls
                    // onFinish after three seconds, so the splash stays up at least that long
                    // after a successful fetch.
                    timer = object : CountDownTimer(3000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {}
                        override fun onFinish() {
                            checkFinishPermission()
                        }
                    }
                    timer!!.start()
                }

                // On failure nothing is stored and the permission check runs at once, with no
                // delay. A request cancelled in onPause does nothing.
                override fun onError(anError: ANError?) {
                    if (anError?.errorDetail == ANConstants.REQUEST_CANCELLED_ERROR) return
                    checkFinishPermission()
                }
            }
        )
    }

    /**
     * Called from the timer or from the error callback. If any of the three permissions is denied,
     * the TedPermission request asks for all three. The user then either reaches MainActivity or
     * sees a toast while this screen finishes.
     */
    fun checkFinishPermission() {
        val permission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionRead =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissionRecord =
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        // All three permissions must be granted to skip the prompt.
        if (permission != PackageManager.PERMISSION_DENIED && permissionRead != PackageManager.PERMISSION_DENIED &&
            permissionRecord != PackageManager.PERMISSION_DENIED) {
            // The show_ads extra is true on both routes out of this screen, the direct one here
            // and the granted callback below.
            startActivity(Intent(this@FlashMainActivity, MainActivity::class.java).putExtra("show_ads",true))
            finish()
        } else {

            TedPermission.with(this)
                .setPermissionListener(object : PermissionListener {
                    override fun onPermissionGranted() {
                        startActivity(Intent(this@FlashMainActivity, MainActivity::class.java).putExtra("show_ads",true))
                        finish()
                    }

                    override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                        Toast.makeText(
                            this@FlashMainActivity,
                            getString(R.string.need_permission),
                            Toast.LENGTH_SHORT
                        ).show()
                        // On denial the activity finishes without starting MainActivity or any
                        // other screen.
                        finish()
                    }
                })
                .setDeniedMessage(getString(R.string.need_permission))
                .setPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
                )
                .check()
        }
    }
}
