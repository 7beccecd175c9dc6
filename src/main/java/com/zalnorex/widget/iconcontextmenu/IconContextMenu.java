package com.zalnorex.widget.iconcontextmenu;

import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.widget.R;

/**
 * A context menu shown as a dialog listing the visible items of a {@link MenuBuilder}, each with its icon and title.<br/>
 * The menu is filled through {@link #getMenu()} (usually with a {@link android.view.MenuInflater}), given a title and an info object, then
 * shown. The chosen item is handed to the {@link IconContextItemSelectedListener} along with the info object.
 */
public class IconContextMenu {

	/**
	 * Listener notified when an item of the menu is chosen
	 */
	public interface IconContextItemSelectedListener {

		/**
		 * @param item the chosen item
		 * @param info the object given to {@link IconContextMenu#setInfo(Object)}
		 */
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	private final Context mContext;
	private final MenuBuilder mMenu;
	private CharSequence mTitle;
	private Drawable mTitleIcon;
	private View mTitleView;
	private Object mInfo;
	private IconContextItemSelectedListener mListener;
	private DialogInterface.OnDismissListener mDismissListener;
	private DialogInterface.OnCancelListener mCancelListener;

	/**
	 * @param context the context the dialog is shown in (an activity)
	 * @param menu    the menu holding the items
	 */
	public IconContextMenu(Context context, MenuBuilder menu) {
		mContext = context;
		mMenu = menu;
	}

	public MenuBuilder getMenu() {
		return mMenu;
	}

	public void setTitle(CharSequence title) {
		mTitle = title;
	}

	/**
	 * Set the object handed back to the listener with the chosen item
	 */
	public void setInfo(Object info) {
		mInfo = info;
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
		mListener = listener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mCancelListener = listener;
	}

	/**
	 * Show the dialog. A menu without any visible item shows nothing, as a platform context menu does.
	 */
	public void show() {
		final List<MenuItem> items = mMenu.getVisibleItems();
		if (items.isEmpty()) {
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (mTitleView != null) {
			builder.setCustomTitle(mTitleView);
		} else {
			builder.setTitle(mTitle);
			builder.setIcon(mTitleIcon);
		}
		builder.setAdapter(new MenuAdapter(items), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onItemChosen(items.get(which));
			}
		});
		builder.setOnCancelListener(mCancelListener);

		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				if (mMenu.mDialog == d) {
					mMenu.mDialog = null;
				}
				if (mDismissListener != null) {
					mDismissListener.onDismiss(d);
				}
			}
		});
		mMenu.mDialog = dialog;
		dialog.show();
	}

	private void onItemChosen(MenuItem item) {
		if (item.hasSubMenu()) {
			// A sub menu opens in its own dialog, with the same info and listeners
			final MenuBuilder.SubMenuBuilder subMenu = (MenuBuilder.SubMenuBuilder) item.getSubMenu();
			final IconContextMenu subContextMenu = new IconContextMenu(mContext, subMenu);
			subContextMenu.mTitle = subMenu.getHeaderTitle();
			subContextMenu.mTitleIcon = subMenu.getHeaderIcon();
			subContextMenu.mTitleView = subMenu.getHeaderView();
			subContextMenu.mInfo = mInfo;
			subContextMenu.mListener = mListener;
			subContextMenu.mDismissListener = mDismissListener;
			subContextMenu.mCancelListener = mCancelListener;
			subContextMenu.show();
			return;
		}

		// The item's own click listener comes first, as for a platform menu item
		if (item instanceof MenuBuilder.Item && ((MenuBuilder.Item) item).invokeClickListener()) {
			return;
		}
		if (mListener != null) {
			mListener.onIconContextItemSelected(item, mInfo);
		}
	}

	/**
	 * The rows of the dialog: one icm_menu_item layout per visible item
	 */
	private class MenuAdapter extends BaseAdapter {

		private final List<MenuItem> mItems;

		MenuAdapter(List<MenuItem> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public MenuItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position).getItemId();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return mItems.get(position).isEnabled();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(mContext).inflate(R.layout.icm_menu_item, parent, false);
			}
			final MenuItem item = getItem(position);

			final ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
			final Drawable drawable = item.getIcon();
			icon.setImageDrawable(drawable);
			icon.setVisibility(drawable != null ? View.VISIBLE : View.GONE);

			final TextView title = (TextView) row.findViewById(android.R.id.title);
			title.setText(item.getTitle());

			row.setEnabled(item.isEnabled());
			return row;
		}
	}
}
