package com.zalrobex.downloadmusic

import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.zalrobex.downloadmusic.base.BaseApplication
import com.zalrobex.downloadmusic.service.MusicPlayerService
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host's part in the tests: a fresh EventBus per test, the service that Android would
 * start and bind, the clock, and songs as WAV files.
 */
object AppHost {
    val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication
    var service: MusicPlayerService? = null
    private val started = HashMap<String, Service>()

    fun reset() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        service = null
        started.clear()
    }

    /** Creates MusicPlayerService as Android would and answers bindService with its binder. */
    fun startService(): MusicPlayerService {
        val s = Robolectric.buildService(MusicPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicPlayerService::class.java), s.onBind(null)
        )
        service = s
        started[MusicPlayerService::class.java.name] = s
        return s
    }

    /**
     * Runs what is due on the main thread, handing each startService intent to its service (made
     * at its first start) as Android would; millis moves the clock on first.
     */
    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(millis))
        do {
            val intent = shadowOf(app).nextStartedService
            if (intent != null) started.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create().get()
            }.onStartCommand(intent, 0, 0)
            looper.idle()
        } while (intent != null)
    }

    /**
     * Idles until the condition holds, moving the clock stepMillis at a time, for at most 20 s of
     * real time (background threads run meanwhile).
     */
    fun idleUntil(stepMillis: Long = 0, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            idle(stepMillis)
            Thread.sleep(5)
        }
        return true
    }

    /**
     * A WAV file of silence, mono 4 kHz 8-bit. The host's audio track takes samples at once, so a
     * song plays to its end within a few steps of the clock; a long song keeps it playing.
     */
    fun wav(name: String, seconds: Int = 300, dir: File = app.filesDir): File {
        val file = File(dir, name)
        val data = 4000 * seconds
        RandomAccessFile(file, "rw").use {
            it.setLength(0)
            for (word in listOf("RIFF", 36 + data, "WAVEfmt ", 16, 1 + (1 shl 16), 4000, 4000, 1 + (8 shl 16), "data", data)) {
                if (word is String) it.writeBytes(word) else it.writeInt(Integer.reverseBytes(word as Int))
            }
            it.write(ByteArray(data) { -128 })
        }
        return file
    }
}

/** The device's MediaStore as the tests' host: the audio rows it is given or that the app inserts. */
class HostMediaStore : ContentProvider() {
    val rows = ArrayList<ContentValues>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row.get(it) }) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows.add(values!!)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install(): HostMediaStore =
            Robolectric.buildContentProvider(HostMediaStore::class.java).create(ProviderInfo().apply { authority = "media" }).get()
    }
}
