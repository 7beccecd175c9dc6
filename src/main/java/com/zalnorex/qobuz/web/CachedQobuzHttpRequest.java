/*
 * Stores HTTP response bodies in a content-provider table, keyed by the MD5 hash of the request
 * URL, together with their expiry and last-modification times. The static get loads a matching row
 * into a new instance. Otherwise a caller builds an instance, calls setUrl to set the key, fills
 * the public fields and calls putInDatabase. isInDatabase decides whether a removal targets the
 * row id or the hash.
 */
package com.zalnorex.qobuz.web;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.utils.Utils;

public class CachedQobuzHttpRequest {
	   final private Context mContext ;
	   private long id ;
	   private String hash;
	   public long expire ; 
	   public long lastModified ; 
	   public String json ;
	   private boolean isInDatabase = false ; 

	   public CachedQobuzHttpRequest(Context context){
		   mContext = context ;
	   }

	   /**
	    * Returns null when no row matches the URL's hash; when rows do match, only the first one
	    * the cursor returns is read.
	    */
	   public static CachedQobuzHttpRequest get(Context context, String url){
		   CachedQobuzHttpRequest res = null ;
			final String selection = QobuzContent.URLCache.Columns.HASH.getName() + "=?";
			String hash = Utils.md5(url);
			final String[] parms = new String[]{ hash};
			final Cursor c = context.getContentResolver().query(QobuzContent.URLCache.CONTENT_URI,
					QobuzContent.URLCache.PROJECTION, selection, parms, null);

			if (c.moveToFirst()) { 
				res = new CachedQobuzHttpRequest(context);
				res.expire = c.getLong(QobuzContent.URLCache.Columns.EXPIRATION_DATE.getIndex()) ;
				res.lastModified = c.getLong(QobuzContent.URLCache.Columns.LAST_MODIFICATION_DATE.getIndex()) ;
				res.json = c.getString(QobuzContent.URLCache.Columns.JSON.getIndex()) ;
				res.id = c.getLong(QobuzContent.URLCache.Columns.ID.getIndex()) ;
				// Marking the instance as loaded lets removeFromDatabase delete by row id instead
				// of by hash.
				res.isInDatabase = true ; 
				res.hash = hash ; 

				C4MLog.d("HTTP CACHE", "found in cache : (hash:", res.hash, "expire:", res.expire, "lastModified:", res.lastModified, ")");

			}

			c.close();

			return res;
	   }

	   public void setUrl(String url){
		   hash = Utils.md5(url);
	   }

	   public void removeFromDatabase(){
			if(isInDatabase){
				mContext.getContentResolver().delete( ContentUris.withAppendedId(QobuzContent.URLCache.CONTENT_URI, id), null, null);
			}else{
				// not loaded from the database: delete any existing row with the same hash
				final String selection = QobuzContent.URLCache.Columns.HASH.getName() + "=?" ;
				final String[] parms = new String[]{hash} ;
				mContext.getContentResolver().delete(QobuzContent.URLCache.CONTENT_URI, selection, parms);

			}
			isInDatabase  = false ;
	    }

	    public void putInDatabase(){
			
	    	// Deleting first means the insert replaces the stored entry for this hash rather than
	    	// adding another row with the same hash.
	    	removeFromDatabase();
	    	
			ContentValues cv = new ContentValues();
			cv.put(QobuzContent.URLCache.Columns.HASH.getName(), hash);
			cv.put(QobuzContent.URLCache.Columns.EXPIRATION_DATE.getName(), expire);
			cv.put(QobuzContent.URLCache.Columns.LAST_MODIFICATION_DATE.getName(), lastModified);
			cv.put(QobuzContent.URLCache.Columns.JSON.getName(), json);
			mContext.getContentResolver().insert(QobuzContent.URLCache.CONTENT_URI, cv);
			isInDatabase = true ; 
	    }

}
