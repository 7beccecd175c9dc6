package com.zalnorex.widget.clickableslidingdrawer;

/**
 * Two onDrawerStateChanged overloads: the one taking the drawer reports a state reached after a
 * jump or animation end; the boolean one reports a user tap or drag release.
 */
public interface SlidingDrawerListener {

	/**
	 * Invoked when drawer StateChanged
	 *
	 * @param drawer
	 *            the Drawer
	 * @param opening
	 *            true if the drawer is now open
	 */
	void onDrawerStateChanged(CustomSlidingDrawer drawer, boolean opening);

	/**
	 * Invoked when drawer StateAnimation START
	 *
	 * @param drawer
	 *            the Drawer
	 * @param opening
	 *            true if the drawer starts opening
	 */
	void onDrawerStateAnimationStarted(CustomSlidingDrawer drawer, boolean opening);

	/**
	 * Invoked when drawer is dragged
	 *
	 * @param newTranslationY
	 *            the new Y translation
	 */
	void onDrawerDrag(float newTranslationY);

	/**
	 * Invoked when the user makes the drawer start opening or closing
	 *
	 * @param opening
	 *            true if the drawer starts opening
	 * @param beginning
	 *            true when triggered by a tap, false when triggered by a drag
	 */
	void onDrawerStateChanged(boolean opening, boolean beginning);

}
