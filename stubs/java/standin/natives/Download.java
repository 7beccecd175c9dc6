/*
 * Stands in for the downloader inside libqobuz: fetches one file of a repository over HTTP into
 * its partial file (resuming it with a Range request when part of it is there), and tells
 * NativeLib how far it got. Also reads the WAV header of the files that the replacement server
 * serves (PCM WAV), which gives a sound's length.
 */
package standin.natives;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

final class Download extends Thread {

	private static final int TIMEOUT = 15000;

	final NativeLib.RepositoryFile mFile;
	final File mPart;
	private final String mUrl;
	/** The file's previous download, which must be over before this one touches the part file. */
	private Download mPrevious;
	private volatile boolean mCancelled;

	Download(NativeLib.RepositoryFile file, String url, File part, Download previous) {
		super("download " + file.key());
		mFile = file;
		mUrl = url;
		mPart = part;
		mPrevious = previous;
		setDaemon(true);
	}

	boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Stops the transfer at its next chunk, without waiting for it (the caller may hold NativeLib's
	 * lock, on the main thread); NativeLib ignores whatever it reports then.
	 */
	void cancel() {
		mCancelled = true;
	}

	@Override
	public void run() {
		Exception error = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			if (mPrevious != null) {
				mPrevious.join();
				mPrevious = null;
			}
			if (mCancelled) {
				return;
			}
			long offset = mPart.length();
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (offset > 0) {
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				offset = 0;
			} else if (status != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP status " + status);
			}
			long total = offset + connection.getContentLength();
			if (total <= offset) {
				throw new IOException("no content length");
			}
			mPart.getParentFile().mkdirs();
			if (!NativeLib.onDownloadStarted(this, (int) offset, (int) total)) {
				return;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(mPart, offset > 0);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (mCancelled) {
					return;
				}
				out.write(buffer, 0, read);
				offset += read;
				NativeLib.onDownloadProgress(this, (int) offset);
			}
			out.close();
			out = null;
			if (offset < total) {
				throw new IOException("transfer cut at " + offset + " of " + total + " bytes");
			}
		} catch (IOException e) {
			error = e;
		} catch (InterruptedException e) {
			error = e;
		} finally {
			close(in);
			close(out);
			if (connection != null) {
				connection.disconnect();
			}
			NativeLib.onDownloadEnded(this, error);
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more to do with it
			}
		}
	}

	/**
	 * {byte rate, offset of the audio data, size of the audio data} from a RIFF/WAVE header, or
	 * null while the header is not all there (or the file is no WAV).
	 */
	static int[] readWavHeader(File file) {
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(file, "r");
			long length = in.length();
			byte[] id = new byte[4];
			if (length < 12) {
				return null;
			}
			in.readFully(id);
			in.skipBytes(4);
			String riff = new String(id, "US-ASCII");
			in.readFully(id);
			if (!"RIFF".equals(riff) || !"WAVE".equals(new String(id, "US-ASCII"))) {
				return null;
			}
			int byteRate = 0;
			long position = 12;
			while (position + 8 <= length) {
				in.seek(position);
				in.readFully(id);
				String chunk = new String(id, "US-ASCII");
				long size = littleEndian(in) & 0xffffffffL;
				if ("fmt ".equals(chunk)) {
					if (position + 20 > length) {
						return null;
					}
					in.skipBytes(8);
					byteRate = littleEndian(in);
				} else if ("data".equals(chunk)) {
					return byteRate > 0 ? new int[] { byteRate, (int) position + 8, (int) size } : null;
				}
				position += 8 + size + (size & 1);
			}
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static int littleEndian(RandomAccessFile in) throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value |= in.readUnsignedByte() << (8 * i);
		}
		return value;
	}
}
