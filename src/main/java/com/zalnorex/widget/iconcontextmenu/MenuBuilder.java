/*
 * Implements a Menu that the platform MenuInflater or code can fill, keeping Item objects in one
 * list ordered by their order value, for IconContextMenu to show. Sub menus are SubMenuBuilder
 * instances hung on an Item of the parent; closing a sub menu or setting its qwerty mode also
 * reaches the parent. The mDialog field is shared with IconContextMenu: show() sets it, and
 * close() dismisses and clears it. Shortcut keys and identifier actions go through
 * performItemAction, which runs the item's click listener first and then starts its intent.
 * Exclusive checkable groups are kept single-checked by setExclusiveItemChecked.
 */
package com.zalnorex.widget.iconcontextmenu;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain {@link Menu} that the platform {@link android.view.MenuInflater} can fill and that an
 * {@link IconContextMenu} shows as a list of icons and titles.<br/>
 * Items are kept sorted by their order value; items of equal order keep the order they were added in.
 */
public class MenuBuilder implements Menu {

	/**
	 * Used for string and drawable resources, the package manager, starting item intents and
	 * inflating action views.
	 */
	private final Context mContext;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	/**
	 * Selects which shortcut findItemForShortcut compares: alphabetic when true, numeric when
	 * false.
	 */
	private boolean mQwertyMode;

	/**
	 * The dialog showing this menu, set by {@link IconContextMenu#show()} so that {@link #close()} can dismiss it
	 */
	DialogInterface mDialog;

	public MenuBuilder(Context context) {
		mContext = context;
	}

	Context getContext() {
		return mContext;
	}

	/**
	 * @return the items that are visible, in menu order
	 */
	List<MenuItem> getVisibleItems() {
		// A fresh list on each call, so later adds or removes in mItems do not shift the rows
		// IconContextMenu indexes by dialog position.
		final ArrayList<MenuItem> visible = new ArrayList<MenuItem>();
		for (Item item : mItems) {
			if (item.isVisible()) {
				visible.add(item);
			}
		}
		return visible;
	}

	/**
	 * Worked example: with orders [0, 0, 2], adding order 1 starts at index 3, steps back past the
	 * 2 and stops at the 0, inserting at index 2 to give [0, 0, 1, 2].
	 */
	private Item addInternal(int groupId, int itemId, int order, CharSequence title) {
		final Item item = new Item(groupId, itemId, order, title);
		// Insert after every item whose order is lower or equal
		int index = mItems.size();
		// The strict comparison stops before equal orders, so a new item lands after every
		// existing item of the same order.
		while (index > 0 && mItems.get(index - 1).getOrder() > order) {
			index--;
		}
		mItems.add(index, item);
		return item;
	}

	private SubMenu addSubMenuInternal(int groupId, int itemId, int order, CharSequence title) {
		final Item item = addInternal(groupId, itemId, order, title);
		// The sub menu's own item stays in this menu, so it is sorted, shown and removed like any
		// other item.
		final SubMenuBuilder subMenu = new SubMenuBuilder(mContext, this, item);
		// Setting this makes hasSubMenu true and lets Item.setTitle keep the sub menu header in
		// step.
		item.mSubMenu = subMenu;
		return subMenu;
	}

	@Override
	public MenuItem add(CharSequence title) {
		// NONE is 0 for group, id and order, so such items sort after the other order-0 items and
		// before any higher order.
		return addInternal(NONE, NONE, NONE, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return addInternal(NONE, NONE, NONE, mContext.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return addInternal(groupId, itemId, order, title);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return addInternal(groupId, itemId, order, mContext.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		return addSubMenuInternal(NONE, NONE, NONE, title);
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		return addSubMenuInternal(NONE, NONE, NONE, mContext.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return addSubMenuInternal(groupId, itemId, order, title);
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		return addSubMenuInternal(groupId, itemId, order, mContext.getString(titleRes));
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
			Intent intent, int flags, MenuItem[] outSpecificItems) {
		final PackageManager pm = mContext.getPackageManager();
		final List<ResolveInfo> infos = pm.queryIntentActivityOptions(caller, specifics, intent, 0);
		// A null result is treated as no match, so the loop below adds nothing.
		final int count = infos != null ? infos.size() : 0;

		// Without FLAG_APPEND_TO_GROUP, every item already in the group is removed before the
		// matches are added.
		if ((flags & FLAG_APPEND_TO_GROUP) == 0) {
			removeGroup(groupId);
		}

		for (int i = 0; i < count; i++) {
			final ResolveInfo ri = infos.get(i);
			// A negative specificIndex means the match came from the general intent; otherwise it
			// came from that entry of specifics. The copy keeps the caller's intent free of the
			// component set next.
			final Intent itemIntent = new Intent(ri.specificIndex < 0 ? intent : specifics[ri.specificIndex]);
			itemIntent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
			final MenuItem item = add(groupId, itemId, order, ri.loadLabel(pm)).setIcon(ri.loadIcon(pm)).setIntent(itemIntent);
			// Only matches from specifics are written back; other slots of the array keep whatever
			// they held.
			if (outSpecificItems != null && ri.specificIndex >= 0) {
				outSpecificItems[ri.specificIndex] = item;
			}
		}
		// The count of resolved activities, which equals the number of items added.
		return count;
	}

	@Override
	public void removeItem(int id) {
		// Only the first item with this id is removed, and sub menus are not searched.
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getItemId() == id) {
				mItems.remove(i);
				return;
			}
		}
	}

	@Override
	public void removeGroup(int groupId) {
		// Walking backwards keeps indices of the remaining items valid after each removal.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.get(i).getGroupId() == groupId) {
				mItems.remove(i);
			}
		}
	}

	@Override
	public void clear() {
		mItems.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		for (Item item : mItems) {
			if (item.getGroupId() == group) {
				// The flag is set on each group item; items already checked stay checked until
				// another item of the group is checked.
				item.mExclusive = exclusive;
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (Item item : mItems) {
			if (item.getGroupId() == group) {
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (Item item : mItems) {
			if (item.getGroupId() == group) {
				item.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems() {
		for (Item item : mItems) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		for (Item item : mItems) {
			if (item.getItemId() == id) {
				return item;
			}
			// Depth first: an item is matched before anything in its own sub menu, so a parent
			// item wins over a sub item with the same id.
			if (item.hasSubMenu()) {
				final MenuItem found = item.getSubMenu().findItem(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	public MenuItem getItem(int index) {
		// Indexes every item, hidden ones included, in order.
		return mItems.get(index);
	}

	@Override
	public void close() {
		// The null check makes a second close, or a close with no dialog shown, do nothing.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		final Item item = findItemForShortcut(keyCode, event);
		// A key with no matching item returns false, but FLAG_ALWAYS_PERFORM_CLOSE still closes
		// the menu.
		final boolean handled = item != null && performItemAction(item);
		if ((flags & FLAG_ALWAYS_PERFORM_CLOSE) != 0) {
			close();
		}
		return handled;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return findItemForShortcut(keyCode, event) != null;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		final MenuItem item = findItem(id);
		// The instanceof test also rejects a null result from findItem.
		final boolean handled = item instanceof Item && performItemAction((Item) item);
		if ((flags & FLAG_ALWAYS_PERFORM_CLOSE) != 0) {
			close();
		}
		return handled;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
		mQwertyMode = isQwerty;
	}

	/**
	 * Find the enabled and visible item whose shortcut (alphabetic in qwerty mode, numeric otherwise) is the key's character
	 */
	private Item findItemForShortcut(int keyCode, KeyEvent event) {
		// The character is taken with the event's meta state so shifted keys give their printed
		// character; a key that prints nothing gives 0 and matches no item.
		final char typed = Character.toLowerCase((char) event.getUnicodeChar(event.getMetaState()));
		if (typed == 0) {
			return null;
		}
		for (Item item : mItems) {
			// Only items of this menu are checked, not those of its sub menus.
			final char shortcut = mQwertyMode ? item.getAlphabeticShortcut() : item.getNumericShortcut();
			if (shortcut != 0 && Character.toLowerCase(shortcut) == typed && item.isEnabled() && item.isVisible()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Run the item's own action: its click listener first, then its intent
	 *
	 * @return true if the item was handled
	 */
	boolean performItemAction(Item item) {
		// A disabled item does nothing; a sub menu item is not opened here either.
		if (!item.isEnabled()) {
			return false;
		}
		if (item.invokeClickListener()) {
			return true;
		}
		if (item.mIntent != null) {
			final Intent intent = new Intent(item.mIntent);
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// If no activity handles the intent, startActivity throws and the exception reaches
			// the caller.
			mContext.startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * Uncheck the other exclusive checkable items of the item's group
	 */
	private void setExclusiveItemChecked(Item checkedItem) {
		for (Item item : mItems) {
			// The field is cleared directly rather than through setChecked, so unchecking peers
			// never runs the exclusive logic again.
			if (item != checkedItem && item.getGroupId() == checkedItem.getGroupId() && item.mExclusive && item.isCheckable()) {
				item.mChecked = false;
			}
		}
	}

	/**
	 * An item of the menu
	 */
	class Item implements MenuItem {

		private final int mId;
		private final int mGroupId;
		private final int mOrder;
		private CharSequence mTitle;
		private CharSequence mTitleCondensed;
		private Drawable mIconDrawable;
		/**
		 * Only one icon source is held at a time: each setIcon overload clears the other.
		 */
		private int mIconResId;
		private Intent mIntent;
		private char mShortcutNumericChar;
		private char mShortcutAlphabeticChar;
		private boolean mCheckable;
		private boolean mChecked;
		private boolean mExclusive;
		/**
		 * Items start visible and enabled, so inflated or added items show until hidden.
		 */
		private boolean mVisible = true;
		private boolean mEnabled = true;
		private SubMenuBuilder mSubMenu;
		private OnMenuItemClickListener mClickListener;
		private int mShowAsAction;
		private View mActionView;
		private ActionProvider mActionProvider;
		private OnActionExpandListener mOnActionExpandListener;
		private boolean mIsActionViewExpanded;

		Item(int groupId, int id, int order, CharSequence title) {
			mGroupId = groupId;
			mId = id;
			mOrder = order;
			mTitle = title;
		}

		@Override
		public int getItemId() {
			return mId;
		}

		@Override
		public int getGroupId() {
			return mGroupId;
		}

		@Override
		public int getOrder() {
			return mOrder;
		}

		@Override
		public MenuItem setTitle(CharSequence title) {
			mTitle = title;
			if (mSubMenu != null) {
				mSubMenu.setHeaderTitle(title);
			}
			return this;
		}

		@Override
		public MenuItem setTitle(int title) {
			return setTitle(mContext.getString(title));
		}

		@Override
		public CharSequence getTitle() {
			return mTitle;
		}

		@Override
		public MenuItem setTitleCondensed(CharSequence title) {
			mTitleCondensed = title;
			return this;
		}

		@Override
		public CharSequence getTitleCondensed() {
			// Falls back to the full title when no condensed one was set.
			return mTitleCondensed != null ? mTitleCondensed : mTitle;
		}

		@Override
		public MenuItem setIcon(Drawable icon) {
			mIconDrawable = icon;
			mIconResId = 0;
			return this;
		}

		@Override
		public MenuItem setIcon(int iconRes) {
			mIconDrawable = null;
			mIconResId = iconRes;
			return this;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Drawable getIcon() {
			// A resource icon is loaded the first time it is needed
			if (mIconDrawable == null && mIconResId != 0) {
				// Cached after the first load, so later calls return the same drawable until
				// setIcon replaces it.
				mIconDrawable = mContext.getResources().getDrawable(mIconResId);
			}
			return mIconDrawable;
		}

		@Override
		public MenuItem setIntent(Intent intent) {
			mIntent = intent;
			return this;
		}

		@Override
		public Intent getIntent() {
			return mIntent;
		}

		@Override
		public MenuItem setShortcut(char numericChar, char alphaChar) {
			mShortcutNumericChar = numericChar;
			// Stored in lower case so findItemForShortcut, which also lower-cases the typed
			// character, matches regardless of case.
			mShortcutAlphabeticChar = Character.toLowerCase(alphaChar);
			return this;
		}

		@Override
		public MenuItem setNumericShortcut(char numericChar) {
			mShortcutNumericChar = numericChar;
			return this;
		}

		@Override
		public char getNumericShortcut() {
			return mShortcutNumericChar;
		}

		@Override
		public MenuItem setAlphabeticShortcut(char alphaChar) {
			mShortcutAlphabeticChar = Character.toLowerCase(alphaChar);
			return this;
		}

		@Override
		public char getAlphabeticShortcut() {
			return mShortcutAlphabeticChar;
		}

		@Override
		public MenuItem setCheckable(boolean checkable) {
			mCheckable = checkable;
			return this;
		}

		@Override
		public boolean isCheckable() {
			return mCheckable;
		}

		@Override
		public MenuItem setChecked(boolean checked) {
			// Peers are unchecked before this item is set; unchecking an item never touches the
			// others.
			if (checked && mExclusive) {
				setExclusiveItemChecked(this);
			}
			mChecked = checked;
			return this;
		}

		@Override
		public boolean isChecked() {
			return mChecked;
		}

		@Override
		public MenuItem setVisible(boolean visible) {
			mVisible = visible;
			return this;
		}

		@Override
		public boolean isVisible() {
			return mVisible;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			mEnabled = enabled;
			return this;
		}

		@Override
		public boolean isEnabled() {
			return mEnabled;
		}

		@Override
		public boolean hasSubMenu() {
			return mSubMenu != null;
		}

		@Override
		public SubMenu getSubMenu() {
			return mSubMenu;
		}

		@Override
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
			mClickListener = menuItemClickListener;
			return this;
		}

		/**
		 * @return true if the item's click listener handled the click
		 */
		boolean invokeClickListener() {
			// Returns false when there is no listener, letting the caller fall through to the
			// intent or the menu's listener.
			return mClickListener != null && mClickListener.onMenuItemClick(this);
		}

		/**
		 * Icon menus are not attached to a view, so their items carry no ContextMenuInfo: the IconContextMenu hands its own info object to the
		 * listener instead.
		 */
		@Override
		public ContextMenuInfo getMenuInfo() {
			return null;
		}

		@Override
		public void setShowAsAction(int actionEnum) {
			mShowAsAction = actionEnum;
		}

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {
			mShowAsAction = actionEnum;
			return this;
		}

		@Override
		public MenuItem setActionView(View view) {
			mActionView = view;
			return this;
		}

		@Override
		public MenuItem setActionView(int resId) {
			// The throwaway LinearLayout is passed as parent only so the root's layout attributes
			// are read; the view is not attached to it.
			mActionView = LayoutInflater.from(mContext).inflate(resId, new LinearLayout(mContext), false);
			return this;
		}

		@Override
		public View getActionView() {
			if (mActionView == null && mActionProvider != null) {
				// The provider's view is created once and cached; setActionProvider clears it so
				// the next call asks the new provider.
				mActionView = mActionProvider.onCreateActionView(this);
			}
			return mActionView;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			mActionProvider = actionProvider;
			mActionView = null;
			return this;
		}

		@Override
		public ActionProvider getActionProvider() {
			return mActionProvider;
		}

		/**
		 * The action view can only be expanded when it exists and the item is flagged collapsible, like on an action bar
		 */
		private boolean isCollapsible() {
			// Calling getActionView here may create the view from the provider.
			return (mShowAsAction & SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) != 0 && getActionView() != null;
		}

		@Override
		public boolean expandActionView() {
			if (!isCollapsible() || mIsActionViewExpanded) {
				return false;
			}
			// Without a listener the expand is allowed; a listener returning false keeps the item
			// collapsed.
			if (mOnActionExpandListener == null || mOnActionExpandListener.onMenuItemActionExpand(this)) {
				mIsActionViewExpanded = true;
				return true;
			}
			return false;
		}

		@Override
		public boolean collapseActionView() {
			if (!isCollapsible() || !mIsActionViewExpanded) {
				return false;
			}
			if (mOnActionExpandListener == null || mOnActionExpandListener.onMenuItemActionCollapse(this)) {
				mIsActionViewExpanded = false;
				return true;
			}
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return mIsActionViewExpanded;
		}

		@Override
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			mOnActionExpandListener = listener;
			return this;
		}

		@Override
		public String toString() {
			// A null title gives an empty string.
			return mTitle != null ? mTitle.toString() : "";
		}
	}

	/**
	 * A sub menu: a menu of its own, reached through its item in the parent menu
	 */
	static class SubMenuBuilder extends MenuBuilder implements SubMenu {

		private final MenuBuilder mParentMenu;
		private final MenuItem mItem;
		private CharSequence mHeaderTitle;
		private Drawable mHeaderIcon;
		private View mHeaderView;

		SubMenuBuilder(Context context, MenuBuilder parentMenu, MenuItem item) {
			super(context);
			mParentMenu = parentMenu;
			mItem = item;
			// The header starts as the item's title and Item.setTitle keeps it updated;
			// clearHeader or setHeaderTitle can change it afterwards.
			mHeaderTitle = item.getTitle();
		}

		CharSequence getHeaderTitle() {
			return mHeaderTitle;
		}

		Drawable getHeaderIcon() {
			return mHeaderIcon;
		}

		View getHeaderView() {
			return mHeaderView;
		}

		@Override
		public SubMenu setHeaderTitle(int titleRes) {
			return setHeaderTitle(getContext().getString(titleRes));
		}

		@Override
		public SubMenu setHeaderTitle(CharSequence title) {
			mHeaderTitle = title;
			return this;
		}

		@SuppressWarnings("deprecation")
		@Override
		public SubMenu setHeaderIcon(int iconRes) {
			// Unlike Item.getIcon, the header icon is loaded at once.
			return setHeaderIcon(getContext().getResources().getDrawable(iconRes));
		}

		@Override
		public SubMenu setHeaderIcon(Drawable icon) {
			mHeaderIcon = icon;
			return this;
		}

		@Override
		public SubMenu setHeaderView(View view) {
			mHeaderView = view;
			return this;
		}

		@Override
		public void clearHeader() {
			mHeaderTitle = null;
			mHeaderIcon = null;
			mHeaderView = null;
		}

		@Override
		public SubMenu setIcon(int iconRes) {
			// The icon belongs to the parent's item, which is what the parent menu's row shows.
			mItem.setIcon(iconRes);
			return this;
		}

		@Override
		public SubMenu setIcon(Drawable icon) {
			mItem.setIcon(icon);
			return this;
		}

		@Override
		public MenuItem getItem() {
			return mItem;
		}

		@Override
		public void close() {
			// Closes this sub menu's dialog, then the parent's, walking up to the top menu.
			super.close();
			mParentMenu.close();
		}

		@Override
		public void setQwertyMode(boolean isQwerty) {
			// The mode is passed up to the parent chain, not down to this menu's own sub menus.
			super.setQwertyMode(isQwerty);
			mParentMenu.setQwertyMode(isQwerty);
		}
	}
}
