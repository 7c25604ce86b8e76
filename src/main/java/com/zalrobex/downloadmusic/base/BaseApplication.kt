package com.zalrobex.downloadmusic.base

import android.app.Application
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.liulishuo.filedownloader.FileDownloader
import java.io.File

/**
 * Holds the player's download cache and builds the data sources that MusicPlayerService plays
 * through.
 */
class BaseApplication : Application() {

    val downloadCache: Cache by lazy {
        SimpleCache(File(getExternalFilesDir(null) ?: filesDir, "downloads"), NoOpCacheEvictor(), ExoDatabaseProvider(this))
    }

    override fun onCreate() {
        super.onCreate()
        FileDownloader.setup(this)
    }

    fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    }

    /**
     * Reads from the cache when it holds the data and from upstream otherwise, without writing to
     * the cache.
     */
    fun buildReadOnlyCacheDataSource(upstream: DataSource.Factory, cache: Cache): DataSource.Factory {
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
