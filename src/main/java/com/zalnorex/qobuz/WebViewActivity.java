/*
 * Displays a web page in a WebView with a progress bar, opening the URL passed in the intent or
 * else a home page that a subclass may supply. onCreate reads the login flag, configures the view,
 * shows the progress bar and loads the page. The two client classes then drive the progress bar,
 * hand tel: links to the dialer and show an offline dialog on load errors. Back steps through the
 * page history before leaving, and the protected hooks return fixed defaults that subclasses can
 * override.
 */
package com.zalnorex.qobuz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;

public class WebViewActivity extends FragmentActivity {
	public final static String EXTRA_WEBSITE_URL = "EXTRA_WEBSITE_URL";
	public final static String EXTRA_LOGIN = "EXTRA_LOGIN";
	/**
	 * Dialog id handled in onCreateDialog.
	 */
	protected static final int DIALOG_ERROR_NOT_ONLINE = 1;
	
	protected WebView mWebView;
	protected ProgressBar mProgressBar;
	protected RelativeLayout mProgressContainer;
	/**
	 * Created with the activity and attached to the WebView in initContentView.
	 */
	protected WebChromeClient mWebChromeClient = new MyWebChromeClient();
	protected WebViewClient mWebViewClient = new MyWebViewClient();
	private boolean isLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(EXTRA_LOGIN)) {
			// Read before initContentView, which needs it to decide on the user agent.
			isLogin = intent.getExtras().getBoolean(EXTRA_LOGIN, false);
		}
		initContentView();
		
		// The progress area is shown before the first page starts loading; onPageFinished hides
		// it.
		setProgressVisibility(true);

		loadUrl();
	}
	
	protected void loadUrl() {
		Intent intent = getIntent();
		// An intent URL takes priority over getHomePage. Without either, nothing is loaded and the
		// progress area stays visible.
		if (intent != null && intent.hasExtra(EXTRA_WEBSITE_URL)) {
			String websiteUrl = intent.getExtras().getString(EXTRA_WEBSITE_URL);
			if (websiteUrl.startsWith("http")){
				mWebView.loadUrl(websiteUrl);
			}
			else {			
				mWebView.loadUrl(websiteUrl);
			}
		} else {
			if (getHomePage() != null) {
				mWebView.loadUrl(getHomePage());
			}
		}
	}
	
	protected void initContentView() {
		
		mProgressContainer = (RelativeLayout) findViewById(R.id.progress_container);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mWebView = (WebView) findViewById(R.id.webview);
		
		// JavaScript and built-in zoom are enabled and images load automatically for every page.
		WebSettings settings = mWebView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setBlockNetworkImage(false);
		settings.setBuiltInZoomControls(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptEnabled(true);
		
		if (isLogin) {
			customizeUserAgent(settings);
		}
		
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
	}

	/**
	 * For login pages the whole user agent is replaced by a fixed string and the page is laid out
	 * in a single column.
	 */
	private void customizeUserAgent(WebSettings settings) {
		settings.getUserAgentString();
		settings.setUserAgentString("QobuzMobile");
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setPositiveButton(android.R.string.ok, null);
		
		Dialog result;
		// Only the offline id builds a custom dialog. Pressing OK cancels it, and cancelling, by
		// OK or by back, finishes the activity; other ids fall back to the platform.
		switch (id) {
		case DIALOG_ERROR_NOT_ONLINE:
			builder.setMessage(R.string.login_timeout_error_message);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			return builder.create();

		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history and consumes the key while there is a page to return to;
		// with none left, the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.goBack();
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void setProgressVisibility(boolean progressVisible) {
		// GONE rather than INVISIBLE, so the hidden container takes no space in the layout.
		mProgressContainer
				.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returning null means no default page is loaded.
	 */
	protected String getHomePage() {
		return null;
	}

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView webview, int progress) {
			// Switches from the spinner shown at page start to a determinate bar; WebView reports
			// progress from 0 to 100.
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(progress);
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView webview, String url, Bitmap favicon) {
			// Each new page start shows the container with an indeterminate bar until progress
			// arrives.
			mProgressBar.setIndeterminate(true);
			setProgressVisibility(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setProgressVisibility(false);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;

			Uri url1 = Uri.parse(url);
			C4MLog.i("WEB","-- shouldOverrideUrlLoading, url : "+url);
			C4MLog.i("WEB","   scheme                        : "+url1.getScheme());
			C4MLog.i("WEB","   host                          : "+url1.getHost());
			C4MLog.i("WEB","   path                          : "+url1.getPath());
			
			// tel: links open the dialer with the number filled in and return true so the WebView
			// does not try to load them. Every other URL returns false and loads in the WebView.
			if (url.startsWith("tel:")) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL, url1);
				startActivity(callIntent);
				result = true;
			}
			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// The activity hook can claim a resource by returning true, in which case the default
			// handling is skipped.
			if (!WebViewActivity.this.onLoadResource(url)) {
				super.onLoadResource(view, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Loading stops on any error, but the dialog appears only when no connection is
			// available. Other errors leave the page as it is with no message.
			mWebView.stopLoading();
			if (!ConnectionUtils.isOnline(WebViewActivity.this)) {
				showDialog(DIALOG_ERROR_NOT_ONLINE);
			}
		}

	}
	
	/**
	 * By default the hook claims no resource.
	 */
	public boolean onLoadResource( String url){
		return false;
	}
	
	protected boolean isFlashEnabled(){
		return true;
	}

	protected boolean isBackHistoryEnabled() {
		return false;
	}
	
	/**
	 * Generates an {@link Intent} which starts an {@link WebViewActivity}
	 * activity with a web page whose url is given in param.
	 * 
	 * @param context
	 *            The context to start the activity from
	 * @param webPageUrl
	 *            The url of the web page to show
	 * @param login
	 *            Whether the page is shown with the login user agent
	 * @return An intent whose component is a {@link WebViewActivity} and which
	 *         can be started using
	 *         {@link android.app.Activity#startActivity(android.content.Intent)}.
	 */
	public static Intent getIntent(Context context, String webPageUrl, boolean login) {
		// onCreate and loadUrl read these extras back when the activity starts.
		Intent i = new Intent(context, WebViewActivity.class);
		i.putExtra(EXTRA_WEBSITE_URL, webPageUrl);
		i.putExtra(EXTRA_LOGIN, login);
		return i;
	}
}
