/*
 * Callbacks for content swaps: transition started, new content added, old content removed.
 */
package com.zalnorex.widget.customslidingcontent;

import android.view.View;

public interface CustomSlidingContentListener {

	public void onOldContentIsRemoved(View oldContent);

	public void onNewContentIsAdded(View newContent);

	public void onTransitionIsStarted();

}
