/*
 * Displays the download dialog layout as a full activity screen, with no logic or data binding
 * attached.
 */
package com.zalrobex.downloadmusic.ui.test

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrobex.downloadmusic.R

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_download)
    }
}
