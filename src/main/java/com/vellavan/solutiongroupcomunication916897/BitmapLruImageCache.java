/*
 * Volley's in-memory image cache, keyed by URL and bounded by total bitmap bytes.
 */
package com.vellavan.solutiongroupcomunication916897;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * Counting bytes makes maxSize a byte budget: with 4194304 the cache holds about four
	 * 1048576-byte bitmaps before the least recently used one is evicted.
	 */
	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
