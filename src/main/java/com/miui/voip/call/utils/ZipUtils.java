/*
 * Extracts zip archives, from a file path or from an app asset, into a target directory. Both
 * routes skip directory entries, check each entry name with resolveEntryPath so nothing lands
 * outside the target, and hand the entry stream to writeTo, which creates parent folders, copies
 * the bytes and stamps the modification time. The file-based unzipAll logs and skips an entry that
 * fails, while unzipAsset stops at the first failure and returns false.
 */
package com.miui.voip.call.utils;

import android.content.Context;

import com.miui.log.Log;
import com.miui.voip.utils.MiuiFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.entity.InputStreamEntity;

public class ZipUtils {
    private static final String TAG = ZipUtils.class.getSimpleName() + "-cauhn";

	public static void unzipAll(final String srcZipFilePath, final String extractDirPath) {
		try {
			final ZipFile zipfile = new ZipFile(srcZipFilePath);
			// Any exception, such as a missing or corrupt archive, is only logged; the caller gets
			// no result.
			unzipAll(zipfile, extractDirPath);
			zipfile.close();
		} catch (Exception e) {
			Log.e(TAG, "zipFile exception ", e);
		}
	}

	public static boolean unzipAsset(Context context, String assetName, final String path) {
		ZipInputStream zinstream = null;
		try {
			zinstream = new ZipInputStream(context.getAssets().open(assetName));
			ZipEntry zentry = null;
			while (null != (zentry = zinstream.getNextEntry())) {
				if (zentry.isDirectory()) continue;
				String name = zentry.getName();
				try {
					// writeTo's entity closes the stream it copies, and the zip stream still holds
					// the next entries.
					writeTo(new FilterInputStream(zinstream) {
						@Override
						public void close() {
						}
					}, resolveEntryPath(path, name));
				} catch (Exception e) {
					Log.e(TAG, "unzipAsset writeTo exception ", e);
					return false;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "unzipAsset exception ", e);
			return false;
		} finally {
			if (zinstream != null) {
 				try {
					zinstream.close();
				} catch (Exception e) {
					Log.e(TAG, "close zipinputstream exception", e);
				}
			}
		}
		// Reached only when every non-directory entry was written.
		return true;
	}

	public static void unzipAll(ZipFile mZipFile, String path) {
		final Enumeration<ZipEntry> zentries = (Enumeration<ZipEntry>) mZipFile
				.entries();
		while (zentries.hasMoreElements()) {
			final ZipEntry zentry = zentries.nextElement();
			if (zentry.isDirectory()) {
				continue;
			}
			String name = zentry.getName();
			try {
				writeTo(mZipFile.getInputStream(zentry), resolveEntryPath(path, name));
			} catch (IOException e) {
				Log.e(TAG, "writeTo exception ", e);
			}
		}
	}

	/**
	 * Example: path "/data/x" and name "../y/f" give the target "/data/y/f", which does not start
	 * with "/data/x/" and is rejected. The trailing separator stops a sibling such as "/data/xy/f"
	 * from passing as a child. The path returned is the one before canonicalisation.
	 */
	private static String resolveEntryPath(String path, String name) throws IOException {
		final String filename = String.format( "%s/%s", path, name );
		String base = new File(path + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		final String target = new File(filename).getCanonicalPath();
		if (!target.startsWith(base)) {
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return filename;
	}

	public static void writeTo(InputStream is, String filename) throws IOException {
	    MiuiFileUtils.mkdirs(new File(filename).getParentFile(), 0775, -1, -1);
		// A length of -1 marks the stream length as unknown, so the entity copies until end of
		// stream.
		final InputStreamEntity input = new InputStreamEntity(
				new BufferedInputStream(is), -1);
		final BufferedOutputStream output = new BufferedOutputStream(
				new FileOutputStream(filename));
		try {
			// Permissions are set after FileOutputStream has created the file and before any bytes
			// are written.
			MiuiFileUtils.setPermissions(filename, 0775, -1, -1);
			input.writeTo(output);
		} finally {
			output.close();
		}
		// Reached only after a successful copy; the entry's own timestamp from the archive is not
		// kept.
		new File(filename).setLastModified(System.currentTimeMillis());
	}
}
