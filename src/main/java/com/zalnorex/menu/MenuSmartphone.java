/*
 * Implements the menu operations on a left-side sliding drawer placed behind the content,
 * forwarding each call to that drawer. The factory builds the drawer through the constructor and
 * then adds the up indicator and slide drawable.
 */
package com.zalnorex.menu;

import android.app.Activity;

import com.zalnorex.qobuz2.R;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;
import net.simonvt.menudrawer.SlidingDrawer;

public class MenuSmartphone implements MenuInterface {

	SlidingDrawer menu;
	
	/**
	 * Use this rather than the bare constructor to also get the up indicator wired to the activity
	 * and the drawable shown while sliding.
	 */
	public static MenuInterface createMenu(Activity activity)
	{
		MenuSmartphone instance = new MenuSmartphone(activity);
		
		instance.menu.setupUpIndicator(activity);
		instance.menu.setSlideDrawable(R.drawable.ic_ab_menu_holo_dark);

		return instance;
	}

	public MenuSmartphone(Activity activity) {
		// Every other method uses this field, so the drawer must be attached here before any of
		// them runs.
		menu = (SlidingDrawer) SlidingDrawer.attach(activity, MenuDrawer.Type.BEHIND, Position.LEFT, 1);
		menu.setMenuView(R.layout.left_menu);
		// The menu and main layouts go into the drawer, so the activity's content is supplied
		// through the drawer here.
		menu.setContentView(R.layout.main_layout);
		menu.setDropShadow(R.drawable.shadow_menu_right);		
	}
	
	@Override
	public void openMenu(boolean animate) {
		menu.openMenu(true);
	}

	@Override
	public void closeMenu(boolean animate) {
		menu.closeMenu();
	}
	
	@Override
	public boolean isMenuVisible() {
		return menu.isMenuVisible();
	}

	@Override
	public void setMenuSize(int size) {
		menu.setMenuSize(size);
	}

	@Override
	public void peekDrawer(int delay, int duration) {
		menu.peekDrawer(delay, duration);
	}

	@Override
	public void setMenuIndicator(boolean visible) {
		menu.setDrawerIndicatorEnabled(visible);
	}
}
