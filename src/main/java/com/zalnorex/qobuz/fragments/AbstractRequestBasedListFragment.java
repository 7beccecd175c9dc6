package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.zalnorex.qobuz.interfaces.RefreshInterface;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.ErrorHelper;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzResponse;

/**
 * Base list that loads its content through one QobuzRequest at a time; mRequest is the only
 * request it cancels or clears.
 */
public abstract class AbstractRequestBasedListFragment<ResponseType extends QobuzResponse> extends
		AbstractListFragment implements QobuzRequest.QobuzRequestListener<ResponseType>,
		RefreshInterface {

	/**
	 * The current web request. This should be sure to be null when the fragment is not
	 * displayed.
	 */
	protected QobuzRequest<ResponseType> mRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Album and artist details start their request before their view exists: their
		// onViewCreated builds the list at once only when no request is running.
		if (savedInstanceState == null && (this instanceof AlbumDetailsFragment
				|| this instanceof ArtistDetailsFragment)) {
			getAndExecuteRequest(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// get the content from the web only if it's the first time
		if (savedInstanceState == null && !(this instanceof AlbumDetailsFragment)
				&& !(this instanceof ArtistDetailsFragment)) {
			// Only on first creation; album and artist detail fragments started theirs in
			// onCreate.
			getAndExecuteRequest(false);
		}
	}

	/**
	 * Gets and execute a request to the Qobuz web service. Using this method ensures that
	 * the request is stored for cancelling (when the fragment situation changes)
	 */
	protected void getAndExecuteRequest(boolean cached) {
		// Cancels the previous request so its callbacks cannot overwrite the newer result.
		if (mRequest != null) {
			C4MLog.e("WEB", "cancel request");
			mRequest.cancel(true);
		}

		C4MLog.e("WEB", "get a new request " + cached);

		mRequest = getRequest(cached);
		executeRequest();
		if (mRequest != null) {
			setProgress(true);
		}
	}

	/**
	 * Executes the current request
	 */
	protected void executeRequest() {
		if (mRequest != null) {
			QobuzUtils.setActivityProgress(getActivity(), true);
			mRequest.execute();
		} else {
			// With no request to run, the adapter only redraws from the data it already holds.
			if (mAdapter instanceof BaseAdapter) {
				((BaseAdapter) mAdapter).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cancels the request if the view is destroyed
	 */
	@Override
	public void onDestroyView() {
		if (mRequest != null) {
			C4MLog.e("WEB", "cancel request on destroy");
			mRequest.cancel(true);
			mRequest = null;
			QobuzUtils.setActivityProgress(getActivity(), false);
		}
		super.onDestroyView();
	}

	/**
	 * Gets the web request.
	 */
	public abstract QobuzRequest<ResponseType> getRequest(boolean cached);

	@Override
	public void onRequestCompleted(QobuzRequest<ResponseType> feedRequest, boolean lastPage) {
		// Earlier pages keep mRequest and the activity progress; only the last page ends the
		// request. A non-empty result leaves setProgress untouched here.
		if (lastPage) {
			if (feedRequest.isResultEmpty()) {
				setProgress(false);
			}

			QobuzUtils.setActivityProgress(getActivity(), false);
			// Cleared so a later refresh does not cancel a finished request.
			this.mRequest = null;
		}
	}

	@Override
	public void onRequestFailed(QobuzRequest<ResponseType> feedRequest) {
		setProgress(false);
		// After detach there is no context for the error display, but progress and mRequest are
		// still reset below.
		if (getActivity() != null) {
			ErrorHelper.handleHttpError(feedRequest, getActivity().getApplicationContext(), true);
		}
		QobuzUtils.setActivityProgress(getActivity(), false);
		mRequest = null;
	}

	@Override
	public boolean onRequestNotification(QobuzRequest<ResponseType> feedRequest,
			QobuzRequest.RequestNotification notification) {

		Activity activity = getActivity();
		if (activity == null) {
			// Detached: reports the notification as not displayed.
			return false;
		}

		QobuzUtils.displayRequestNotification(activity, notification);

		return true;
	}

	@Override
	public void refresh(boolean cached) {
		getAndExecuteRequest(cached);
	}
}
