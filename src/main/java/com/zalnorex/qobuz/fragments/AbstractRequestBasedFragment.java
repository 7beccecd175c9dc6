/*
 * Runs one QobuzRequest for the fragment and acts as its listener, tying the activity progress
 * indicator and error display to the request's lifetime. A request starts on first creation, but
 * not after a restore from saved state, and again on every refresh; starting a new one cancels any
 * request still held in mRequest. mRequest is cleared when the last page completes, when the
 * request fails, or when the view is destroyed.
 */
package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.zalnorex.qobuz.interfaces.RefreshInterface;
import com.zalnorex.qobuz.utils.ErrorHelper;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzResponse;

/**
 * Fragment that asynchronously executes a request and handles its progress
 * and errors.
 */
public abstract class AbstractRequestBasedFragment<ResponseType extends QobuzResponse>
		extends AbstractFragment implements
		QobuzRequest.QobuzRequestListener<ResponseType>, RefreshInterface {

	 protected QobuzRequest<ResponseType> mRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// first time creating fragment, start request
			getAndExecuteRequest(false);
		}
	}

	/**
	 * If getRequest returns null, nothing runs and no progress is shown.
	 */
	protected void getAndExecuteRequest(boolean userAction) {
		if (mRequest != null) {
			mRequest.cancel(true);
		}
		
		mRequest = getRequest(userAction);
		executeRequest();
	}
	
	protected void executeRequest() {
		if (mRequest != null) {
			// start waiting wheel
			QobuzUtils.setActivityProgress(getSherlockActivity(), true);
			// execute request
			mRequest.execute();
		}
	}
	
	@Override
	public void onDestroyView() {
		if (mRequest != null) {
			mRequest.cancel(true);
			mRequest = null;
			QobuzUtils.setActivityProgress(getSherlockActivity(), false);
		}
		
		super.onDestroyView();
	}

	public abstract QobuzRequest<ResponseType> getRequest(boolean userAction);

	@Override
	public void onRequestCompleted(QobuzRequest<ResponseType> request, boolean lastPage) {
		// Pages before the last leave the request and the progress indicator running.
		if (lastPage) {
			// max response size reached or is not a pagined request
			if (request.isResultEmpty()) {
				setProgress(false);
			}

			QobuzUtils.setActivityProgress(getSherlockActivity(), false);

			// no longer need request
			mRequest = null;
		}
	}

	@Override
	public void onRequestFailed(QobuzRequest<ResponseType> request) {
		setProgress(false);

		if (getActivity() != null) {
			ErrorHelper.handleHttpError(request, getActivity().getApplicationContext(), true);
		}
		QobuzUtils.setActivityProgress(getSherlockActivity(), false);

		// no longer need request
		mRequest = null;
	}

	@Override
	public boolean onRequestNotification(QobuzRequest<ResponseType> request,
			QobuzRequest.RequestNotification notification) {
		Activity activity = getActivity();
		if (activity == null) {
			return false;
		}

		QobuzUtils.displayRequestNotification(activity, notification);
		return true;
	}

	@Override
	public void refresh(boolean userAction) {
		getAndExecuteRequest(userAction);
	}

}
