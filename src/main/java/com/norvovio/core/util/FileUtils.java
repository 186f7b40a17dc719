/*
 * Stream, file and directory helpers plus a small bitmap loader keyed by URL. The copy helpers all
 * go through copyStreamTo, which moves bytes through a 1024-byte buffer and returns the count.
 * moveContents walks a tree and copies each file through saveToFile to the same relative path
 * under the destination, then deletes the source. BitmapLoader remembers the current URL and its
 * result.
 */
package com.norvovio.core.util;

import android.graphics.Bitmap;

import com.norvovio.core.imagecache.ImageProvider;
import com.norvovio.core.imagecache.ImageProvider.ImageCallback;
import com.norvovio.core.imagecache.ImageProvider.ImageRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {

	/**
	 * Decodes the whole stream as UTF-8 one char at a time until read returns -1; the input is
	 * closed in every case, also when reading throws.
	 */
	public static String readToString(InputStream in) throws IOException {
		try {
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			while (true) {
				int ch = reader.read();
				if (ch == -1) {
					return builder.toString();
				}
				builder.append((char) ch);
			}
		} finally {
			in.close();
		}
	}

	public static int copyToFile(InputStream in, File destFile, boolean closeOutput) throws IOException {
		return copyStreamTo(in, new BufferedOutputStream(new FileOutputStream(destFile)), closeOutput);
	}

	public static int saveToFile(InputStream in, File destFile) throws IOException {
		return copyStreamTo(in, new BufferedOutputStream(new FileOutputStream(destFile)), false);
	}

	public static int copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStreamTo(in, out, false);
	}

	/**
	 * The connection is only configured, not yet connected; reads time out after 20000 ms and
	 * connecting after 10000 ms.
	 */
	public static HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
		ucon.setReadTimeout(20000);
		ucon.setConnectTimeout(10000);
		return ucon;
	}

	/**
	 * Returns the bytes written, e.g. 2500 bytes arrive as reads of 1024, 1024 and 452. The
	 * finally block closes the output, ignoring errors, and closes the input only when closeOutput
	 * is false.
	 */
	public static int copyStreamTo(InputStream in, OutputStream out, boolean closeOutput) throws IOException {
		try {
			final int bufferSize = 1024;
			byte buf[] = new byte[bufferSize];
			int totalCount = 0;
			while (true) {
				int count = in.read(buf);
				if (count == -1) {
					break;
				}
				out.write(buf, 0, count);
				totalCount += count;
			}
			out.flush();
			return totalCount;
		} finally {
			closeQuietly(out);
			if (closeOutput) {
				out.close();
			} else {
				closeQuietly(in);
			}
		}
	}

	/**
	 * Closes the given closeable, ignoring any error.
	 *
	 * @return {@code true} if closing failed, {@code false} otherwise.
	 */
	public static boolean closeQuietly(final Closeable closeable) {
		if (null != closeable) {
			try {
				closeable.close();
			} catch (Exception e) {
				return true;
			}
		}

		return false;
	}

	public static void moveContents(File srcDir, File destDir) throws IOException {
		moveRecursive(srcDir, srcDir, destDir);
	}

	/**
	 * A file lands at its path relative to root under dst, e.g. root /a and file /a/x/y.txt give
	 * /x/y.txt and so dst/x/y.txt, with parent dirs made first. Directories are emptied by
	 * recursion and then deleted, except root, which stays.
	 */
	private static void moveRecursive(File root, File src, File dst) throws IOException {
		if (src.isFile()) {
			File file = getRelativeFile(src, root);
			File dstFile = new File(dst, file.getPath());
			File parentFile = dstFile.getParentFile();
			if (parentFile != null) {
				parentFile.mkdirs();
			}
			FileInputStream fis = new FileInputStream(src);
			saveToFile(fis, dstFile);
			src.delete();
		} else {
			File[] list = src.listFiles();
			if (list != null) {
				for (File f : list) {
					moveRecursive(root, f, dst);
				}
			}

			if (!src.equals(root)) {
				src.delete();
			}
		}
	}

	/**
	 * Does a plain string prefix test on absolute paths; the result keeps the leading separator
	 * and is null when file is not under root.
	 */
	public static File getRelativeFile(File file, File root) {
		String rootPath = root.getAbsolutePath();
		String filePath = file.getAbsolutePath();
		if (filePath.startsWith(rootPath)) {
			return new File(filePath.substring(rootPath.length()));
		}
		return null;
	}

	/**
	 * Children are deleted first because a directory can only be deleted once empty; failures are
	 * ignored.
	 */
	public static void deleteRecursive(File file) {
		if (file.isFile()) {
			file.delete();
		} else {
			File[] list = file.listFiles();
			if (list != null) {
				for (File f : list) {
					deleteRecursive(f);
				}
			}
			file.delete();
		}
	}

	public static void ensureParentDirs(File file) {
		File parentFile = file.getParentFile();
		if (parentFile != null) {
			parentFile.mkdirs();
		}
	}

	public static class BitmapLoader {

		private final BitmapCallback callback;
		private final ImageProvider loader;
		private final ImageCallback loaderCallback;

		private String url;
		private Bitmap bitmap;
		private boolean failed;

		public BitmapLoader(ImageProvider loader, BitmapCallback callback) {
			this.loader = loader;
			this.callback = callback;
			loaderCallback = new ImageCallback() {

				@Override
				public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
					deliver(request.getUrl(), bitmap);
				}
			};
		}

		/**
		 * When the same URL already has a result, it is delivered at once, yet state is still
		 * reset and a new request made, so the callback can fire twice. A null or empty URL clears
		 * state without loading.
		 */
		public void load(String url) {
			if (CoreUtils.equalsNullSafe(this.url, url) && (this.bitmap != null || this.failed)) {
				callback.onBitmapLoaded(this.url, bitmap);
			}
			this.url = url;
			bitmap = null;
			failed = false;
			if (!CoreUtils.isNullOrEmpty(this.url)) {
				loader.loadImage(null, this.url, null, true, loaderCallback);
			}
		}

		/**
		 * Drops results for any URL other than the current one, so a late answer to an earlier
		 * load never reaches the callback; a null bitmap marks failure.
		 */
		private void deliver(String originalUrl, Bitmap bitmap) {
			if (CoreUtils.equalsNullSafe(this.url, originalUrl)) {
				this.bitmap = bitmap;
				failed = bitmap == null;
				callback.onBitmapLoaded(originalUrl, bitmap);
			}
		}
	}

	public interface BitmapCallback {
		void onBitmapLoaded(String url, Bitmap bitmap);
	}
}
