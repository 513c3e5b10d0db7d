package com.BradaNex.Internet;

import android.content.Context;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Downloads a URL into a local file through Ion. The codes are those of GetHttp: 0 the file is
 * complete at the destination, 1 not found (404), 4 setup error, 5 timeout, transfer error or other
 * HTTP status, 10 the URL contains "null", 20 no file afterwards. A failed download leaves no file
 * at the destination. A destination that does not start with / is taken under Constants.appPath.
 */
public class PYKFile {

	private static final String LOG_TAG = PYKFile.class.getSimpleName();

	private boolean verbose = false;

	public PYKFile() {
	}

	/**
	 * Blocks until the file is written or the download failed.
	 */
	public short getFile(Context ctx, String url, String destPath) {
		return getFileCallbackWithProgress(ctx, url, destPath, null, null);
	}

	/**
	 * With a callback the download runs in the background and done is called once, on the UI
	 * thread, also on failure; the return is 0 once started. Without a callback the call blocks
	 * and returns the code of the download.
	 */
	public short getFileCallbackWithProgress(Context ctx, String url, String destPath, final FutureCallback<File> done, ProgressCallback progress) {

		if (url == null || url.contains("null")) {
			Log.e(LOG_TAG, "Found NULL in URL " + url);
			return 10;
		}

		final File dest;
		final File part;
		Builders.Any.B request;

		try {
			dest = new File(destPath.startsWith("/") ? destPath : Constants.appPath + destPath);
			part = new File(dest.getPath() + ".part");
			dest.delete();
			dest.getParentFile().mkdirs();

			if (verbose) Log.d(LOG_TAG, "GET " + url + " to " + dest);

			request = Ion.with(ctx.getApplicationContext()).load(url).noCache().userAgent(Constants.UserAgent);
			if (progress != null) request.progress(progress);
		} catch (Exception e) {
			new Logger(LOG_TAG).writeException(e);
			return 4;
		}

		if (done == null) {
			// Completed on Ion's own thread, so that a caller on any thread can wait for it
			request.setHandler(null);
			try {
				return finish(request.write(part).withResponse().get(), part, dest);
			} catch (Exception e) {
				new Logger(LOG_TAG).writeException(e);
				part.delete();
				return 5;
			}
		}

		request.write(part).withResponse().setCallback(new FutureCallback<Response<File>>() {
			@Override
			public void onCompleted(Exception e, Response<File> response) {
				short code = (e != null) ? 5 : finish(response, part, dest);
				if (e == null && code > 0) e = new IOException(String.format(Locale.US, "Download error %d for %s", code, response.getRequest().getUri()));
				done.onCompleted(e, dest);
			}
		});

		return 0;
	}

	/**
	 * Moves a complete download into place and returns its code.
	 */
	private short finish(Response<File> response, File part, File dest) {
		short code = 0;

		if (response.getException() != null) {
			new Logger(LOG_TAG).writeException(response.getException());
			code = 5;
		} else if (response.getHeaders() == null || response.getHeaders().code() == 404) {
			code = 1;
		} else if (response.getHeaders().code() / 100 != 2) {
			code = 5;
		} else if (!part.renameTo(dest)) {
			code = 20;
		}

		if (code > 0) {
			part.delete();
			Log.e(LOG_TAG, "Download error " + code + " for " + response.getRequest().getUri());
		}

		return code;
	}

	/**
	 * Expands a .gz file beside itself, deletes the .gz and returns the path of the result.
	 */
	public String unGzip(Context ctx, String gzPath) throws IOException {
		String outfile = gzPath.substring(0, gzPath.toLowerCase(Locale.US).lastIndexOf(".gz"));

		InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(gzPath)));
		try {
			copy(in, new FileOutputStream(outfile));
		} finally {
			in.close();
		}

		new File(gzPath).delete();

		return outfile;
	}

	/**
	 * Extracts a tar file into outDir, refusing entries that would land outside it, and deletes
	 * the tar.
	 */
	public void untar(String tarPath, String outDir) throws IOException {
		File dest = new File(outDir);
		dest.mkdirs();
		String destDir = dest.getCanonicalPath() + File.separator;

		TarArchiveInputStream tin = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarPath)));
		try {
			TarArchiveEntry entry;
			while ((entry = tin.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				if (!out.getCanonicalPath().startsWith(destDir)) throw new IOException("Entry is outside of the target directory: " + entry.getName());

				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					copy(tin, new FileOutputStream(out));
				}
			}
		} finally {
			tin.close();
		}

		new File(tarPath).delete();
	}

	private void copy(InputStream in, OutputStream os) throws IOException {
		OutputStream out = new BufferedOutputStream(os);
		try {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
