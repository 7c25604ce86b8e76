/*
 * Dismisses the activity's download dialog on click; nothing happens when no dialog is set.
 */
package com.zalrobex.downloadmusic.ui.player

import android.view.View

class DownloadDismissClickListener(private val activity: PlayerActivity) : View.OnClickListener {


    override fun onClick(view: View?) {
        activity.dialogDownload?.dismiss()
    }


}
