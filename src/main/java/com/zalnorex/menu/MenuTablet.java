/*
 * Implements the menu operations on an ActionsContentView from the tablet layout, switching
 * between its actions pane and its content pane. The constructor replaces the activity's whole
 * content view, so views must be looked up only after it runs. Open and close act only when the
 * shown pane differs from the one wanted, while peeking and the indicator do nothing.
 */
package com.zalnorex.menu;

import android.app.Activity;

import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz2.R;

import shared.ui.actionscontentview.ActionsContentView;

public class MenuTablet implements MenuInterface {
	ActionsContentView menu;
	
	public static MenuInterface createMenu(Activity activity)
	{
		C4MLog.d("DEBUG", "menu1");

		MenuInterface instance = new MenuTablet(activity);
		
		return instance;
	}
	
	public MenuTablet(Activity activity) {
		activity.setContentView(R.layout.menu_tablet);
		
		// The lookup works only because the layout was set just above; before that the view does
		// not exist.
		menu = ((ActionsContentView) activity.findViewById(R.id.menu_drawer));
		menu.setOnActionsContentListener(new ActionsContentView.OnActionsContentListener() {
			
			@Override
			public void onContentStateInAction(ActionsContentView v,
					boolean isContentShowing) {
			}
			
			@Override
			public void onContentStateChanged(ActionsContentView v,
					boolean isContentShowing) {
				// State changes are only logged; nothing else records whether the content is
				// showing.
				C4MLog.d("DEBUGANALYTICS", isContentShowing);
			}
		});
		
	}
	
	@Override
	public void openMenu(boolean animate) {
		if(!isMenuVisible())
			menu.showActions();
	}

	@Override
	public void closeMenu(boolean animate) {
		if(isMenuVisible())
			menu.showContent();
	}
	
	@Override
	public boolean isMenuVisible() {
		return menu.isActionsShown();
	}

	@Override
	public void setMenuSize(int size) {
		// The size is applied as the spacing width of the view.
		menu.setSpacingWidth(size);
	}

	@Override
	public void peekDrawer(int delay, int duration) {
	}

	@Override
	public void setMenuIndicator(boolean visible) {
	}

}
