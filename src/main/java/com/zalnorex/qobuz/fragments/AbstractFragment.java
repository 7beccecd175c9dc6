package com.zalnorex.qobuz.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu.IconContextItemSelectedListener;
import com.zalnorex.widget.iconcontextmenu.MenuBuilder;

/**
 * Base fragment that inflates getFragmentLayout(), drives the loading spinner and turns long
 * presses into an IconContextMenu.
 */
public abstract class AbstractFragment extends SherlockFragment
        implements IconContextItemSelectedListener,
        DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    /**
     * The loading spinner
     */
    private ProgressBar mProgressView;

    /**
     * Starts true, so the spinner shows as soon as the view is created, until setProgress(false)
     * is called.
     */
    private boolean mProgressShowing = true;

    /**
     * The layout for the fragment
     */
    public abstract int getFragmentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressView = (ProgressBar) view.findViewById(R.id.progressBar);
        // Reapplies the remembered state, so a setProgress call made before the view existed still
        // takes effect.
        setProgress(mProgressShowing);
    }

    /**
     * Shows a loading spinner at the beginning of the loading process of the fragment.<br/>
     * The spinner must be hidden once the data is loaded in the UI.
     */
    public void setProgress(boolean visible) {
        if (mProgressView != null) {
            mProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        mProgressShowing = visible;
    }

    //////////////////////////////////////////////////////////////////////
    /////////////////////// Icon Context Menu ////////////////////////////

    /**
     * Callback invoked when a long press request occurs.<br/>
     * The IconContextMenu has already been built by this method, it just needs to be filled with
     * items within.<br/>
     * The once filled menu will be showed automatically.
     *
     * @param menu     The icon context menu to fill
     * @param v        The view the was long pressed
     * @param menuInfo Menu info for AdapterViews
     */
    public void onCreateContextMenu(IconContextMenu menu, View v, ContextMenuInfo menuInfo) {
    }

    /* (non-Javadoc)
     * The overridden method must stay final on order to work properly, use onCreateContextMenu
     * method to build the icon context menu
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // The platform ContextMenu is left empty. An IconContextMenu is shown in its place, with
        // this fragment listening for selection, dismiss and cancel.
        super.onCreateContextMenu(menu, v, menuInfo);

        final IconContextMenu iconMenu = new IconContextMenu(getActivity(), new MenuBuilder(
                getActivity().getApplicationContext()));

        iconMenu.setOnIconContextItemSelectedListener(this);
        iconMenu.setOnDismissListener(this);
        iconMenu.setOnCancelListener(this);

        // Subclasses fill the icon menu through this overload instead of the platform one.
        onCreateContextMenu(iconMenu, v, menuInfo);

        // The menu is usually showed in a view of the fragment, before showing it
        // make sure the activity has finished to display it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iconMenu.show();
            }
        });
    }

    /* (non-Javadoc)
     * The overridden method must stay final on order to work properly, use onContextItemSelected
     * with extra parameters instead
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Callback invoked when an item from a context menu was selected
     *
     * @param item     The menu item
     * @param menuInfo Menu info for AdapterViews / null if this is an icon menu
     * @return false to continue processing the event, true not too
     */
    public boolean onContextItemSelected(MenuItem item, Object menuInfo) {
        // By default nothing is handled.
        return false;
    }

    @Override
    public final void onIconContextItemSelected(MenuItem item, Object info) {
        // Icon menu selections reach the two-argument overload with the menu's info object. Its
        // return value is not used here.
        onContextItemSelected(item, info);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /////////////////// End Icon Context Menu ////////////////////////////
    //////////////////////////////////////////////////////////////////////
}
