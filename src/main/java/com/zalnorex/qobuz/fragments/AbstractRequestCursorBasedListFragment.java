package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;

import com.zalnorex.qobuz.interfaces.RefreshInterface;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.ErrorHelper;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzResponse;

/**
 * Cursor-based variant that also tracks a connection fault state from request results.
 */
public abstract class AbstractRequestCursorBasedListFragment<ResponseType extends QobuzResponse>
		extends AbstractCursorBasedListFragment implements RefreshInterface,
		QobuzRequest.QobuzRequestListener<ResponseType> {

	/**
	 * The current web request. This should be sure to be null when the fragment is not displayed.
	 */
	protected QobuzRequest<ResponseType> mRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get the content from the web only if it's the first time
		if (savedInstanceState == null) {
			// Started in onCreate, not onViewCreated, so a view recreated from the back stack does
			// not start a new fetch by itself.
			getAndExecuteRequest(false);
		}
	}

	/**
	 * Gets and execute a request to the Qobuz web service. Using this method ensures that the request is
	 * stored for cancelling (when the fragment situation changes)
	 */
	protected void getAndExecuteRequest(boolean cached) {
		// Only one request runs; the previous one is cancelled before it is replaced.
		if (mRequest != null) {
			mRequest.cancel(true);
		}

		mRequest = getRequest(cached);

		executeRequest();
	}

	/**
	 * Executes the current request
	 */
	protected void executeRequest() {
		if (mRequest != null) {
			QobuzUtils.setActivityProgress(getSherlockActivity(), true);
			mRequest.execute();
		}
	}

	/**
	 * Cancels the request if the view is destroyed
	 */
	@Override
	public void onDestroyView() {
		// Progress is reset only when a request was still running.
		if (mRequest != null) {
			mRequest.cancel(true);
			mRequest = null;
			QobuzUtils.setActivityProgress(getSherlockActivity(), false);
		}
		super.onDestroyView();
	}

	/**
	 * Gets the web request.
	 */
	public abstract QobuzRequest<ResponseType> getRequest(boolean cached);

	@Override
	public void onRequestCompleted(QobuzRequest<ResponseType> feedRequest, boolean lastPage) {
		C4MLog.d("PLAYLIST", "lastPage=" + lastPage + " request.isResultEmpty()="
				+ feedRequest.isResultEmpty());
		if (lastPage) {
			if (feedRequest.isResultEmpty()) {
				setProgress(false);
			}

			QobuzUtils.setActivityProgress(getSherlockActivity(), false);
			this.mRequest = null;
		}

		// Any completed page, including intermediate ones, clears the fault.
		setConnectionFault(false);
	}

	@Override
	public void onRequestFailed(QobuzRequest<ResponseType> feedRequest) {
		setProgress(false);
		if (getActivity() != null) {
			ErrorHelper.handleHttpError(feedRequest, getActivity().getApplicationContext(), true);
		}
		QobuzUtils.setActivityProgress(getSherlockActivity(), false);
		mRequest = null;

		// Set after mRequest is cleared, so a refresh started from here begins without cancelling.
		setConnectionFault(true);
	}

	@Override
	public boolean onRequestNotification(QobuzRequest<ResponseType> feedRequest,
			QobuzRequest.RequestNotification notification) {

		Activity activity = getActivity();
		if (activity == null) {
			return false;
		}

		QobuzUtils.displayRequestNotification(activity, notification);

		return true;
	}

	@Override
	public void refresh(boolean cached) {
		getAndExecuteRequest(cached);
		// The cast assumes the list adapter is a CursorAdapter; the list redraws from the current
		// cursor while the new request runs.
		if (getListAdapter() != null) {
			((CursorAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}
}
