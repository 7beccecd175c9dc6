/*
 * Loads an artist's discography one page at a time. onCreate reads the artist id from the
 * "atistId" argument, and onViewCreated adds a DiscographyContentFragment to the container with
 * the same arguments. Reaching the bottom of that child's scroll asks for the next page. Each
 * completed request moves mOffset forward, or sets it to -1 after the last page, which makes
 * getRequest return null.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.player.ScrollBottomReachedListener;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetArtistRequest;
import com.zalnorex.qobuz.web.responses.GetArtistResponse;
import com.zalnorex.qobuz2.R;

public class DiscographyFragment extends AbstractRequestBasedFragment<GetArtistResponse> implements RefreshTitle {
	private Long   mArtistId;
	/**
	 * Start index of the next page to fetch; -1 once the last page has arrived.
	 */
	private int    mOffset;

	public DiscographyFragment() {
		mOffset = 0;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		mArtistId = getArguments().getLong("atistId");
		
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DiscographyContentFragment fragment = new DiscographyContentFragment();
        fragment.setArguments(getArguments());
        getFragmentManager().beginTransaction().add(R.id.fragment_content, fragment).commit();
        
        fragment.setScrollBottomReachedListener(new ScrollBottomReachedListener() {
			@Override
			public void onScrollBottomReached() {
				// Fetches the next page only after the previous request has finished, so repeated
				// scroll events during a load start no second request.
				if (mRequest != null && mRequest.getStatus() == AsyncTask.Status.FINISHED) {
					getAndExecuteRequest(false);
				}
			}
		});
    }

	
	@Override
	public void onRequestCompleted(QobuzRequest<GetArtistResponse> request, boolean lastPage) {
		super.onRequestCompleted(request, lastPage);

		if (lastPage == false) {
			// The next page starts after the albums already loaded. If 25 albums have arrived, the
			// next request asks from offset 25.
			mOffset = request.getResult().albums.getCurrentSize();
		}
		else {
			// A negative offset stops paging, because getRequest then returns null.
			mOffset = -1;
		}
	}


	@Override
	public QobuzRequest<GetArtistResponse> getRequest(boolean force) {
		if (mOffset >= 0) {
			return new GetArtistRequest(getActivity().getApplicationContext(), this, true, mArtistId, mOffset);
		}
		else {
			return null;
		}
	}
	
	
	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_single_container;
	}

	@Override
	public String getTitle(Context ctx) {
		// Title is the artist name looked up locally by id, or null when no Artist is found.
		long mArtistId = getArguments().getLong("atistId");
		Artist a = Artist.get(ctx, mArtistId);
		return a != null ? a.name : null;
	}

	@Override
	public String getSubtitle(Context ctx) {
		return ctx.getString(R.string.artist_discography);
	}
}
