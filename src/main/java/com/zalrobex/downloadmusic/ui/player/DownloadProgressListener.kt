/*
 * Turns file-download callbacks into updates on the download dialog's text, progress bar and
 * megabyte counter. Errors show a message and close the dialog. Completion starts a five-second
 * countdown. When it ends, an interstitial ad is shown and the saved file is registered with the
 * media store. A success message is then shown and the dialog closed. The progress bar's max is
 * set by progress and read back by completed, so completed reports the last total seen.
 */
package com.zalrobex.downloadmusic.ui.player

import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.CountDownTimer
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadSampleListener
import com.zalrobex.downloadmusic.R
import com.zalrobex.downloadmusic.model.VideoFromSearch
import com.zalrobex.downloadmusic.utils.AdsInAppUtils
import java.io.File
import java.util.Date

/**
 * Drives the download dialog from file-download callbacks; fileNameSave is the title stored with
 * the finished file.
 */
class DownloadProgressListener(private val activity: PlayerActivity,
                               private val tvContent: TextView,
                               private val progressDownload: RoundCornerProgressBar,
                               private val tvProgress: TextView,
                               private val videoFromSearch: VideoFromSearch?,
                               private val path: String,
                               private val fileNameSave: String
) : FileDownloadSampleListener() {

    /**
     * Pausing leaves the dialog as it is.
     */
    override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {

    }

    /**
     * Dismissing here ends the dialog, so no countdown runs after an error.
     */
    override fun error(task: BaseDownloadTask, e: Throwable) {
        activity.showMessage(activity.getString(R.string.error))
        activity.dialogDownload?.dismiss()
    }

    override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
        tvContent.text = activity.getString(R.string.pending)
    }

    /**
     * When no video is set, the title part of the text becomes the string "null".
     */
    override fun connected(task: BaseDownloadTask?, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
        tvContent.text = activity.getString(R.string.downloadding_song) + ":\n" + videoFromSearch?.title
    }

    /**
     * The bar works in raw bytes; max is reset on every callback, so a changing total is tracked.
     */
    override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
        progressDownload.max = totalBytes.toFloat()
        progressDownload.progress = soFarBytes.toFloat()
        tvProgress.visibility = View.VISIBLE
        // Integer division truncates to whole megabytes, e.g. 3,500,000 bytes / 1024 = 3417, then
        // / 1024 = 3, so it shows "3".
        tvProgress.text = (soFarBytes / 1024 / 1024).toString() + " / " + (totalBytes / 1024 / 1024).toString() + "MB"
    }

    override fun warn(task: BaseDownloadTask) {

    }

    /**
     * Both sides of the counter use the bar's max, the last total from progress, so the text reads
     * "total / total"; the bar is then filled to that max.
     */
    override fun completed(task: BaseDownloadTask) {
        tvProgress.text = (progressDownload.max / 1024 / 1024).toInt().toString() + " / " + (progressDownload.max / 1024 / 1024).toInt().toString() + "MB"
        progressDownload.progress = progressDownload.max

        // Setup runs before the timer, so showInterstitialAd is called five seconds after setup.
        AdsInAppUtils.getSharedInstance().setupInterstitialAd(activity)
        // Counts down five seconds, then shows the ad and registers the file with the media store
        object : CountDownTimer(5000, 1000) {
            override fun onFinish() {
                // The ad is shown before the media-store insert and before the dialog is
                // dismissed. Ad closing and failure are ignored.
                AdsInAppUtils.getSharedInstance().showInterstitialAd(FinishAdCloseListener())
                // No media-store entry is made when videoFromSearch is null or the file is
                // missing. The success message still follows.
                videoFromSearch?.let {
                    val contentResolver = activity.contentResolver

                    val file = File(path)
                    if (file.exists()) {
                        val values = ContentValues()
                        values.put(MediaStore.Audio.Media.TITLE, fileNameSave)
                        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true)
                        // Milliseconds divided by 1000 give whole seconds since the epoch, stored
                        // as text.
                        values.put(MediaStore.Audio.Media.DATE_ADDED, (Date().time / 1000).toString())
                        values.put(MediaStore.Audio.Media.DATA, path)
                        // Falls back to ten minutes when the duration can't be read
                        var timeDuration = "600000"
                        val fileUri = Uri.fromFile(file)
                        val realPath = fileUri.getPath()
                        if (!TextUtils.isEmpty(realPath)) {
                            val mmr = MediaMetadataRetriever()
                            try {
                                mmr.setDataSource(realPath)
                                // Any exception while reading leaves the ten-minute default in
                                // place. The retriever is released either way.
                                timeDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            } catch (e: Exception) {

                            } finally {
                                try {
                                    mmr.release()
                                } catch (e: Exception) {
                                }
                            }
                        }
                        val duration = timeDuration.toInt()
                        values.put(MediaStore.Audio.Media.DURATION, duration)

                        try{
                            // A failed insert is swallowed, so the user still sees the success
                            // message.
                            contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                        }catch (e: Exception){}
                    }
                }
                activity.showMessage(activity.getString(R.string.download_success))
                activity.dialogDownload?.dismiss()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, truncated; e.g. 4,998 ms shows as 4.
                tvContent.text = activity.getString(R.string.downloadding_song_finish_when) + " " + (millisUntilFinished / 1000).toString() + " " + activity.getString(R.string.seconds)
            }
        }.start()

    }


}
