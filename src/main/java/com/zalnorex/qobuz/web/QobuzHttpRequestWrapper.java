/*
 * Extends the generic request wrapper with service-specific headers, request signing and a
 * response cache backed by CachedQobuzHttpRequest. sendRequest(requestName, noCache, isNeedSign)
 * stores the request name for signing and builds the request: cache lookup, optional signature,
 * then version and user-agent headers. It performs the network call only when caching is off or no
 * unexpired cached entry exists. setCache, called with a response body, records the Expires and
 * Last-Modified headers and stores the entry, and getCache returns the stored body while it is
 * still fresh.
 */
package com.zalnorex.qobuz.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.HttpRequestWrapper;
import com.zalnorex.utils.Utils;
import com.zalnorex.utils.WebServiceErrorException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class QobuzHttpRequestWrapper extends HttpRequestWrapper {

	public static final String
	HEADER_NOTIFICATION_ID = "X-Notification-Id",
	HEADER_NOTIFICATION_TYPE = "X-Notification-Type",
	HEADER_NOTIFICATION_CONTENT = "X-Notification-Content",
	HEADER_NOTIFICATION_LIFETIME = "X-Notification-Lifetime";

	private static final String 
	HEADER_APP_ID = "X-App-Id",
	HEADER_AUTH_TOKEN = "X-User-Auth-Token" , 
	HEADER_IF_MODIFIED_SINCE = "If-Modified-Since",
	HEADER_EXPIRES = "Expires" ,
	HEADER_LAST_MODIFIED = "Last-Modified";

	private CachedQobuzHttpRequest mCachedRequest ;

	private String mRequestName ;

	/**
	 * Construct a wrapper for httpRequests.
	 * @param context
	 * @param url
	 * @param httpMethod
	 * @param needAuthentication
	 */
	public QobuzHttpRequestWrapper(Context context, String url, HttpMethod httpMethod , boolean needAuthentication ){
		super(context, url, httpMethod , needAuthentication  );
	}

	/**
	 * Construct a wrapper for httpRequests.
	 * @param context
	 * @param url
	 * @param httpMethod
	 * @param username
	 * @param password
	 */
	public QobuzHttpRequestWrapper(Context context, String url, HttpMethod httpMethod , String username , String password ){
		super(context, url, httpMethod , username , password );
	}


	/*****************************************************  GESTION HEADERS ************************************************************/


	@Override
	protected void setAuthenticationHeaders(HttpRequestBase mHttpRequest) throws WebServiceErrorException {
		// The token header is added only when a token is stored; without one the request goes out
		// without it instead of failing.
		QobuzPreferences pref = QobuzPreferences.getInstance(mContext);
		String authToken = pref.getAuthToken();

		if(!TextUtils.isEmpty(authToken)){
			mHttpRequest.setHeader(HEADER_AUTH_TOKEN,authToken);
		}
	}

	@Override
	protected void handleHttpError(int statusCode, String contentString) throws WebServiceErrorException {
		// Every HTTP error status becomes a QobuzWebserviceErrorException carrying the status code
		// and response body.
		throw new QobuzWebserviceErrorException(statusCode, contentString);
	}

	/*****************************************************  GESTION PARAMS ************************************************************/

	private String getParameterSortedListString(String requestName, long currentTimeStamp) {

		// Builds the string that gets hashed into the signature: the request name, then each
		// parameter's name and value in name order, then the timestamp and the secret string. With
		// request name r, params b=2 and a=1, and timestamp 100, it yields r, a1, b2, 100 and the
		// secret, concatenated.
		BasicNameValuePair[] filteredParams = mUrlParams.toArray(new BasicNameValuePair[0]);

		// sort parameters by name
		Arrays.sort(filteredParams, new Comparator<NameValuePair>() {

			public int compare(NameValuePair obj1, NameValuePair obj2) {

				return obj1.getName().compareTo(obj2.getName());
			}
		});

		StringBuilder sb = new StringBuilder();
		sb.append(requestName);

		// "app_id" and "user_auth_token" are not part of the signature
		for (int i = 0; i < filteredParams.length; i++) {
			BasicNameValuePair param = filteredParams[i];
			String paramName = param.getName();
			if (!"app_id".equals(paramName) && !"user_auth_token".equals(paramName)) {

				sb.append(paramName);
				sb.append(param.getValue());
			}
		}
		sb.append(currentTimeStamp);
		sb.append("YOUR_APP_SECRET");

		return sb.toString();
	}

	public void sign(){

		C4MLog.d("WEB", "Sign request");

		// Signature parameters from an earlier sign call are removed first, so they are neither
		// hashed into the new signature nor sent twice.
		if(mUrlParamHash.containsKey("request_ts")){
			NameValuePair ts = mUrlParamHash.get("request_ts") ;
			mUrlParams.remove(ts);
			mUrlParamHash.remove("request_ts");
		}

		if(mUrlParamHash.containsKey("request_sig")){
			NameValuePair ts = mUrlParamHash.get("request_sig") ;
			mUrlParams.remove(ts);
			mUrlParamHash.remove("request_sig");
		}

		// The timestamp is in whole seconds, and the same value is both hashed and sent as
		// request_ts, so the two match.
		final long timestamp = System.currentTimeMillis() / 1000 ;
		addParam("request_sig",Utils.md5(getParameterSortedListString(mRequestName, timestamp)) );
		addParam("request_ts", Long.toString(timestamp));
	}


	protected HttpRequestBase buildHttpRequest(boolean noCache , boolean isNeedSign) throws WebServiceErrorException {

		// HTTP Cache of Qobuz
		HttpRequestBase result = super.buildHttpRequest() ; 

		// The cache key comes from the URL before sign adds request_ts and request_sig, so the key
		// stays the same across calls even though the signature changes every second.
		if(!noCache){
			String url = result.getURI().toString() ;
			mCachedRequest = CachedQobuzHttpRequest.get(mContext, url);			
			if(mCachedRequest != null){
				// A stored entry makes the request conditional on its recorded last-modification
				// time.
				result.setHeader(HEADER_IF_MODIFIED_SINCE, Long.toString(mCachedRequest.lastModified)) ;
			}else{
				// With no stored entry, an empty one keyed by this URL is prepared so setCache can
				// fill and store it later.
				mCachedRequest =  new CachedQobuzHttpRequest(mContext) ;
				mCachedRequest.setUrl(url);
			}
		}

		if( isNeedSign){
			sign() ;
			// The request is rebuilt after signing so the returned request carries the parameters
			// that sign just added.
			result = super.buildHttpRequest();
		}

		
		try {
			// A missing package is only logged, and the request is then returned without the
			// version and user-agent headers.
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			final String strVersion = mContext.getString(R.string.http_header_version_format, 
					pInfo.versionName, pInfo.versionCode, QobuzLib.getInstance(mContext).getLibVersion());
			result.setHeader("X-App-Version", strVersion);
			
			String userAgent=System.getProperty("http.agent");
			userAgent+=" QobuzMobileAndroid/" + pInfo.versionName;
			
			
			C4MLog.d("WEB", "Use custom user agent : "+userAgent);
			result.setHeader("User-Agent", userAgent);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result ;
	}


	public HttpEntity sendRequest(String requestName, boolean noCache, boolean isNeedSign) throws WebServiceErrorException{

		mRequestName = requestName ;
		mHttpRequest = buildHttpRequest(noCache , isNeedSign);

		HttpEntity entity = null;
		// When caching is on and getCache finds an unexpired entry, nothing is sent and null is
		// returned, leaving getCache as the source of the body. The app id header is set only on
		// requests that actually go out.
		if(noCache || getCache() == null){
			mHttpRequest.setHeader(HEADER_APP_ID, "YOUR_APP_ID");
			entity = sendRequest();
			C4MLog.d("BUG_SLOWNESS_REQUEST", "sendRequest End", this.getClass().getName());

		}

		return entity;
	}


	private long parseDate(String str_date){
		// Parses HTTP dates in the RFC 1123 form; Locale.US keeps day and month names in English
		// whatever the device locale is. It returns epoch milliseconds, or 0 when the text does
		// not parse, which getCache treats as already expired.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		long time = 0;
		try {
			Date d = format.parse(str_date);
			C4MLog.d("HTTP CACHE", "parsed date", d);

			time = d.getTime();
		} catch (ParseException e) {
			ACRA.getErrorReporter().handleException(e);
			e.printStackTrace();
			C4MLog.d("HTTP CACHE", "not parsed date :(");
		}
		return time  ;
	}


	@Override
	public HttpEntity sendRequest() throws WebServiceErrorException {
		return super.sendRequest();
	}

	public CachedQobuzHttpRequest getCachedRequest(){
		return mCachedRequest ;
	}


	public void setCache(String str_response){
		// Nothing is stored unless buildHttpRequest prepared a cache entry (noCache false) and a
		// response exists.
		if(mCachedRequest != null && mResponse != null){
			mCachedRequest.json = str_response ;

			Header header = mResponse.getFirstHeader(HEADER_EXPIRES);
			// A missing header leaves the previous value: 0 for a new entry, or the value loaded
			// from the database.
			if(header != null){

				C4MLog.d("BUG_SLOWNESS_REQUEST", "parse date from header", header.getName(), header.getValue());	
				mCachedRequest.expire = parseDate(header.getValue())  ;
			}
			C4MLog.d("BUG_SLOWNESS_REQUEST", "parse date expire");	

			header = mResponse.getFirstHeader(HEADER_LAST_MODIFIED);
			if(header != null){
				C4MLog.d("BUG_SLOWNESS_REQUEST", "parse date from header", header.getName(), header.getValue());	
				mCachedRequest.lastModified = parseDate(header.getValue()) ;
			}
			C4MLog.d("BUG_SLOWNESS_REQUEST", "parse date lastModified");	


			// Replaces any stored row for this hash with the updated body and times.
			mCachedRequest.putInDatabase();
			C4MLog.d("BUG_SLOWNESS_REQUEST", "put in database the request");	

		}
	}

	public String getCache(){
		String res = null ;

		// An entry counts as fresh only while its expiry, in epoch milliseconds, is still ahead of
		// the clock. A new entry that got no Expires header has expire 0 and is never served.
		if(mCachedRequest != null && mCachedRequest.expire > System.currentTimeMillis()){
			C4MLog.d("HTTP CACHE", "return cached response");
			res = mCachedRequest.json ;
		}

		return res ; 
	}


}
