// Stand-in for the horizontal list view library kept under lib.devsmart, not served here.
package es.elralor.android.clicblue.lib.devsmart;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Lays the adapter's item views out in a row that scrolls sideways by drag and fling. Only the
 * visible items have views; the ones scrolled out are handed back to the adapter for reuse.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	// Instance data --------------------------------------------------------------------------------------------------

	private ListAdapter mAdapter = null;
	private int mFirstPosition = 0;						// Adapter position of the leftmost child
	private int mFirstLeft = 0;							// Left edge of the leftmost child from the left padding, <= 0
	private boolean mDataChanged = false;				// Every child must be bound again on the next layout
	private boolean mIsDragging = false;
	private int mFlingX = 0;
	private final LinkedList<View> mRecycledViews = new LinkedList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFlingRunnable = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				if (scrollByPixels(x - mFlingX)) {
					mScroller.forceFinished(true);
				} else {
					mFlingX = x;
					postOnAnimation(this);
				}
			}
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			mIsDragging = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A mostly vertical move is left to the parent (e.g. the vertical list holding this row)
			if (!mIsDragging && Math.abs(distanceX) > Math.abs(distanceY)) {
				mIsDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mIsDragging) {
				scrollByPixels((int) distanceX);
			}
			return mIsDragging;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mIsDragging) {
				mFlingX = 0;
				mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				postOnAnimation(mFlingRunnable);
			}
			return mIsDragging;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight() && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
					performItemClick(child, mFirstPosition + i, mAdapter.getItemId(mFirstPosition + i));
					return true;
				}
			}
			return false;
		}
	};

	// Constructor ----------------------------------------------------------------------------------------------------

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	// AdapterView ----------------------------------------------------------------------------------------------------

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/** Shows the new adapter's items from its first one. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		removeAllViewsInLayout();
		mRecycledViews.clear();
		mFirstPosition = 0;
		mFirstLeft = 0;
		requestLayout();
	}

	/** No item is kept selected: setSelection only scrolls. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls the row so that it starts at the item at position, or ends at its last item if there's not enough left. */
	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		mFirstPosition = Math.max(0, position);
		mFirstLeft = 0;
		mDataChanged = true;
		requestLayout();
	}

	// Layout ---------------------------------------------------------------------------------------------------------

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			while (getChildCount() > 0) {
				recycleChild(0);
			}
			mFirstPosition = Math.min(mFirstPosition, Math.max(0, mAdapter.getCount() - 1));
			mDataChanged = false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).isLayoutRequested()) {
				measureItem(getChildAt(i));
			}
		}
		fillRow();
		positionChildren();
	}

	// Moves the row by dx pixels (positive: towards its end). Returns true when one of its ends stopped it.
	private boolean scrollByPixels(int dx) {
		if (mAdapter == null) {
			return true;
		}
		mFirstLeft -= dx;
		boolean atEnd = fillRow();
		positionChildren();
		invalidate();
		return atEnd;
	}

	// Adds the items that come into sight, keeps the row within its ends and drops the children out of
	// sight. Returns true when an end was reached.
	private boolean fillRow() {
		int count = mAdapter.getCount();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		boolean atEnd = false;
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		while (right < width && mFirstPosition + getChildCount() < count) {
			right += addItem(mFirstPosition + getChildCount(), getChildCount());
		}
		if (right < width) {
			mFirstLeft += width - right;
			atEnd = true;
		}
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			mFirstLeft -= addItem(mFirstPosition, 0);
		}
		if (mFirstLeft > 0) {
			mFirstLeft = 0;
			atEnd = true;
		}
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			mFirstLeft += getChildAt(0).getMeasuredWidth();
			recycleChild(0);
			mFirstPosition++;
		}
		int shown = 0;
		for (int left = mFirstLeft; shown < getChildCount() && left < width; shown++) {
			left += getChildAt(shown).getMeasuredWidth();
		}
		while (getChildCount() > shown) {
			recycleChild(shown);
		}
		return atEnd;
	}

	// Adds the view for the item at position as child number index. Returns its width.
	private int addItem(int position, int index) {
		View child = mAdapter.getView(position, mRecycledViews.poll(), this);
		LayoutParams params = child.getLayoutParams();
		addViewInLayout(child, index, params != null ? params : generateDefaultLayoutParams(), true);
		measureItem(child);
		return child.getMeasuredWidth();
	}

	private void measureItem(View child) {
		LayoutParams params = child.getLayoutParams();
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), getPaddingLeft() + getPaddingRight(), params.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), getPaddingTop() + getPaddingBottom(), params.height));
	}

	private void recycleChild(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		mRecycledViews.offer(child);
	}

	private void positionChildren() {
		int left = getPaddingLeft() + mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	// Touch ----------------------------------------------------------------------------------------------------------

	// Every event goes through the gesture detector, also those a child handles, so a drag that
	// starts on a clickable item still scrolls the row.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mIsDragging;
	}
}
