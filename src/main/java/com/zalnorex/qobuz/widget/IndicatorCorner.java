/*
 * Draws an import-status sticker whose image follows the import state. It adds a small circle for
 * lossless items and, while downloading, an arrow that scrolls down inside a triangular clip.
 * setState picks the image and starts the animation. onMeasure builds the triangle and the arrow
 * bounds once a width is known. AnimatorHandler moves the arrow bounds every frame and
 * invalidates, and onDraw paints the circle and the clipped arrow. The handler reaches the view
 * only through a weak reference and stops when the state leaves DOWNLOADING or the view is gone.
 */
package com.zalnorex.qobuz.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;

import java.lang.ref.WeakReference;

public class IndicatorCorner extends ImageView {

    private final Paint mPaint = new Paint();
    private final Paint mCirclePaint = new Paint();

    /**
     * Milliseconds between animation frames. With a 2-pixel step, the arrow moves 2 px every 30
     * ms.
     */
    private static final long ANIMATION_DELAY = 30;

    private static final int ANIMATION_STEP = 2;

    private BitmapDrawable mArrow;

    private QobuzUtils.ImportState mState;

    private Path mPath;

    private Rect mArrowBounds;

    /**
     * Position in pixels within the scroll cycle, from 0 to the view height plus the arrow height,
     * minus one.
     */
    private int mCurrentStep = 0;

    private final Handler mAnimator = new AnimatorHandler(this);

    private boolean mLossless;

    public IndicatorCorner(Context context) {
        super(context);
        init();
    }

    public IndicatorCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicatorCorner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init() {

        mArrow = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon_import_white);

        mPaint.setColor(0xFF00FF00);
        mCirclePaint.setColor(0x55003580);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);

        // A software layer is needed for the clipPath call in onDraw, which hardware canvases on
        // some API levels reject with UnsupportedOperationException.
        if(Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Starts with no image and no lossless circle.
        setState(QobuzUtils.ImportState.NOT_IMPORTED, false);
    }

    public void setState(QobuzUtils.ImportState state, boolean lossless) {
        mLossless = lossless;
        mState = state;
        switch (state) {
            case NOT_IMPORTED:
                setImageDrawable(null);
                break;
            case CACHED:
                setImageResource(R.drawable.sticker_album_grey);
                break;
            // Falls through to IMPORT_SCHEDULED, so downloading also shows the orange sticker.
            // Pending frames are removed first so that only one animation chain runs.
            case DOWNLOADING:
                mAnimator.removeMessages(0);
                mAnimator.sendEmptyMessage(0);
            case IMPORT_SCHEDULED:
                setImageResource(R.drawable.sticker_album_orange);
                break;
            case IMPORTED:
                setImageResource(R.drawable.sticker_album_importer);
                break;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // make sure path is generated and arrow position
        if (getWidth() > 0 && (mPath == null || mArrowBounds == null)) {
            // Triangle over the upper-left half of the view. For a 90x90 view its corners are
            // (0,0), (0,90) and (90,0).
            mPath = new Path();
            mPath.lineTo(0, getHeight());
            mPath.lineTo(getWidth(), 0);
            mPath.close();

            // Centres the arrow on one third of the width. A 90 px view and a 30 px arrow give
            // left = 30 - 15 = 15.
            int arrowLeft = getWidth() / 3 - mArrow.getIntrinsicWidth() / 2;
            mArrowBounds = new Rect(arrowLeft, 0, arrowLeft + mArrow.getIntrinsicWidth(), mArrow.getIntrinsicHeight());
            mArrow.setBounds(mArrowBounds);
            mAnimator.removeMessages(0);
            mAnimator.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mState != QobuzUtils.ImportState.NOT_IMPORTED && mLossless) {
            // The circle is centred at a quarter of the width on both axes, with a radius of one
            // eighth of the width. A width of 80 gives centre (20,20) and radius 10.
            canvas.drawCircle(getWidth() >> 2, getWidth() >> 2, getWidth() >> 3, mCirclePaint);
        }

        if (mState == QobuzUtils.ImportState.DOWNLOADING && mPath != null) {
            try {
                // REPLACE drops the earlier clip, so the arrow shows only inside the triangle. If
                // the canvas rejects clipping, the arrow is drawn unclipped.
                canvas.clipPath(mPath, Region.Op.REPLACE);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
            mArrow.draw(canvas);
        }

    }

    private static final class AnimatorHandler extends Handler {

        private final WeakReference<IndicatorCorner> mParentRef;

        public AnimatorHandler(IndicatorCorner parent) {
            mParentRef = new WeakReference<IndicatorCorner>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mParentRef != null && mParentRef.get() != null) {
                IndicatorCorner parent = mParentRef.get();

                // Returning here ends the frame chain. A later setState(DOWNLOADING) starts it
                // again.
                if (parent.mState != QobuzUtils.ImportState.DOWNLOADING) {
                    // stop animating if not downloading
                    removeMessages(0);
                    return;
                } 
                // This branch does not reschedule. onMeasure sends the next message once it has
                // built the bounds.
                if (parent.mArrowBounds == null) {
                    // request layout if bounds are not setup
                    parent.requestLayout();
                } else {
                    final int arrowHeight = parent.mArrow.getIntrinsicHeight();
                    final int maxOffset = parent.getHeight() + arrowHeight;
                    // Height 60 and arrow height 20 give maxOffset 80, and the step runs 0, 2,
                    // ..., 78, then back to 0. The arrow top therefore goes from -20 (fully above
                    // the view) to 58 before it wraps.
                    parent.mCurrentStep = (parent.mCurrentStep + ANIMATION_STEP) % maxOffset;
                    final int boundsOffset = parent.mCurrentStep - arrowHeight;

                    parent.mArrowBounds.top = boundsOffset;
                    parent.mArrowBounds.bottom = boundsOffset + arrowHeight;
                    parent.mArrow.setBounds(parent.mArrowBounds);
                    // Both the redraw and the next frame are queued through the handler. Removing
                    // pending messages first keeps a single chain.
                    parent.postInvalidate();
                    removeMessages(0);
                    sendEmptyMessageDelayed(0, ANIMATION_DELAY);
                }
            } else {
                // The view has been collected, so the animation stops.
                removeMessages(0);
            }
        }
    }

}
