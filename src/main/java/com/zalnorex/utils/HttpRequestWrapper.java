/*
 * Builds and sends one HTTP request to a fixed URL and method through Apache HttpClient. Before
 * sending, callers add query, multipart, file or JSON parameters and optional Basic credentials.
 * sendRequest shuts down any earlier client, creates a new one with 8-second timeouts and
 * redirects turned off, builds the request once, and executes it. A status other than 200 goes to
 * handleHttpError, which throws by default; transport failures become WebServiceErrorException
 * with a code. The returned entity is read over the client's connection, so it should be consumed
 * before closeHttpClient or the next sendRequest shuts that client down.
 */
package com.zalnorex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.util.Base64;

import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.MultipartEntity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequestWrapper {
	/**
	 * All three timeouts are in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 8000;
	private static final int SOCKET_TIMEOUT = 8000;
	private static final int SSL_HANDSHAKE_TIMEOUT = 8000;


	protected static final String HEADER_APP_VERSION = "X-App-Version";
	protected static final String HEADER_PLATFORM = "X-Device-Platform";
	protected static final String HEADER_DEVICE_MODEL = "X-Device-Model";
	protected static final String HEADER_OS_VERSION = "X-Device-Os-Version";
	protected static final String HEADER_AUTHORIZATION = "Authorization";
	
	protected static final String HEADER_USER_AGENT = "User-Agent";
	
	
	// Web Service method type
	public static enum HttpMethod {
		POST, GET, DELETE, PUT
	}

	/**
	 * Replaced on each sendRequest; the earlier one is shut down first.
	 */
	protected DefaultHttpClient httpClient;
	/**
	 * Built on the first sendRequest and reused by later ones, so parameters or credentials added
	 * after the first send do not reach the request.
	 */
	protected HttpRequestBase mHttpRequest;
	protected HttpResponse mResponse;
	
	/**
	 * When true, buildHttpRequest adds an Authorization header, which needs mAuth to be set.
	 */
	protected boolean mIsAuthenticated = false;
	/**
	 * Multipart body for POST and PUT; every string parameter and every file goes into it.
	 */
	private final MultipartEntity mParams = new MultipartEntity();
	/**
	 * Ordered query parameters for GET and DELETE; mUrlParamHash maps each key to its current pair
	 * so a repeated key can be found and replaced.
	 */
	protected final List<NameValuePair>	mUrlParams = new ArrayList<NameValuePair>(8);
	protected final HashMap<String,NameValuePair>	mUrlParamHash = new HashMap<String, NameValuePair>(8);
	
	/**
	 * JSON body; when set, POST and PUT send it instead of the multipart body.
	 */
	private StringEntity mParam;
	private final String mUrl;
	private final HttpMethod mMethod;
	private String mAuth;

	protected Context mContext;

	/*
	 * Constructor
	 */
	public HttpRequestWrapper(Context context, String url, HttpMethod method,
			String login, String password)
	{
		mUrl = url;
		mMethod = method;
		mContext = context;
		setAuthenticationCredential(login, password);
	}

	/**
	 * With authenticated true but no credential, sending throws unless setAuthenticationCredential
	 * is called before the first sendRequest.
	 */
	public HttpRequestWrapper(Context context, String url, HttpMethod method,
			boolean authenticated)
	{
		mUrl = url;
		mMethod = method;
		mContext = context;
		mIsAuthenticated = authenticated;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Set authentication
	 * @param login
	 * @param password
	 */
	public void setAuthenticationCredential(final String login,	final String password) {
		// Both parts pass through string conversion, so a null login or password becomes the text
		// "null"; "user" and "pw" give "user:pw".
		mAuth = new StringBuilder(String.valueOf(login)).append(":").append(password).toString();
		mIsAuthenticated = true;
	}
	
	public String getAuthenticationCredential() {
		return mAuth;
	}

	public void setAuthenticated(boolean isAuth) 
	{
		mIsAuthenticated = isAuth;
		// Turning authentication off also drops the stored credential, so turning it back on needs
		// a new credential.
		if (!isAuth)
			mAuth = null;
	}
	public boolean isAuthenticated() 
	{
		return mIsAuthenticated;
	}

	/**
	 * Add a String parameter
	 * @param key
	 * @param value
	 */
	public void addParam(final String key, final String value) {
		final NameValuePair	newParam = new BasicNameValuePair(key, value);		
		// addParam("a","1") then addParam("a","2") leaves only a=2 in the query, moved to the end;
		// the multipart body still receives both parts.
		final NameValuePair previousParam = mUrlParamHash.put(key, newParam); 
		if (previousParam  !=  null) 
		{			
			mUrlParams.remove(previousParam);
		}
		mUrlParams.add(newParam);

		mParams.addPart(key, value);
	}

	/**
	 * Add a File parameter
	 * @param key
	 * @param paramfile
	 * @param mimeType
	 */
	public void addParam(final String key, final File paramfile, final String mimeType) {
		// Files go only into the multipart body, so only POST and PUT can send them.
		mParams.addPart(key, paramfile, mimeType);
	}

	/**
	 * Add a JSONObject parameter
	 * @param jsonObj
	 */
	public void addParam(final JSONObject jsonObj) {
		if (jsonObj != null) {
			// An encoding failure is reported through ACRA and leaves any earlier JSON body in
			// place.
			try {
				mParam = new StringEntity(jsonObj.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				
				ACRA.getErrorReporter().handleException(e);
			}
		}
	}

	
	public void closeHttpClient() {
		if (httpClient != null)
		{
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Execute the request
	 * @return An Object representing the response to the request
	 */
	public HttpEntity sendRequest() throws WebServiceErrorException
	  {
		int	statusCode = -1;
		// Shuts down the client from any earlier call before a new connection manager replaces it.
		closeHttpClient();

	    final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,	CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		// Disable redirections
			HttpClientParams.setRedirecting(httpParameters, false);

		// With a context, TLS sessions are cached on disk and can be resumed across the fresh
		// clients; without one, nothing is cached.
		SSLSessionCache sslSessionCache;
		if (mContext == null) {
			sslSessionCache = null;
		} else {
			sslSessionCache = new SSLSessionCache(mContext);
		}
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(
				SSL_HANDSHAKE_TIMEOUT, sslSessionCache), 443));

		final ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(	httpParameters, schemeRegistry);

		// The per-request context holds only the auth-scheme, cookie-spec and credentials entries;
		// unlike the default client context it adds no cookie store.
		httpClient = new DefaultHttpClient(connectionManager, httpParameters) {
			@Override
			protected HttpContext createHttpContext() {
				final HttpContext context = new BasicHttpContext();
				context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, getAuthSchemes());
				context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, getCookieSpecs());
				context.setAttribute(	ClientContext.CREDS_PROVIDER,	getCredentialsProvider());

				return context;
			}
		};

	    try
		{
			if (mHttpRequest == null)
			{
				mHttpRequest = buildHttpRequest();
			}
			C4MLog.d("WEB", "send HTTP request from URL : " + mHttpRequest.getURI().toString());

			mResponse = httpClient.execute(mHttpRequest);
			statusCode = mResponse.getStatusLine().getStatusCode();

			final HttpEntity	entity = mResponse.getEntity();
			// The error body is read into a string for handleHttpError. Only a subclass override
			// that returns normally reaches the shutdown below, and then the same entity is still
			// returned.
			if (statusCode != HttpStatus.SC_OK)
			{
				final String	contentStr = EntityUtils.toString(mResponse.getEntity());
				handleHttpError(statusCode, contentStr);
				closeHttpClient(); 
			}
			
			return entity;
	    } catch (UnsupportedEncodingException uee) {
	      uee.printStackTrace();
	      closeHttpClient();
	      throw new WebServiceErrorException(statusCode, uee.getMessage(), true);
	    }
	    catch (UnknownHostException uhe) {
	      uhe.printStackTrace();
	      closeHttpClient();
	      throw new WebServiceErrorException(-1009, uhe.getMessage(), true);
	    }
	    catch (ConnectTimeoutException e) {
	      e.printStackTrace();
	      closeHttpClient();
	      throw new WebServiceErrorException(-1010, e.getMessage(), true);
	    }
	    catch (SocketTimeoutException e) {
	  	      e.printStackTrace();
	  	      closeHttpClient();
	  	      throw new WebServiceErrorException(-1010, e.getMessage(), true);
	  	    }
	    catch (IOException ioe) {
	  	      ioe.printStackTrace();
	  	      closeHttpClient();
	  	      throw new WebServiceErrorException(statusCode, ioe.getMessage(), true);
	  	    }
	    catch (IllegalStateException ise) {
	  	      ise.printStackTrace();
	  	      closeHttpClient();
	  	      throw new WebServiceErrorException(statusCode, ise.getMessage(), true);
	  	    }
	    catch (Exception e) {
	  	      e.printStackTrace();
	  	      closeHttpClient();
	  	      throw new WebServiceErrorException(statusCode, e.getMessage(), true);
	  	    }
	  }

	/**
	 * Build the request
	 * @return An HttpRequestBase instance to create the request
	 * @throws WebServiceErrorException 
	 */
	protected HttpRequestBase buildHttpRequest() throws WebServiceErrorException {
		HttpRequestBase result;

		switch (mMethod) {
		case POST:
			final HttpPost httppost = new HttpPost(	mUrl );
			if (mParam != null) {

				httppost.setEntity(mParam);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
			} else if (mParams.getPartCount() > 0) {
				httppost.setEntity(mParams);
			}
			
			result = httppost;
			break;

		case GET:
			// The "?" is always added, so a GET with no parameters goes to the URL followed by a
			// bare "?".
			final HttpGet httpget = new HttpGet( mUrl + "?" + URLEncodedUtils.format(mUrlParams, "UTF-8") );
			result = httpget;
			break;

		case DELETE:
			final HttpDelete httpdelete = new HttpDelete( mUrl + "?" + URLEncodedUtils.format(mUrlParams, "UTF-8") );
			result = httpdelete;
			break;

		case PUT:
			final HttpPut httpput = new HttpPut( mUrl ); 

			if (mParam != null) {
				httpput.setEntity(mParam);
				httpput.setHeader("Accept", "application/json");
				httpput.setHeader("Content-type", "application/json");
			} else {
				httpput.setEntity(mParams);
			}
			result = httpput;
			break;

		default:
			throw new WebServiceErrorException(999);
		}
		
		// set app version
		try {
			// If the package lookup fails, the request is sent without the version header.
			final PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
			final String versionName = info.versionName;
			result.setHeader(HEADER_APP_VERSION, versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// set platform
		result.setHeader(HEADER_PLATFORM, "android");
		
		// set device model
		result.setHeader(HEADER_DEVICE_MODEL, Build.MODEL);
		
		// set os version
		result.setHeader(HEADER_OS_VERSION, Build.VERSION.RELEASE);

		// if authenticated
		if (mIsAuthenticated){
			// Throws when the flag is on but no credential is stored.
			setAuthenticationHeaders(result);
		}
		
		return result;
	}

	protected void handleHttpError(int httpCode, final String contentStr) throws WebServiceErrorException {
		throw new WebServiceErrorException(httpCode, contentStr, true);
	}
	
	/**
	 * Set specific headers for authenticated operations
	 * @param httpRequest
	 * @throws WebServiceErrorException 
	 */
	protected void setAuthenticationHeaders(final HttpRequestBase httpRequest)
			throws WebServiceErrorException {
		if (mAuth == null) {
			throw new WebServiceErrorException(-1, "Missing authentication credential");
		}
		// The credential is Base64-encoded with the platform default charset and no line wrapping,
		// then a literal "==" is appended after it.
		httpRequest.addHeader("Authorization", "basic "
				+ Base64.encodeToString(mAuth.getBytes(), Base64.NO_WRAP) + "==");
	}

	/**
	 * Reads from the response of the last sendRequest, so one must have run first.
	 */
	public String getResponseHeaderValue(final String headerName) {
		final Header h = mResponse.getFirstHeader(headerName);
		if ( h != null) {
			return h.getValue();
		}
		return null;
		
	}

}
