/*
 * Wraps an LruCache measured in bytes, so once the stored bitmaps would pass the limit, the least
 * recently used ones are evicted. Entries are keyed by file path, and putting a path again
 * replaces its bitmap.
 */
package es.elralor.android.clicblue.gui.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import es.elralor.android.clicblue.GeneralConstants;

/**
 * Memory cache of decoded images keyed by file path, safe to use from any thread. It holds up to
 * IMAGE_CACHE_MEMORY_FACTOR of the memory the VM may use, counted in bitmap bytes.
 */
public class SharedImageCache {

	private final LruCache<String, Bitmap> mCache;

	public SharedImageCache() {
		// Example: a 256 MB heap limit and a factor of 0.1 allow about 26.8 million bytes, and the
		// cast drops any fraction.
		final int maxBytes = (int) (Runtime.getRuntime().maxMemory() * GeneralConstants.IMAGE_CACHE_MEMORY_FACTOR);
		mCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String path, Bitmap bmp) {
				// Sizes must use the same unit as maxBytes, so each entry counts its pixel bytes
				// instead of 1.
				return bmp.getByteCount();
			}
		};
	}

	/** @return The cached image, or null */
	public Bitmap getImage(String path) {
		// LruCache rejects null keys, so a null path throws here and in cacheImage.
		return mCache.get(path);
	}

	public void cacheImage(String path, Bitmap bmp) {
		mCache.put(path, bmp);
	}

	public void clear() {
		// Drops every entry; nothing here recycles the bitmaps.
		mCache.evictAll();
	}
}
