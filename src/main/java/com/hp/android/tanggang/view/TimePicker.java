/*
 * Keeps a pixel scroll position in which item i is centred at i times the row height, a fifth of
 * the view height. Dragging shifts and clamps that position, lifting may start a fling, and
 * mScrollRunnable then advances the scroller each frame, snaps to the nearest row and reports it.
 * onDraw places every row from the same position. setData and onSizeChanged rebuild the position
 * from mCurrentSelected.
 */
package com.hp.android.tanggang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器: a vertical list of texts with the chosen one in the middle; drag or fling it, it
 * stops on an item and reports that item through onSelectListener.
 */
public class TimePicker extends View {

	/** Rows visible at once: the selected one and two on each side. */
	private static final int VISIBLE_ROWS = 5;

	public interface onSelectListener {
		void onSelect(String text);
	}

	private List<String> mDataList = new ArrayList<String>();
	private int mCurrentSelected = 0;
	private onSelectListener mSelectListener;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mLinePaint = new Paint();
	private float mMaxTextSize;
	private int mItemHeight;
	/** Scroll position in pixels: item i is in the middle when it equals i * mItemHeight. */
	private int mScrollPos = 0;
	private float mLastY;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mMinFlingVelocity;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().scaledDensity;
		// 20 scaled pixels, the text size of the centre row; for example a scaled density of 3
		// gives 60 px.
		mMaxTextSize = 20 * density;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(Color.parseColor("#DDDDDD"));
		mLinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
		mScroller = new Scroller(context);
		// A lift slower than this only snaps and does not fling.
		mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	/** Shows the texts with the first one selected, and reports it. */
	public void setData(List<String> datas) {
		mDataList = datas == null ? new ArrayList<String>() : datas;
		removeCallbacks(mScrollRunnable);
		// Pending snaps and flings are cancelled so they cannot move the new list or report a
		// stale item.
		mScroller.forceFinished(true);
		mCurrentSelected = 0;
		mScrollPos = 0;
		invalidate();
		// The first item is reported at once, before any scrolling.
		performSelect();
	}

	private void performSelect() {
		if (mSelectListener != null && !mDataList.isEmpty()) {
			mSelectListener.onSelect(mDataList.get(mCurrentSelected));
		}
	}

	private int maxScrollPos() {
		// Ten items with 100 px rows give 900; an empty list gives 0.
		return Math.max(0, mDataList.size() - 1) * mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Wants ten text heights; with 60 px text that is 600 px, which resolveSize may cut to the
		// parent's limit.
		int height = resolveSize((int) (mMaxTextSize * 2 * VISIBLE_ROWS), heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Integer division, so a 600 px view gives 120 px rows and any remainder is dropped.
		mItemHeight = h / VISIBLE_ROWS;
		mScroller.forceFinished(true);
		// A running fling is stopped because it uses the old row height, and the selection is
		// re-centred.
		mScrollPos = mCurrentSelected * mItemHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before layout or with no data the view ignores touches, returning false.
		if (mDataList.isEmpty() || mItemHeight == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(mScrollRunnable);
			mScroller.forceFinished(true);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving down 30 px lowers the position by 30, bringing earlier items toward
			// the centre.
			mScrollPos -= (int) (event.getY() - mLastY);
			mScrollPos = Math.max(0, Math.min(mScrollPos, maxScrollPos()));
			mLastY = event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Computed in pixels per second, the unit of the minimum fling velocity.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (Math.abs(velocity) > mMinFlingVelocity) {
				// The velocity is negated because the position moves opposite to the finger; the
				// bounds keep the fling inside the list.
				mScroller.fling(0, mScrollPos, 0, -velocity, 0, 0, 0, maxScrollPos());
			}
			// Posted even without a fling so a slow release still snaps to a row.
			postOnAnimation(mScrollRunnable);
			break;
		}
		return true;
	}

	/** Runs the fling, then scrolls to the nearest item and reports it. */
	private Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Returns true while a fling or snap is still moving.
			if (mScroller.computeScrollOffset()) {
				mScrollPos = mScroller.getCurrY();
				invalidate();
				postOnAnimation(this);
				return;
			}
			// 停在最近的一项上
			int target = Math.round((float) mScrollPos / mItemHeight) * mItemHeight;
			if (target != mScrollPos) {
				mScroller.startScroll(0, mScrollPos, 0, target - mScrollPos, 200);
				postOnAnimation(this);
			} else {
				// Exact, since the position is now a multiple of the row height.
				mCurrentSelected = mScrollPos / mItemHeight;
				performSelect();
			}
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		if (mItemHeight == 0) {
			return;
		}
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
		canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
		for (int i = 0; i < mDataList.size(); i++) {
			// For a 500 px view with 100 px rows and position 200, item 2 sits at the centre (250)
			// and item 3 at 350.
			float y = centerY + i * mItemHeight - mScrollPos;
			float distance = Math.abs(y - centerY) / mItemHeight;
			// VISIBLE_ROWS / 2 + 1 is 3 in integer arithmetic, one row past the visible edge, so
			// rows sliding in are still drawn.
			if (distance > VISIBLE_ROWS / 2 + 1) {
				continue;
			}
			// 离中间越远字越小越淡
			float scale = Math.max(0f, 1 - distance * 0.2f);
			// At distance 1 the size and alpha scale become 0.8 (alpha 204); at distance 3 the
			// scale is 0.4, the size is held at half and alpha is 102.
			mPaint.setTextSize(mMaxTextSize * Math.max(0.5f, scale));
			mPaint.setColor(distance < 0.5f ? Color.parseColor("#333333") : Color.parseColor("#999999"));
			// Set after setColor, which replaces the alpha.
			mPaint.setAlpha((int) (255 * Math.max(0.2f, scale)));
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
			// y.
			canvas.drawText(mDataList.get(i), centerX, y - (fm.ascent + fm.descent) / 2, mPaint);
		}
	}
}
