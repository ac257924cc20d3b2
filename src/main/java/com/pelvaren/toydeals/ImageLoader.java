/*
 * DisplayImage first records which URL each view now wants, then shows a bitmap from memory at
 * once or blanks the view and queues a PhotoLoader on a pool of five threads. The loader reuses or
 * downloads a file named by the URL's hash code, decodes it, caches the bitmap in memory, and
 * posts to the main looper to set it. The imageViews map is checked before the download and again
 * on the main thread, so a view recycled for another URL never gets a stale image.
 */
package com.pelvaren.toydeals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Loads deal images off the UI thread, keeping them in a memory cache and in files in the cache folder
public class ImageLoader {
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views that are no longer referenced drop out; each value is the last URL asked
	 * for that view.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Static, so every ImageLoader instance shares the same five threads.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Handler handler = new Handler(Looper.getMainLooper());
	private File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	public void DisplayImage(String url, ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// Blanking stops a recycled view from showing its previous row's image while the new
			// one loads.
			imageView.setImageDrawable(null);
			executorService.submit(new PhotoLoader(url, imageView));
		}
	}

	/**
	 * Deletes every file in the app's cache folder, not only the images this class wrote.
	 */
	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	private Bitmap getBitmap(String url) {
		// An existing file is taken as this URL's image with no download.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!f.exists()) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// A non-200 reply returns before the output file is opened, so no file is left
				// behind.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				byte[] buffer = new byte[4096];
				int count;
				while ((count = is.read(buffer)) != -1)
					os.write(buffer, 0, count);
				os.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				// Removes any partly written file so the next call downloads again instead of
				// decoding truncated data.
				f.delete();
				return null;
			}
		}
		return BitmapFactory.decodeFile(f.getPath());
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		// True when the view has since been given another URL, or has none recorded.
		return !url.equals(imageViews.get(imageView));
	}

	private class PhotoLoader implements Runnable {
		private String url;
		private ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// Skips the download entirely when the view was already reassigned before this task
			// ran.
			if (imageViewReused(url, imageView))
				return;
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null)
				return;
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!imageViewReused(url, imageView))
						imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
