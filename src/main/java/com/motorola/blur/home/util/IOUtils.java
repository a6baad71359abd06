/*
 * Two stream helpers: closeQuietly swallows close failures, so it can sit in finally blocks, and
 * copy moves bytes through a fixed buffer until the end of the stream.
 */
package com.motorola.blur.home.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	/**
	 * Closes the stream, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Copies all of in to out and returns the number of bytes copied. Neither stream is closed.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			// Only the n bytes actually read are written, since a read usually fills the buffer
			// only in part, the last one above all.
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}
}
