/*
 * Static Android helpers that share no state, so each method stands alone. They cover a
 * debug-build check, a connectivity check, MD5 hex hashing, reading a stream or raw resource into
 * a string, converting between long arrays and lists, case-insensitive highlighting of a query
 * inside text, an external-storage check, and a reflective lookup of the AsyncTask thread pool.
 * Several of them catch their own failures and return a default value instead of throwing.
 */
package com.zalnorex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.zalnorex.qobuz.utils.C4MLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executor;

public class Utils {

	/**
	 * Reads the debuggable flag from this app's own package info; if the package lookup fails, the
	 * result stays false.
	 */
	public static boolean isDebugBuild(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi;
		boolean isDebugBuild = false;
		try {
			pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			isDebugBuild = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) !=  0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isDebugBuild;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset; on any exception, including a null input, it returns an empty string.
	 */
	public static String md5(String s) {
		try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // Masking with 0xFF maps a negative byte into 0..255, and the loop below pads each
	            // byte to two digits: byte -1 gives "ff", and byte 10 gives "a", which becomes
	            // "0a".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Drains the stream to its end in 1 KB chunks and decodes the bytes with the platform default
	 * charset. The stream is not closed here. available() is only an initial size hint, so a value
	 * of zero still works.
	 */
	public static String readString(InputStream inputStream) throws IOException {
	    byte[] buffer = new byte[1024];
	    ByteArrayOutputStream out = new ByteArrayOutputStream(inputStream.available());
	    int bitLength = 0;
	    while ((bitLength = inputStream.read(buffer)) != -1) {
	        out.write(buffer, 0, bitLength);
	    }
	    return out.toString();
	}
	
	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * the result is false.
	 */
	public static boolean isConnected(Context ctx) {
	    ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = conMgr.getActiveNetworkInfo();
	    return info != null && info.isConnected();
	}	
	
	/**
	 * Boxes each value in array order into a list presized to the array length.
	 */
	public static ArrayList<Long> asList(long[] a) {
		ArrayList<Long> list = new ArrayList<Long>(a.length);
		for(long i : a) {
			list.add(i);
		}
		return list;
	}
	
	/**
	 * Unboxes in iteration order, so every element must be non-null.
	 */
	public static long[] asArray(ArrayList<Long> list) {
        long j[] = new long[list.size()];
        int i = 0;
        for (Long l : list)
            j[i++]=l;
        return j;
    }


	/**
	 * Reads a raw resource line by line and joins the lines with no separator, so line breaks are
	 * lost. On failure, whatever was read so far is returned, which may be an empty string.
	 */
	public static String readFromfile(int ressource_file,Context context) {


		StringBuilder ReturnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = context.getResources().openRawResource(ressource_file);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				ReturnString.append(line);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return ReturnString.toString();
	}

	/**
	 * Colors only the first case-insensitive match of query in target. An empty query returns
	 * target itself, and a query with no match returns an unstyled copy. For example, target
	 * "Hello World" with query "wor" gives start 6 and colors indices 6 to 9.
	 */
	public static CharSequence spanSubString(String target, String query, int color) {
		CharSequence stringToSend = target;
		if (query.length() != 0) {
			SpannableStringBuilder sb = new SpannableStringBuilder(target);
			ForegroundColorSpan spanRedForeGroundRed = new ForegroundColorSpan(color);
			int start = TextUtils.indexOf(
					sb.toString().toLowerCase(Locale.getDefault()),
					query.toLowerCase());
			if (start >= 0) {
				sb.setSpan(spanRedForeGroundRed,start ,start+query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			stringToSend = sb;
		}
		return stringToSend;
	}
	
	/**
	 * Determines whether or not external storage (e.g., SD card) is available.
	 * 
	 * @param isRW <code>true</code> if read/write access is required, or <code>false</code>
	 *  if read-only access is required
	 * @return <code>true</code> if read(/write) access is available, or <code>false</code>
	 */
	public static boolean hasStorage(boolean isRW) {
		boolean canCreate = false;
		String state = Environment.getExternalStorageState();

		C4MLog.d("STORAGE","storage state is "+ state);

		// Mounted storage counts as readable at once but must pass a real write test when
		// read/write is asked for. Read-only mounted storage is accepted only when read access is
		// enough, and any other state gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (isRW) {
				canCreate = checkFsWritable();
				C4MLog.d("STORAGE","storage writable is "+canCreate);
			}
			else {
				canCreate = true;
			}
		} else if (!isRW && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			canCreate = true;
		}

		return(canCreate);
	}

	private static boolean checkFsWritable() {
		// Checks the DCIM directory (creating it if needed) instead of the
		// storage root to see whether the volume is really writable.
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM"; 
		File directory = new File(directoryName);
		if(!directory.isDirectory())
			if(!directory.mkdirs())
				return false;
		// Once the directory exists, whether it was already there or just created, canWrite
		// decides the result.
		return directory.canWrite();

	}
	
	/**
	 * Fetches AsyncTask.THREAD_POOL_EXECUTOR by reflection so its presence is checked at runtime;
	 * returns null when the field is absent, inaccessible or not an Executor.
	 */
	public static Executor getAsyncTaskExecutor() {
	    Executor exec = null;
	    try {
	        Field f = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
	        if (f == null) {
	            return null;
	        }
	        Object o = f.get(null);
	        if (o instanceof Executor) {
	            exec = (Executor)o;
	         } else {
	             exec = null;
	         }
	     } catch (NoSuchFieldException ignored) {
	     } catch (IllegalAccessException ignored) {
	     }
	     return exec;
	 }

}
