/*
 * Runs the app's home screen, which holds the navigation buttons, a mini player, native ad slots
 * and the exit and rating prompts. onCreate may show a preloaded interstitial when the launching
 * intent asks for it, then inflates the layout, loads a native ad and wires the buttons. onResume
 * binds MusicPlayerService and rebuilds the exit dialog, and onStop unbinds. When the service
 * connects, its callback gives the service the player view and progress bar before calling
 * initDataMainActivity. A back press chooses between the rating dialog and the exit dialog from a
 * stored flag and the time of the last rating prompt.
 */
package com.zalrobex.downloadmusic.ui.main

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.service.MusicPlayerService
import com.zalrobex.downloadmusic.ui.player.PlayerActivity
import com.zalrobex.downloadmusic.utils.AdsFlashUtils
import com.zalrobex.downloadmusic.utils.PreferenceUtils
import com.zalrobex.downloadmusic.widget.PlayerView
import com.zalrobex.nativeadsbig.TemplateView
import com.zalrobex.tiktokdownloadvideo.base.BaseActivity

/**
 * Acts as the player view's control listener, so taps on the mini player and its next, previous
 * and toggle buttons arrive here.
 */
class MainActivity : BaseActivity(), PlayerView.OnClickControlListener {
    /**
     * Assigned by initAskExitDialog. Reading it before the first onResume would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogExit: Dialog
    /**
     * Assigned at the end of onCreate and read on every back press.
     */
    lateinit var preferenceUtils: PreferenceUtils

    /**
     * Null until the first connection. onServiceDisconnected clears only mBound, so this keeps its
     * last value.
     */
    var musicPlayerService: MusicPlayerService? = null
    /**
     * Passed to unbindServicePlayMusic in onStop.
     */
    var mBound: Boolean = false

    val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // A binder of any other type would throw ClassCastException here.
            val binder = service as MusicPlayerService.MusicServiceBinder
            musicPlayerService = binder.service
            mBound = true
            musicPlayerService?.let { s ->
                val playerView = findViewById<PlayerView>(R.id.playerViewMain)
                // The view and its progress bar are handed over before initDataMainActivity is
                // called below.
                s.mainPlayerView = playerView
                s.pbControlMain = playerView.pbPlayerView()
            }
            musicPlayerService?.initDataMainActivity()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    @SuppressLint("SetTextI18n")
    fun initAskExitDialog() {
        // A new Dialog and a new native ad request are made on every call, from onResume (unless
        // the dialog is showing) and from the cancel button.
        dialogExit = Dialog(this)
        dialogExit.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogExit.setContentView(R.layout.dialog_ask_exit)
        dialogExit.setCancelable(false)

        val window = dialogExit.window!!
        val wlp = window.attributes
        wlp.gravity = Gravity.CENTER
        // The second assignment wins, so the dialog sits at the bottom of the screen.
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp
        // A transparent background lets the layout's own shape show, and the dialog fills the
        // width while its height wraps the content.
        dialogExit.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogExit.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val btnRating = dialogExit.findViewById<Button>(R.id.btnRating)
        val btnCancel = dialogExit.findViewById<Button>(R.id.btnCancel)

        //load ads native
        val myTemplate = dialogExit.findViewById<TemplateView>(R.id.nativeAds)
        // The native ad unit id comes from string resources, and the loaded ad is bound straight
        // into the dialog's template view.
        val builder = AdLoader.Builder(this, this.getString(R.string.ads_native_id))
        builder.forUnifiedNativeAd {
            // OnUnifiedNativeAdLoadedListener implementation.
            myTemplate.setNativeAd(it)
        }

        // The template is shown once an ad loads and hidden again when the ad is closed.
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdLoaded() {
                myTemplate.visibility = View.VISIBLE
            }

            override fun onAdClosed() {
                myTemplate.visibility = View.GONE
            }
        }).build()
        // Requests from the listed test device ids are served test ads by the Mobile Ads SDK.
        adLoader.loadAd(
            AdRequest.Builder()
                .addTestDevice("1A20C90FDC026AA9B2C0A4A73B5C1224")
                .addTestDevice("B0624769956CCEF74F2CD6C3248BD7FB")
                .addTestDevice("E204ED17CDDBDEC96C8D3338FEFFDC57")
                .addTestDevice("03927C5CF99544CFF9F6FAED1A7A000D")
                .addTestDevice("55C9F5C50A5DAF87C56B0DE0306641F3")
                .addTestDevice("308FFFC34E29AACE93E08BF14906848F")
                .addTestDevice("9F10B95D3130ED61C82C7D7D9E4DA1C6")
                .addTestDevice("5A335B52184D861B33071BCFD15E1CF4")
                .build()
        )
        //end ads

        btnCancel.setOnClickListener {
            // Dismissing and rebuilding leaves a fresh dialog with a new ad request ready for the
            // next back press.
            dialogExit.dismiss()
            initAskExitDialog()
        }

        btnRating.setOnClickListener {
            dialogExit.dismiss()
            // Closes this activity and every activity below it in the same task.
            finishAffinity()
        }
    }

    override fun onBackPressed() {
        // When pref_dont_show_rate is set, the exit dialog is shown directly.
        if (preferenceUtils.getValueBoolean("pref_dont_show_rate")) {
            showDialogAskExit()
        } else {
            val currentTime = System.currentTimeMillis()
            // With no stored time the default is 0, so the difference is huge and the rating
            // dialog appears on the first back press.
            val lastTime = preferenceUtils.sharedPref.getLong("time_rate_again", 0L)
            // ask for a rating again at most every 4 hours
            if (currentTime - lastTime >= 14400000L) {
                // For example, if the stored time is 10:00, a back press at 13:59 gives a
                // difference of 14,340,000 ms and shows the exit dialog, while one at 14:00
                // reaches 14,400,000 ms and shows this dialog instead.
                val ratingDialog = Dialog(this)
                ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                ratingDialog.setContentView(R.layout.dialog_rating)
                ratingDialog.setCancelable(false)

                val window = ratingDialog.window!!
                val wlp = window.attributes
                wlp.gravity = Gravity.CENTER
                wlp.gravity = Gravity.BOTTOM
                window.attributes = wlp
                ratingDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                ratingDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                val btnRating: Button = ratingDialog.findViewById(R.id.btnRating)
                val btnCancel: Button = ratingDialog.findViewById(R.id.btnCancel)

                // The codes 0 and 1 tell RatingClickListener which button was pressed, and the
                // dialog is passed along so the listener can act on it.
                btnCancel.setOnClickListener(RatingClickListener(0, this@MainActivity, ratingDialog))
                btnRating.setOnClickListener(RatingClickListener(1, this@MainActivity, ratingDialog))

                ratingDialog.show()
            } else showDialogAskExit()
        }
    }

    override fun onClickControl() {
        // Tapping the mini player opens the full player screen.
        val intent = Intent(this, PlayerActivity::class.java)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an intent carrying show_ads = true triggers the interstitial step.
        if (intent.getBooleanExtra("show_ads", false)) {
            // Creates the shared AdsFlashUtils instance on demand before getSharedInstance reads
            // it.
            if (AdsFlashUtils.adsUtils == null) {
                AdsFlashUtils.adsUtils = AdsFlashUtils()
            }
            val adsUtils = AdsFlashUtils.getSharedInstance()
            val listener = object : AdsFlashUtils.AdCloseListener {
                override fun onAdClose() {

                }

                override fun onAdFailed() {

                }
            }
            val interstitialAd: InterstitialAd? = adsUtils.interstitialAd
            // The ad is shown only if it has finished loading, and isReload and the close listener
            // are set before show is called.
            if (interstitialAd != null && interstitialAd.isLoaded) {
                adsUtils.isReload = false
                adsUtils.adCloseListener = listener
                interstitialAd.show()
            } else {
                // If no ad is ready, a new interstitial load is started so one can be ready next
                // time.
                listener.onAdFailed()
                adsUtils.loadInterstitialAd()
            }
        }
        setContentView(R.layout.activity_main)
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, and
        // marginNavigationBar is then applied to the root layout.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        //load ads native main activity
        val myTemplate = findViewById<TemplateView>(R.id.nativeAdsView)
        // Uses the same native ad pattern as the exit dialog, but targets the main screen's
        // nativeAdsView template.
        val builder = AdLoader.Builder(this, this.getString(R.string.ads_native_id))
        builder.forUnifiedNativeAd {
            // OnUnifiedNativeAdLoadedListener implementation.
            myTemplate.setNativeAd(it)
        }

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdLoaded() {
                myTemplate.visibility = View.VISIBLE
            }

            override fun onAdClosed() {
                myTemplate.visibility = View.GONE
            }
        }).build()
        adLoader.loadAd(
            AdRequest.Builder()
                .addTestDevice("1A20C90FDC026AA9B2C0A4A73B5C1224")
                .addTestDevice("B0624769956CCEF74F2CD6C3248BD7FB")
                .addTestDevice("E204ED17CDDBDEC96C8D3338FEFFDC57")
                .addTestDevice("03927C5CF99544CFF9F6FAED1A7A000D")
                .addTestDevice("55C9F5C50A5DAF87C56B0DE0306641F3")
                .addTestDevice("308FFFC34E29AACE93E08BF14906848F")
                .addTestDevice("9F10B95D3130ED61C82C7D7D9E4DA1C6")
                .addTestDevice("F74AD9026D42EA34AB930C1A1A9AF770")
                .build()
        )
        //end ads

        marginNavigationBar(findViewById<ConstraintLayout>(R.id.rootMain))

        // The codes 0 to 3 select each button's action inside MainClickListener, so changing a
        // code changes what its button does.
        findViewById<Button>(R.id.btnSearchOnline).setOnClickListener(MainClickListener(0, this@MainActivity))
        findViewById<Button>(R.id.btnLibrary).setOnClickListener(MainClickListener(1, this@MainActivity))
        findViewById<Button>(R.id.btnRating).setOnClickListener(MainClickListener(2, this@MainActivity))
        findViewById<Button>(R.id.btnMoreApp).setOnClickListener(MainClickListener(3, this@MainActivity))
        // Registers this activity with the player view for both of the call's listener parameters.
        findViewById<PlayerView>(R.id.playerViewMain).setOnClickConTrolListener(this, this@MainActivity)

        // Set last in onCreate, which still comes before any back press.
        preferenceUtils = PreferenceUtils(this)
    }

    override fun onNextClick() {
        // These action strings go unchanged to startActionService, so editing one changes the
        // action the service receives.
        startActionService("com.zalrobex.downloadmusic.action_next")
    }

    override fun onPriveClick() {
        startActionService("com.zalrobex.downloadmusic.action_prive")
    }

    override fun onResume() {
        // The binding is paired with the unbind in onStop.
        bindService(connection)
        // dialogExit must exist before showDialogAskExit is reached through onBackPressed. A dialog
        // still on screen is kept, as its buttons dismiss dialogExit.
        if (!::dialogExit.isInitialized || !dialogExit.isShowing) initAskExitDialog()
        super.onResume()
    }

    override fun onStop() {
        // Passes the current bound flag so the base class can tell whether there is a connection
        // to undo.
        unbindServicePlayMusic(mBound, connection)
        super.onStop()
    }

    override fun onToggleClick() {
        startActionService("com.zalrobex.downloadmusic.action_togle")
    }

    fun showDialogAskExit() {
        // The isShowing check stops repeated back presses from showing the same dialog twice.
        if (!dialogExit.isShowing) dialogExit.show()
    }
}
