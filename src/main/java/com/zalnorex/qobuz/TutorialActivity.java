/*
 * Shows a swipeable tutorial, one page per drawable in a resource array, with a dot indicator and
 * an analytics view for each page, and marks the tutorial as seen. onCreate loads the array and
 * the inflater before it attaches the adapter, because the adapter's count and pages read them.
 * onDestroy recycles the array. The activity finishes whenever it stops, so it never stays in the
 * back stack.
 */
package com.zalnorex.qobuz;

import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz2.R;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends SherlockActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the adapter is created because instantiateItem inflates pages with it.
        inflater = LayoutInflater.from(getApplicationContext());
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
        setContentView(R.layout.activity_tutorial);
        
		if (!getResources().getBoolean(R.bool.allow_landscape)) {
			// Locks the orientation on configurations that disallow landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		
        //Getting ressources
        mPicturesTutorials = getResources().obtainTypedArray(R.array.tutorials_ressources);
		 
		//Setting the pager
		ViewPager mPagerTutorial = (ViewPager) findViewById(R.id.pagerTutorial);
		PagerTutorial mPagerAdapter = new PagerTutorial();
		mPagerTutorial.setAdapter(mPagerAdapter);
		
		CirclePageIndicator mPagerIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mPagerIndicator.setViewPager(mPagerTutorial);
        
        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
        	@Override
        	public void onPageSelected(int page) {
        		// Page numbers are reported one-based, so the first page is 1.
        		C4MLog.d("DEBUGANALYTICS", IAnalytics.Screen.TUTORIAL.toString(),page+1);
        		Analytics.getInstance(getApplicationContext()).sendView(IAnalytics.Screen.TUTORIAL, Integer.toString(page+1));
        	}
        	
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
        // onPageSelected does not fire for the page shown at start, so page 1 is reported here.
        Analytics.getInstance(getApplicationContext()).sendView(IAnalytics.Screen.TUTORIAL, Integer.toString(1));
        
        // Records that the tutorial has run by writing false under "isFirst" in the default shared
        // preferences; commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("isFirst",false).commit();
    }
    
    @Override
    protected void onDestroy()
    {
        // The TypedArray must be recycled after use, and here that happens only when the activity
        // is destroyed, after which the adapter must not read it.
        super.onDestroy();
        //Freeing ressources
        mPicturesTutorials.recycle();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Leaving the tutorial in any way, even by switching apps, ends it.
    	finish();
    }
    
    /**
     * The inflater of the class {@link TutorialActivity} 
     */
    LayoutInflater inflater;
    
    /**
     * The {@link TypedArray} containing all the tutorials pictures.
     */
    private TypedArray mPicturesTutorials;
    
    /**
     * Builds one page view per array entry on demand; the page count equals the array length.
     */
    class PagerTutorial extends PagerAdapter
    {
        
        @Override
        public int getCount()
        {
            return mPicturesTutorials.length();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
        	View v = inflater.inflate(R.layout.tuto_view, null);
        	final int INDEX = position;
        	// Only the last page, at index count minus one, gets a visible finish button, and
        	// tapping either that button or anywhere on the page closes the tutorial. With three
        	// pictures this is position 2.
        	if (INDEX == getCount() -1) {
        		View button = v.findViewById(R.id.button_finish);
        		button.setVisibility(View.VISIBLE);
        		
        		View.OnClickListener onClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				};
				v.setOnClickListener(onClickListener);
    			button.setOnClickListener(onClickListener);
        	}
        	
        	ImageView img = (ImageView) v.findViewById(R.id.imageView_tuto);
        	// getDrawable uses the same position, so the page order follows the array order.
        	img.setImageDrawable(mPicturesTutorials.getDrawable(position));
        	
            container.addView(v);
            
            return v;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity against the view returned from instantiateItem.
			return view == (View)object;
		}
        
        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
            // change.
            return POSITION_NONE;
        }
    }
    
}
