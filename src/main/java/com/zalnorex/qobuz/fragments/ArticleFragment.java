/*
 * Shows one article, fetched by the id in the fragment arguments through the base class's request
 * flow, then fills the header image, title, dated subtitle, HTML body and a grid of related albums
 * from a second request. The body HTML is rewritten so inline images and video frames become
 * standalone image paragraphs. Html.fromHtml gets transparent placeholders, and ImageLoadTask then
 * downloads each image in the background, swaps its span in the shared htmlSpannable and puts the
 * text back on the UI thread. The article and related response stay in fields so onViewCreated can
 * rebuild the views from them when the view is recreated. onDestroy cancels the image task,
 * recycles pooled bitmaps and drops view references.
 */
package com.zalnorex.qobuz.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.requests.GetArticleRelatedContentRequest;
import com.zalnorex.qobuz.web.requests.GetArticleRequest;
import com.zalnorex.qobuz.web.responses.GetArticleRelatedContentResponse;
import com.zalnorex.qobuz.web.responses.GetArticleResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public class ArticleFragment extends AbstractRequestBasedFragment<GetArticleResponse> implements RefreshTitle {
	
	/**
	 * Argument keys: the id is read by getArticleId, and the category name is the subtitle
	 * fallback until the article has loaded.
	 */
	public static final String ARG_ARTICLE_ID = "articleId";
	public static final String ARG_ARTICLE_CATEGORY_NAME = "categoryName";
	
	/**
	 * Mutable parsed body. setArticle writes it on the UI thread, ImageLoadTask swaps its image
	 * spans in the background, and onPostExecute shows it again.
	 */
	private SpannableStringBuilder htmlSpannable;
	
	/**
	 * Bitmaps decoded by ImageLoadTask, recycled in onDestroy.
	 */
	ArrayList<Bitmap> mBitmapPool = new ArrayList<Bitmap>();
	
	private View mProgress;
	private View mEmptyContent;
	private View mEmptyView;
	private View mContent;
	TextView mContentView;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onRequestCompleted(QobuzRequest<GetArticleResponse> request, boolean lastPage) {
		super.onRequestCompleted(request, lastPage);
		this.article = request.getResult();
		
		// On API levels above 16, publishes the article URL as the NFC push message for this
		// activity, so a device tapped against it receives the link. Nothing is published when the
		// device has no NFC adapter.
		if (article != null) {
			if (Build.VERSION.SDK_INT > 16) {
				android.nfc.NdefRecord urlP = new android.nfc.NdefRecord(
		                NdefRecord.TNF_ABSOLUTE_URI,
		                article.url.getBytes(Charset.forName("US-ASCII")),
		                new byte[0],
		                new byte[0]);
				
				android.nfc.NdefRecord r = NdefRecord.createUri(article.url);
				NdefMessage msg = new NdefMessage(new NdefRecord[] {r });
				NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());
				if (nfc != null)
					nfc.setNdefPushMessage(msg, getActivity());
			}
		}
		
		
		
		// A null result shows the empty layout with the spinner hidden, the same state as a failed
		// request.
		if (article == null) {
			mEmptyView.setVisibility(View.VISIBLE);
			mContent.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.INVISIBLE);
			mEmptyContent.setVisibility(View.VISIBLE);
			// error: empty magazine
		} else {
			// Related content is requested first because it needs article.id and clears the rows
			// of any earlier load; setArticle then fills the main views.
			requestRelatedContent();
			setArticle(getView(), article);
		}
		// The host activity is told to refresh whether or not an article arrived.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).refreshFragments(false, true);
		}
		
	}
	
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The screen view carries the article id, so the arguments must already be set when the
		// fragment attaches.
		Analytics.getInstance(activity.getApplicationContext()).sendView(IAnalytics.Screen.ARTICLE, getArticleId());
	}



	/**
	 * Clears the related-album rows of any previous load, then starts a request for albums linked
	 * to the current article. The callbacks do nothing if the fragment's view is gone by the time
	 * the response arrives.
	 */
	public void requestRelatedContent() {
		
		LinearLayout linear = (LinearLayout) getView().findViewById(R.id.linearlayout_in_this_article);
		// Keeps only the first child, so reloading the article doesn't stack old album rows under
		// the new ones.
		if (linear.getChildCount() > 1) {
			View v = linear.getChildAt(0);
			linear.removeAllViews();
			linear.addView(v);
		}
		GetArticleRelatedContentRequest requestRelated = new GetArticleRelatedContentRequest(ArticleFragment.this.getActivity(),
				new QobuzRequest.QobuzRequestListener<GetArticleRelatedContentResponse>() {

					@Override
					public void onRequestCompleted(QobuzRequest<GetArticleRelatedContentResponse> request, boolean lastPage) {
						if (ArticleFragment.this.getView() != null) {
							if (request.getResult() != null && request.getResult().albums != null && request.getResult().albums.length > 0) {
								getView().findViewById(R.id.linearlayout_in_this_article).setVisibility(View.VISIBLE);
								((TextView) getView().findViewById(R.id.textView_header)).setText(R.string.article_related);
								// Cached so onViewCreated can redraw the albums without asking
								// again.
								ArticleFragment.this.relatedContent = request.getResult();
								setRelatedAlbumContent(request.getResult());
							} else {
								getView().findViewById(R.id.linearlayout_in_this_article).setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onRequestFailed(QobuzRequest<GetArticleRelatedContentResponse> request) {
							if (ArticleFragment.this.getView() != null) {
								getView().findViewById(R.id.linearlayout_in_this_article).setVisibility(View.GONE);
							}
					}

					@Override
					public boolean onRequestNotification(QobuzRequest<GetArticleRelatedContentResponse> request, QobuzRequest.RequestNotification notification) {
						return false;
					}
		}, article.id);
		requestRelated.execute();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEmptyView = view.findViewById(android.R.id.empty);
		mEmptyContent = view.findViewById(R.id.layout_empty);
		mProgress = view.findViewById(R.id.progressBar);
		mContent = view.findViewById(R.id.content);
		
		// The empty layout is configured before any visibility below decides whether it shows.
		configureEmptyState();
		// setRelatedAlbumContent inflates its rows with this inflater, so it must be set before
		// that method runs.
		mInflater = LayoutInflater.from(getActivity());
		// The article field outlives the view, so a recreated view is filled from it directly.
		// Related albums are reused if already fetched and requested otherwise.
		if (article != null) {
			mEmptyView.setVisibility(View.INVISIBLE);
			mContent.setVisibility(View.VISIBLE);
			setArticle(view, article);
			if (relatedContent != null) {
				if (relatedContent.albums != null && relatedContent.albums.length > 0) {
					getView().findViewById(R.id.linearlayout_in_this_article).setVisibility(View.VISIBLE);
					((TextView) getView().findViewById(R.id.textView_header)).setText(R.string.article_related);
					setRelatedAlbumContent(relatedContent);
				} else {
					getView().findViewById(R.id.linearlayout_in_this_article).setVisibility(View.GONE);
				}
				
			} else {
				requestRelatedContent();
			}
		} else {
			// No article yet: the empty container shows only the spinner while the request runs.
			mContent.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			mEmptyContent.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt a download in progress. A cancelled task skips onPostExecute,
		// so it won't touch the cleared views.
		if (mImageLoadingTask != null && mImageLoadingTask.getStatus() != AsyncTask.Status.FINISHED) {
			mImageLoadingTask.cancel(true);
		}
		
		// Clears the text first so the view no longer draws spans backed by the bitmaps recycled
		// below.
		if( mContentView != null) {
			mContentView.setText(null);
		}
		
		if( mBitmapPool != null) {
			for (Bitmap bmp : mBitmapPool) {
				bmp.recycle();
			}
		}
	
		
		mContent = null;
		mEmptyView = null;
		mProgress = null;
		mEmptyContent = null;
		mContentView  = null;
		
	}
	
	LayoutInflater mInflater;
	
	Article article;
	/**
	 * A failed request shows the same empty layout as a null article.
	 */
	@Override
	public void onRequestFailed(QobuzRequest<GetArticleResponse> request) {
		super.onRequestFailed(request);
		mEmptyView.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(View.INVISIBLE);
		mEmptyContent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets up the empty layout to show only the magazine icon and title, hiding the spacer,
	 * header, description and button.
	 */
	private void configureEmptyState() {
		ImageView imageView = (ImageView) mEmptyContent.findViewById(R.id.imageView_icon);
		View spacer = mEmptyContent.findViewById(R.id.spacer);
		imageView.setVisibility(View.VISIBLE);
		spacer.setVisibility(View.GONE);
		imageView.setImageResource(R.drawable.icon_empty_magazine);
		TextView titleView = (TextView) mEmptyContent.findViewById(R.id.textView_title);
		String titleString = getString(R.string.empty_title_article);
		titleView.setText(titleString);
		TextView headerView = (TextView) mEmptyContent.findViewById(R.id.textView_header);
		headerView.setVisibility(View.GONE);
		TextView descriptionView = (TextView) mEmptyContent.findViewById(R.id.textView_description);
		descriptionView.setVisibility(View.GONE);

		Button button = (Button) mEmptyContent.findViewById(R.id.button);
		button.setVisibility(View.GONE);
	}

	private AsyncTask<Void, Void, Void > mImageLoadingTask;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setArticle(View view, final Article article) {
		// Both callers can get here after the fragment has lost its activity or view, so this
		// guard stops null lookups.
		if (getActivity() == null || view == null) {
			return;
		}
		view.findViewById(R.id.menu_share).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				article.share(getActivity());
			}
		});
		mEmptyView.setVisibility(View.INVISIBLE);
		mContent.setVisibility(View.VISIBLE);
		
		ImageView header = (ImageView) view.findViewById(R.id.imageView_photo);
		ImageLoader.getInstance().displayImage(article.image, header);

		TextView title = (TextView) view.findViewById(R.id.textview_title);
		title.setText(article.getTitle());

		TextView subtitle = (TextView) view.findViewById(R.id.textview_subtitle);
		// The date pattern comes from resources and is formatted in the device's current locale.
		SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.article_date_format), getActivity().getResources().getConfiguration().locale);
		subtitle.setText(getString(R.string.article_subtitle, article.category, article.author, formatter.format(article.getPublishDate())));

		mContentView = (TextView) view.findViewById(R.id.textview_content);
		mContentView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Wraps each self-closing img tag in its own paragraph so it sits on a separate line. For
		// example, <img src="a.jpg" /> becomes <p><img src="a.jpg" /></p>. Tags written without
		// the space before "/>" are not matched.
		String regex = "<img .*? />";
		String youtubized = article.content.replaceAll(regex, "<p>$0</p>");
		
		// The custom youtube tag holds a video id. For example, <youtube>abc</youtube> becomes a
		// link to the watch page for abc wrapping the thumbnail image at
		// img.youtube.com/vi/abc/0.jpg.
		regex = "<youtube>(.*?)</youtube>";
		youtubized = youtubized.replaceAll(regex, "<p><a href=\"http://www.youtube.com/watch?v=$1\"><img src=\"http://img.youtube.com/vi/$1/0.jpg\" /></a></p>");

		// For YouTube embed iframes, the id is taken between "/embed/" and the first "?", so only
		// embeds whose src carries a query string are matched. They become the same
		// link-plus-thumbnail form.
		regex = "<iframe .*?src=\".*?www.youtube.com/embed/(.*?)\\?.*?\".*?>.*?</iframe>";
		youtubized = youtubized.replaceAll(regex, "<p><a href=\"http://www.youtube.com/watch?v=$1\"><img src=\"http://img.youtube.com/vi/$1/0.jpg\" /></a></p>");

		// Runs after the YouTube rule, so any remaining iframe becomes a link to its src with a
		// marker image source. ImageLoadTask recognizes that marker and draws a bundled picture
		// instead of downloading.
		regex = "<iframe .*?src=\"(.*?)\".*?>.*?</iframe>";
		youtubized = youtubized.replaceAll(regex, "<p><a href=\"$1\"><img src=\"http://vimeoimghack.com\" align=\"middle\" /><br/></a></p>");
		
		// images are placeholders here; ImageLoadTask replaces them once downloaded
		Spanned spanned = Html.fromHtml(youtubized, new Html.ImageGetter() {
			
			@Override
			public Drawable getDrawable(String source) {
				
				// The placeholder has no intrinsic size, so images take no space until the task
				// replaces them. The span still keeps its source URL for the download.
				return new ColorDrawable(Color.TRANSPARENT);
			}
		}, null);
		

		// A SpannableStringBuilder is needed so spans can be removed and set later. Any other
		// Spanned is copied into one.
		if (spanned instanceof SpannableStringBuilder) {
			htmlSpannable = (SpannableStringBuilder) spanned;
		} else {
			htmlSpannable = new SpannableStringBuilder(spanned);
		}
		mContentView.setText(htmlSpannable);
		
		// Each call makes a new task, and only the latest one is kept for cancellation in
		// onDestroy.
		mImageLoadingTask = new ImageLoadTask();
	    Executor executor = Utils.getAsyncTaskExecutor();
	    // Uses the executor from Utils on Honeycomb and later when one is available, and the
	    // default execute otherwise.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && executor != null) {
	        if (executor != null) {
	        	mImageLoadingTask.executeOnExecutor(executor, new Void[] { (Void)null });
	        }
	    } else {
	    	mImageLoadingTask.execute(new Void[] { (Void)null });
	    }

		
		Button podcastButton = (Button) getView().findViewById(R.id.button_podcast); 
		// The button stays visible only when the article has podcast audio files. Otherwise it is
		// hidden.
		if (article.podcasts != null && article.podcasts.audioFiles != null) {
			podcastButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent podIntent = new Intent(Intent.ACTION_VIEW);
					// The mp3 path is appended to the site host and opened with any app that
					// handles audio/mp3. A toast appears if no such app exists.
					podIntent.setDataAndType( Uri.parse("http://www.qobuz.com" + article.podcasts.audioFiles.mp3), "audio/mp3");
					try {
						getActivity().startActivity(podIntent);
					} catch (ActivityNotFoundException e) {
						QobuzUtils.showToast("Aucune application n'a été trouvé", getActivity(), Toast.LENGTH_SHORT);
					}
				}
			});
		} else {
			podcastButton.setVisibility(View.GONE);
		}
	}


	@Override
	public QobuzRequest<GetArticleResponse> getRequest(boolean userAction) {
		String articleId = getArticleId();	
		return new GetArticleRequest(getActivity().getApplicationContext(), this, articleId, false);
	}

	public String getArticleId() {
		return getArguments().getString(ARG_ARTICLE_ID);
	}
	
	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_article;
	}
	
	/**
	 * The view holder for a row view
	 */
	private class RowViewHolder {
		/**
		 * The holders for items
		 */
		public final ArrayList<CardViewHolder> items;

		/**
		 * Create the view holder on a row view
		 * 
		 * @param cell The cell view to maintain a view holder for
		 */
		public RowViewHolder(final ViewGroup cell) {
			// Makes one CardViewHolder per child of the row, in child order, and stores itself
			// under tag_holder so setRelatedAlbumContent can find the cards by position.
			items = new ArrayList<ArticleFragment.CardViewHolder>(cell.getChildCount());
			for (int d = 0; d < cell.getChildCount(); d++) {
				View child = cell.getChildAt(d);
				items.add(new CardViewHolder(child, d, cell));
			}
			cell.setTag(R.id.tag_holder, this);
		}
	}
	
	/**
	 * The view holder for an album card view
	 */
	private class CardViewHolder {
		/**
		 * The cover view
		 */
		public final ImageView cover;
		
		/**
		 * {@link TextView} used to display album title
		 */
		public final TextView title;

		/**
		 * The subtitle view
		 */
		public final TextView subtitle;

		/**
		 * Instantiate the card view holder.
		 * 
		 * @param card The card view to maintain views for
		 * @param index The index of the card
		 * @param parent The row parent view
		 */
		public CardViewHolder(final View card, final int index, final View parent) {
			// Each card hides its favorite and context controls, so the related albums show only
			// cover, title and artist.
			card.findViewById(R.id.imageView_favorite).setVisibility(View.INVISIBLE);
			card.findViewById(R.id.button_context).setVisibility(View.INVISIBLE);
			title = (TextView) card.findViewById(R.id.textView_album_name);
			subtitle = (TextView) card.findViewById(R.id.textView_artist_name);
			cover = (ImageView) card.findViewById(R.id.imageView_cover);

		}
	}

	
	
	/**
	 * currentRow and position track the row being filled and the next free card in it. They carry
	 * state only through one setRelatedAlbumContent call.
	 */
	ViewGroup currentRow;
	int position = 0;
	 private GetArticleRelatedContentResponse relatedContent;
	/**
	 * Lays the albums into inflated rows of cards, filling each row before starting the next. For
	 * example, with three cards per row and five albums, the first row takes three albums and the
	 * second takes two, and its third card is made invisible.
	 */
	void setRelatedAlbumContent(GetArticleRelatedContentResponse singleAlbumResponse) {
		LinearLayout linear = (LinearLayout) getView().findViewById(R.id.linearlayout_in_this_article);
		
			for (final Album album : singleAlbumResponse.albums) {
				if (currentRow == null) {
					mInflater.inflate(R.layout.cell_generic_album_row, linear);
					// inflate with a root attaches the new row to linear and returns linear, so
					// the new row is fetched as its last child.
					currentRow = (ViewGroup) linear.getChildAt(linear.getChildCount() -1);
					new RowViewHolder(currentRow);
					position = 0;
				}

				RowViewHolder holder = (RowViewHolder) currentRow.getTag(R.id.tag_holder);
				CardViewHolder cardHolder = holder.items.get(position);
				// The cover is loaded only when a large cover URL exists.
				if (album.cover != null && album.cover.large != null)
					ImageLoader.getInstance().displayImage(album.cover.large, cardHolder.cover);
				cardHolder.title.setText(album.title);
				cardHolder.subtitle.setText(album.artist.name);


				
				currentRow.getChildAt(position).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.IN_THE_ARTICLE, IAnalytics.Action.OPEN, "album", null);
						MainActivity.showAlbumDetails(getActivity(), album.id);
					}
				});
				
				position++;
				// A full row clears currentRow, so the next album inflates a new row and resets
				// position to 0.
				if (position == currentRow.getChildCount()) {
					currentRow = null;
				}
			}
		QobuzUtils.setActivityProgress(getActivity(), false);
		// Hides the unused cards of a partly filled last row. INVISIBLE keeps their width, so the
		// filled cards keep their size.
		if (currentRow != null) {
			for (int i = position; i < currentRow.getChildCount(); i++) {
				currentRow.getChildAt(i).setVisibility(View.INVISIBLE);
			}
		}

		// Reset so a later call starts on a fresh row instead of continuing this one.
		currentRow = null;
	}

	
	@Override
	public String getTitle(Context ctx) {
		String title;
		// In dual-pane layouts the category becomes the title when known. Otherwise the default
		// article title is used.
		if (Configuration.isDualPane(ctx)) {
			title = getSubtitle(ctx);
			if (title != null) {
				return title;
			}
		}
		title = ctx.getString(R.string.article_default_title);
		return title;
	}

	@Override
	public String getSubtitle(Context ctx) {
		String subTitle;

		// Uses the loaded article's category, or the category passed in the arguments before it
		// loads. This can be null if neither is set.
		if (article != null) {
			subTitle = article.category;
		} else {
			subTitle = getArguments().getString(ARG_ARTICLE_CATEGORY_NAME);
		}

		return subTitle;
	}

	
	private class ImageLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled on the UI thread in onPreExecute and read in doInBackground to fit images to the
		 * screen width.
		 */
		DisplayMetrics metrics;
		ImageLoadTask () {
			metrics = new DisplayMetrics();
		}
		
		@Override 
		protected void onPreExecute() {
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Walks every placeholder ImageSpan from the parse, building one sized drawable per
			// source.
			ImageSpan[] spans = htmlSpannable.getSpans(0, htmlSpannable.length(), ImageSpan.class);
			for (ImageSpan img : spans) {
				try {
					URL url = new URL(img.getSource());
					Bitmap bmp;
					BitmapDrawable bmpd;
					Drawable d;
					// Marker source from the iframe rewrite: no download, just the bundled podcast
					// picture with a centered play icon on top.
					if(url.toString().contains("http://vimeoimghack.com")) {
						// non-YouTube video: generic podcast picture with a play icon on top
						bmpd = (BitmapDrawable) getResources().getDrawable(R.drawable.qobuz_podcast);
						BitmapDrawable icond = (BitmapDrawable) getResources().getDrawable(R.drawable.play_icon);
						icond.setGravity(Gravity.CENTER);
						d = new LayerDrawable(new Drawable[] {
								bmpd,
								icond
						});
					} else {
						bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
						// Downloaded bitmaps are kept here only so onDestroy can recycle them. Data
						// that doesn't decode gives no bitmap.
						if (bmp != null) {
							mBitmapPool.add(bmp);
						}
				        bmpd = new BitmapDrawable(getResources(), bmp);
				        // YouTube thumbnails get a centered play icon layered over the downloaded
				        // image.
				        if (url.toString().contains("youtube")) {
				        	BitmapDrawable icond = (BitmapDrawable) getResources().getDrawable(R.drawable.play_icon);
				        	icond.setGravity(Gravity.CENTER);
				        	d = new LayerDrawable(new Drawable[] {
									bmpd,
									icond
								});
				        } else {
				        	d = bmpd;
				        }
					}
					int width;
					int height;
					
					// Size is the base image's intrinsic size times screen density. For example,
					// 400x300 at density 2 gives 800x600. On a 720-pixel-wide screen that is too
					// wide, so the width becomes 720 and the height 300*720/400 = 540 using the
					// drawable's intrinsic size.
					int originalWidthScaled = (int)(bmpd.getIntrinsicWidth() * metrics.density);
					int originalHeightScaled = (int)(bmpd.getIntrinsicHeight() * metrics.density);
					
					
					if (originalWidthScaled > metrics.widthPixels) {
						height = (d.getIntrinsicHeight() * metrics.widthPixels) / (d.getIntrinsicWidth());
						width = metrics.widthPixels;
					} else {
						height = originalHeightScaled;
						width =  originalWidthScaled;
					}
					
					
			        d.setBounds(0, 0, width, height);
			        ImageSpan newImg = new ImageSpan(d, img.getSource());
			        int start = htmlSpannable.getSpanStart(img);
			        int end = htmlSpannable.getSpanEnd(img);
			        // A negative offset means the placeholder is no longer in the text. The task
			        // then stops early, and onPostExecute still shows what was replaced so far.
			        if (start >= 0 && end >= 0) {
			        	htmlSpannable.removeSpan(img);
			        	htmlSpannable.setSpan(newImg, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			        } else {
			        	return null;
			        }
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Setting the text again makes the TextView lay out the new image spans with their
			// bounds.
			mContentView.setText(htmlSpannable);
		}
		
	}

	
	@Override
	public void refresh(boolean userAction) {
			// Only user-triggered refreshes are logged and passed to the base class. Other refresh
			// calls do nothing here.
			if (userAction && getActivity() != null) {
				Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.ARTICLE_DETAILS, IAnalytics.Action.REFRESH, null, null);
				super.refresh(userAction);
			}
	}
}
