package com.garvevan.services.feature.home

import androidx.compose.ui.graphics.ImageBitmap
import com.garvevan.services.feature.identity.loadGuideBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Images by URL, loaded once and kept in memory (the most recent 24); a failed load gives null
 * and is tried again on the next call.
 */
object HomeImageCache {
    /**
     * Access order makes each read count as use, so the 25th entry evicts the least recently read
     * URL.
     */
    private val images = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean = size > 24
    }

    suspend fun load(url: String): ImageBitmap? {
        synchronized(images) { images[url] }?.let { return it }
        // No lock is held during the load, so concurrent calls for one URL may each load it.
        val image = withContext(Dispatchers.IO) { loadGuideBitmap(url).first } ?: return null
        synchronized(images) { images[url] = image }
        return image
    }
}
