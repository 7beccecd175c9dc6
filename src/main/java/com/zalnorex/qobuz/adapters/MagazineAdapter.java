/*
 * Builds a vertical list in which each row is one rubric, showing its title and a horizontal strip
 * of article cards taken from a map of article lists keyed by rubric id. The outer getView reuses
 * or creates one inner MagazineRowAdapter per row. That inner adapter reads the shared mArticles
 * map each time it counts or fetches items, so changes to the map show up on the next refresh
 * without a new adapter. Clicks on inner cells are routed by view tags to one of two optional
 * listeners: a 'more' cell asks for more articles of the rubric, and an article card asks for its
 * detail view.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.fragments.ArticleFragment;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.entities.Rubric;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.checkablelayout.CheckableFrameLayout;
import com.zalnorex.widget.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MagazineAdapter extends BaseAdapter {

	/**
	 * View-type codes stored under the tag_view_type tag of each inner cell; the click listener
	 * reads the same tag to decide which listener to call.
	 */
	static final int TYPE_ARTICLE = 1;
	static final int TYPE_MORE = 2;

	/**
	 * Article lists keyed by rubric id, shared by reference with every row adapter, which reads
	 * the map on each count and lookup.
	 */
	protected HashMap<Long, ArrayList<Article>> mArticles;
	protected ArrayList<Rubric> mRubrics;
	private final Context mContext;

	private OnShowMoreClickListener mOnShowMoreClickListener;
	private OnShowArticleDetailRequested mOnShowArticleDetailRequested;

	LayoutInflater mInflater;

	public MagazineAdapter(Context context, ArrayList<Rubric> rubrics, HashMap<Long, ArrayList<Article>> articles) {
		mInflater = LayoutInflater.from(context);
		mRubrics = rubrics;
		mArticles = articles;
		mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View cell = convertView;

		// A recycled row view is reused; only a missing one is inflated from the layout.
		if (cell == null) {
			cell = mInflater.inflate(R.layout.cell_horizontal_list_magazine, null);
		}

		HorizontalListView list = (HorizontalListView) cell.findViewById(R.id.list);

		// title setup
		TextView title = (TextView) cell.findViewById(R.id.textView_header);
		title.setText(getItem(position).title);

		// articles setup
		MagazineRowAdapter adapter = (MagazineRowAdapter) list.getAdapter();
		final Long rubricId = mRubrics.get(position).id;

		// A recycled row may still hold the row adapter of another rubric, so a new adapter and
		// click listener are set when none exists or the rubric id differs; otherwise the existing
		// adapter is told its data may have changed and the list is redrawn.
		if (adapter == null || adapter.getRubric().id != rubricId) {
			adapter = new MagazineRowAdapter(mContext, mRubrics.get(position));
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					// The view type tag was set when the cell was inflated. A 'more' cell reports
					// the row's rubric id; any other cell reports the article id stored under
					// tag_item_id, together with the rubric title and id. Listeners are read at
					// click time, so they may be set after the views are built.
					if ((Integer) view.getTag(R.id.tag_view_type) == TYPE_MORE) {
						if (mOnShowMoreClickListener != null) {
							Long rubrickId = ((MagazineRowAdapter) list.getAdapter()).mRubric.id;
							mOnShowMoreClickListener.onShowMore(rubrickId);
						}

					} else {
						String tag = (String) view.getTag(R.id.tag_item_id);
						C4MLog.d("Debug", "tag" + tag);
						if (mOnShowArticleDetailRequested != null) {
							mOnShowArticleDetailRequested.onShowArticle(tag, ((MagazineRowAdapter) list.getAdapter()).mRubric.title,
									((MagazineRowAdapter) list.getAdapter()).mRubric.id);
						}
					}
				}
			});
		} else {
			adapter.notifyDataSetChanged();
			list.postInvalidate();
		}

		return cell;
	}

	@Override
	public int getCount() {
		return mRubrics.size();
	}

	@Override
	public Rubric getItem(int position) {
		return mRubrics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are never enabled, so the outer list does not treat a whole row as selectable;
		// clicks are handled by each row's horizontal list instead.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Row adapter for one rubric: its items are that rubric's loaded articles, followed by one
	 * extra 'more' cell while fewer than min(totalArticles, 50) are loaded.
	 */
	private class MagazineRowAdapter extends ArrayAdapter<Article> {

		Context mContext;
		Rubric mRubric;
		LayoutInflater mInflater;

		public MagazineRowAdapter(Context c, Rubric rubric) {
			super(c, R.layout.cell_magazine_article_card, R.id.textView_title);
			mContext = c;
			mRubric = rubric;
			mInflater = LayoutInflater.from(c);
		}

		/** Sets rubric and returns if the new one is different from the old one **/
		public boolean setRubric(Rubric rubric) {
			boolean changed = mRubric != rubric;
			mRubric = rubric;
			return changed;
		}

		public Rubric getRubric() {
			return mRubric;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;

			final int type = getItemViewType(position);
			// A recycled cell of the other type cannot be reused, so a new one is inflated when
			// none exists or its stored type differs.
			if (cell == null || ((Integer) cell.getTag(R.id.tag_view_type)) != type) {
				switch (type) {
				case TYPE_ARTICLE:
					cell = mInflater.inflate(R.layout.cell_magazine_article_card, null);
					cell.setTag(R.id.tag_view_type, type);
					break;
				case TYPE_MORE:
					cell = mInflater.inflate(R.layout.button_more_horizontal_magazine, null);
					cell.setTag(R.id.tag_view_type, type);
					new ArticleViewHolder(cell);
					break;

				default:
					break;
				}

			}

			if (type == TYPE_ARTICLE) {
				ArticleViewHolder holder = (ArticleViewHolder) cell.getTag(R.id.tag_holder);
				// An article card gets its holder on first use; the holder constructor stores
				// itself under tag_holder so later reuse finds it.
				if (holder == null) {
					holder = new ArticleViewHolder(cell);
				}

				Article article = getItem(position);
				// The article id is kept on the view so the click listener can pass it on.
				cell.setTag(R.id.tag_item_id, article.id);
				holder.title.setText(article.getTitle());
				// Dates use the pattern from the magazine_date_format string resource in the
				// device's configured locale.
				SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.magazine_date_format),
						mContext.getResources().getConfiguration().locale);
				holder.subtitle.setText(sdf.format(article.getPublishDate()));

				ImageLoader.getInstance().displayImage(article.image, holder.photo);

				// set checkable
				((CheckableFrameLayout) cell).setChecked(false);
				if (Configuration.isDualPane(mContext)) {
					if (mContext instanceof MainActivity) {
						Fragment f = ((MainActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack);
						if (f instanceof ArticleFragment) {
							String fragmentId = ((ArticleFragment) f).getArticleId();
							if (fragmentId == null ? article.id == null : fragmentId.equals(article.id)) {
								((CheckableFrameLayout) cell).setChecked(true);
							}
						}
					}
				}
			}
			return cell;
		}

		@Override
		public int getItemViewType(int position) {
			// With a single view type every position is an article; otherwise the position just
			// past the last loaded article is the 'more' cell. Example: 20 loaded articles of 120
			// gives positions 0 to 19 as articles and 20 as 'more'.
			return getViewTypeCount() == 1 ? TYPE_ARTICLE : (position == mArticles.get(mRubric.id).size() ? TYPE_MORE : TYPE_ARTICLE);
		}

		@Override
		public int getViewTypeCount() {
			// Returns 2 when a 'more' cell is shown (fewer loaded articles than the capped total),
			// 1 when all are loaded, and 0 when the rubric or its article list is missing.
			int nbDisplayed = 0;
			if (mRubric != null && mArticles != null && mArticles.get(mRubric.id) != null) {
				int max = mRubric.totalArticles > 50 ? 50 : mRubric.totalArticles;
				int curNumber = mArticles.get(mRubric.id).size();
				if (curNumber < max) {
					nbDisplayed = 2;
				} else {
					nbDisplayed = 1;
				}
			}
			return nbDisplayed;
		}

		@Override
		public int getCount() {
			int nbDisplayed = 0;
			if (mArticles.get(mRubric.id) != null) {
				// The total is capped at 50. A rubric with 120 articles and 50 loaded shows
				// exactly 50 cells and no 'more' cell, while the same rubric with 20 loaded shows
				// 21.
				int max = mRubric.totalArticles > 50 ? 50 : mRubric.totalArticles;
				int curNumber = mArticles.get(mRubric.id).size();
				if (curNumber < max) {
					nbDisplayed = curNumber + 1;
				} else {
					nbDisplayed = curNumber;
				}
			}
			return nbDisplayed;
		}

		@Override
		public Article getItem(int position) {
			// Only valid for article positions; the 'more' position lies past the end of the list.
			Article article = mArticles.get(mRubric.id).get(position);
			return article;
		}
	}

	public void setOnShowMoreClickListener(OnShowMoreClickListener onShowMoreClickListener) {
		mOnShowMoreClickListener = onShowMoreClickListener;
	}

	/**
	 * Notified when the "more" cell at the end of a rubric row is clicked.
	 */
	public interface OnShowMoreClickListener {
		public void onShowMore(Long rubricId);
	}

	public void setOnShowArticleDetailRequested(OnShowArticleDetailRequested onShowArticleDetailRequested) {
		mOnShowArticleDetailRequested = onShowArticleDetailRequested;
	}

	public interface OnShowArticleDetailRequested {
		public void onShowArticle(String articleId, String rubricTitle, Long rubricId);
	}

	/**
	 * Caches the photo, title and subtitle views of a card and attaches itself to the view under
	 * tag_holder.
	 */
	protected class ArticleViewHolder {
		ImageView photo;
		TextView title;
		TextView subtitle;

		public ArticleViewHolder(View v) {
			photo = (ImageView) v.findViewById(R.id.imageView_photo);
			title = (TextView) v.findViewById(R.id.textView_title);
			subtitle = (TextView) v.findViewById(R.id.textView_subtitle);
			v.setTag(R.id.tag_holder, this);
		}
	}

}
