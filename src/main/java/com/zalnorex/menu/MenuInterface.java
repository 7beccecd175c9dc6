/*
 * Common side-menu operations, letting callers drive both the MenuSmartphone and MenuTablet
 * implementations the same way.
 */
package com.zalnorex.menu;

public interface MenuInterface {
	public void openMenu(boolean animate);
	public void closeMenu(boolean animate);
	public boolean isMenuVisible();
	public void setMenuSize(int size);
	public void setMenuIndicator(boolean visible);
	public void peekDrawer(int delay, int duration);
}
