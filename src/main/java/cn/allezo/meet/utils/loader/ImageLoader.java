/*
 * Keeps a memory LRU cache of bitmaps and a bitmap folder in the app's cache directory, both keyed
 * by the hex form of the URL's hashCode, and removes an entry from both by URL.
 */
package cn.allezo.meet.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * 图片缓存：内存和磁盘目录各一份，以 URL 为键
 */
public class ImageLoader {

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;

	private ImageLoader(Context context) {
		// The budget is in KB and is an eighth of the maximum heap: 256 MiB gives 32768 KB. sizeOf
		// also counts in KB so the units match.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
		diskCacheDir = new File(context.getCacheDir(), "bitmap");
		diskCacheDir.mkdirs();
	}

	public static ImageLoader build(Context context) {
		return new ImageLoader(context);
	}

	/**
	 * 删除该 URL 的缓存
	 */
	public void removeCach(String url) {
		String key = hashKeyFormUrl(url);
		memoryCache.remove(key);
		new File(diskCacheDir, key).delete();
	}

	private String hashKeyFormUrl(String url) {
		// For example, a hashCode of -1 gives the key ffffffff.
		return Integer.toHexString(url.hashCode());
	}
}
