/*
 * Fetches a list through the base request and collects the id of every item on each page into
 * mKeepthisObject using the subclass's getItemId. It then calls the abstract delete() to act on
 * those ids. After an async run, delete() runs before the base class notifies the listener. In
 * blocking mode it runs only when the one page read holds the whole list. handleResult always
 * returns false, so isResultEmpty stays true for these requests.
 */
package com.zalnorex.qobuz.web;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.entities.PaginatedObject;

import java.util.ArrayList;

import org.json.JSONException;


public abstract class QobuzRequestDelete<ResponseType extends QobuzResponse>
		extends QobuzRequest<ResponseType> {

	/**
	 * Grows with every page handled and is never cleared in this class, so running the same
	 * instance again would add to it.
	 */
	protected ArrayList<Long> mKeepthisObject = new ArrayList<Long>();

	/**
	 * Set when the page read holds the whole list. Only a blocking run, which reads one page,
	 * relies on it.
	 */
	private boolean mWholeListReceived = false;

	protected QobuzRequestDelete(Context context,
			Class<ResponseType> responseClass,
			QobuzRequestListener<ResponseType> aListener) {
		super(context, responseClass, aListener);
	}

	@Override
	protected boolean handleResult(ResponseType responseObject)
			throws JSONException, RemoteException,
			OperationApplicationException {

		super.handleResult(responseObject);
		final PaginatedObject<?> page = getPage(responseObject);
		if (page != null) {
			// True only when the page is both first and final, meaning one response held the whole
			// list.
			mWholeListReceived = page.isFirstPage() && page.isFinalPage();
			if (page instanceof PaginatedObject<?>) {
				PaginatedObject<QobuzResponseItem> complitePage = (PaginatedObject<QobuzResponseItem>) page;
				for (QobuzResponseItem item : complitePage.items) {
					mKeepthisObject.add(getItemId(item));
				}
			}
		}
		// Always false, so the base class records the result as empty.
		return false;
	}

	@Override
	protected void onPostExecute(QobuzResponse result) {

		// Runs delete() on the UI thread when a page was parsed and no error occurred, before
		// super reports completion to the listener.
		try {
			if (result != null
					&& getPage((ResponseType) result) != null
					&& mException == null) {
				delete();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	@Override
	public boolean executeBlocking(boolean handleResult) {
		// Reset before the run, so delete() depends only on the page read by this call.
		mWholeListReceived = false;
		boolean result = super.executeBlocking(handleResult);
		// In blocking mode, delete() runs only after success with a page holding the whole list.
		if (mWholeListReceived && mException == null) {
			delete();
		}
		return result;

	}

	public abstract void delete();

	public abstract Long getItemId(QobuzResponseItem item);

}
