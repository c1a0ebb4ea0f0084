/*
 * Extends GridView so a pressed item can be dragged to a new slot, with neighbouring cells
 * animating aside and the grid auto-scrolling near its edges. A gesture detector's show-press
 * callback snapshots the item into a floating AnimateDrawable, which dispatchDraw paints over the
 * children, and hides the real cell. Each move event repositions that image, finds the cell under
 * its centre, and steps the drag position toward it while MoveAnimations shift the cells in
 * between. Release or cancel starts a drop animation to the target slot; when it ends, the
 * OnOrderChangedListener receives the source and target positions and every cell is reset. The
 * view registers itself as its own scroll and recycler listener and forwards events to listeners
 * set by callers.
 */
package prirofen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.GridView;

public class SortableGridView extends GridView implements AbsListView.OnScrollListener,
		AbsListView.RecyclerListener {

	/**
	 * static constants
	 */
	private static final String TAG = "net.prirofen.widget.SortableGridView";

	/**
	 * private member variables
	 */
	private OnOrderChangedListener mOnOrderChangedListener;

	/**
	 * Fixed column count used by all slot arithmetic; it is only set through setNumColumns, which
	 * rejects AUTO_FIT.
	 */
	private int mNumColumns;

	/**
	 * Steps one position at a time toward the cell under the dragged image; at drop it is the
	 * target passed to the listener.
	 */
	private int mDragPos; // which item is being dragged
	/**
	 * mFirstPos and mLastPos hold the visible range from the previous scroll callback, so
	 * recycledViews can tell which way the grid moved.
	 */
	private int mFirstPos; // first visible position(scroll)
	private int mLastPos;
	/**
	 * View type of the dragged item; cells of another type never become targets.
	 */
	private int mDragItemType;

	private int mSrcDragPos; // position of the dragged item before the drag started
	private int mDragX; // current x of the touch while dragging
	private int mDragY; // current y of the touch while dragging
	private int mUpperBound; // auto-scroll starts above this y
	private int mLowerBound; // auto-scroll starts below this y

	private int mItemWidth;
	private int mItemHeight;

	private boolean mIsSortable = false;

	private boolean mDragging = false;

	private AnimateDrawable mDragDrawable;
	/**
	 * Touch point relative to the dragged item's top-left corner, so the floating image keeps the
	 * same grab point under the finger.
	 */
	private int mOffsetXInDraggingItem;
	private int mOffsetYInDraggingItem;

	// for smooth Scrolling
	private GestureDetector mGestureDetector;
	/**
	 * Auto-scroll loop: each run scrolls one step and, while the drag continues, reposts itself,
	 * so scrolling repeats until doScroll returns false.
	 */
	private Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (doScroll() == true) {
				if (mDragging == true) {
					scroll();
				}
			}
		}
	};

	private OnScrollListener mOnScrollListener;
	private RecyclerListener mRecyclerListener;

	/**
	 * constructors
	 * 
	 * @param context
	 */
	public SortableGridView(Context context) {
		this(context, null);
	}

	public SortableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGestureDetector = new GestureDetector(new OnDragGestureListener());

		// Registers through super because the overridden setters only store a caller's listener,
		// which this view then forwards to.
		super.setOnScrollListener(this);
		super.setRecyclerListener(this);
	}

	public boolean isSortable() {
		return mIsSortable;
	}

	public void setSortable(boolean isSortable) {
		mIsSortable = isSortable;
	}

	@Override
	public void setNumColumns(int numColumns) {
		// AUTO_FIT is rejected because getItemForLeft and getItemForTop divide positions by the
		// stored column count.
		if (GridView.AUTO_FIT == numColumns) {
			throw new IllegalArgumentException("AUTO_FIT");
		}

		mNumColumns = numColumns;

		super.setNumColumns(numColumns);
	}

	/**
	 * Keeps the shift animations of newly visible items while scrolling
	 * during a drag.
	 * 
	 * @param first
	 *            first visible position after the scroll
	 */
	private void recycledViews(int first, int last) {
		int oldFirstPos = mFirstPos;
		mFirstPos = first;

		int oldLastPos = mLastPos;
		mLastPos = last;

		// only items of the dragged item's view type can be drop targets
		// (e.g. no drag and drop onto header/footer)
		int pos = getItemForPosition(mDragX, mDragY);
		if (mDragItemType != getAdapter().getItemViewType(pos)) {
			return;
		}

		int orgPos = mSrcDragPos;
		// Dragged forward and the grid scrolled up: cells in the newly shown top row that lie
		// after the source must appear already shifted one slot back, like the cells below them.
		if (orgPos < mDragPos && first < oldFirstPos) {
			// top aniamtion

			int max = Math.min(mNumColumns, last + 1);
			for (int i = 0; i < max; i++) {
				int recyclePos = first + i;

				if (mSrcDragPos < recyclePos) {
					Animation ani = createAnimation(
							0,
							getItemForLeft(recyclePos - 1)
									- getItemForLeft(recyclePos),
							0,
							getItemForTop(recyclePos - 1)
									- getItemForTop(recyclePos));
					// Zero duration puts the cell in its shifted place at once instead of sliding
					// it in.
					ani.setDuration(0);
					setViewAnimationByPosition(recyclePos, ani);
				}

			}
		} else if (orgPos > mDragPos && last > oldLastPos) {
			// bottom animation

			int max = Math.min(mNumColumns, last % mNumColumns + 1);
			for (int i = 0; i < max; i++) {
				int recyclePos = last - (max - 1) + i;

				// Only cells before the source are shifted one slot forward.
				if (mSrcDragPos > recyclePos) {
					Animation ani = createAnimation(
							0,
							getItemForLeft(recyclePos + 1)
									- getItemForLeft(recyclePos),
							0,
							getItemForTop(recyclePos + 1)
									- getItemForTop(recyclePos));
					ani.setDuration(0);
					setViewAnimationByPosition(recyclePos, ani);
				}

			}
		}

		// Scrolling moves cells under a still finger, so the target is recomputed.
		updateDraggingToPosition(pos);

	}

	/**
	 * Currently for auto-scroll
	 */
	private boolean doScroll() {
		int scroll = 0;
		boolean doScroll = false;

		if (mDragY > mLowerBound) {
			// last item
			if (getLastVisiblePosition() == getCount() - 1
					&& (mDragY > mLowerBound)) {
				// When the last item is shown and its bottom already sits inside the bottom
				// padding there is nothing left to scroll, so the loop stops.
				View lastView = getChildAt(getLastVisiblePosition()
						- getFirstVisiblePosition());
				int bottom = lastView.getBottom();
				int baffle = getHeight() - getListPaddingBottom();

				if (bottom <= baffle) {
					return false;
				}
			}

			// Faster beyond a quarter item past the band: with item height 200 and the band at
			// 900, y 960 is past 950 and scrolls 12 px per step, while y 920 scrolls 4 px.
			scroll = mDragY > mLowerBound + mItemHeight / 4 ? 12 : 4;

			if (scroll != 0) {
				doScroll = true;
			}
		}
		else if (mDragY < mUpperBound) {
			// first item
			if (getFirstVisiblePosition() == 0) {
				View firstView = getChildAt(0);
				int top = firstView.getTop();
				int baffle = getListPaddingTop();

				if (top >= baffle) {
					return false;
				}
			}

			// Mirror of the lower case, with negative steps scrolling toward the top.
			scroll = mDragY < mUpperBound - mItemHeight / 4 ? -12 : -4;

			if (scroll != 0) {
				doScroll = true;
			}
		}

		if (doScroll) {
			smoothScrollBy(scroll, 16);

			// Scrolling rebinds and recycles cells, so whichever cell now shows the source
			// position is hidden again and every other visible cell is shown.
			int firstVisiblePos = getFirstVisiblePosition();
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View v = getChildAt(i);
				int pos = firstVisiblePos + i;
				if (mSrcDragPos == pos) {
					v.clearAnimation();
					v.setVisibility(View.INVISIBLE);
				} else {
					v.setVisibility(View.VISIBLE);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Removing before posting keeps at most one pending scroll step, however many move events
	 * arrive.
	 */
	private void scroll() {
		removeCallbacks(mScrollRunnable);
		post(mScrollRunnable);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The floating image is drawn after the children so it stays on top; invalidating while
		// its animation runs keeps frames coming.
		super.dispatchDraw(canvas);

		if (mDragDrawable != null) {
			mDragDrawable.draw(canvas);

			if (mDragDrawable != null && mDragDrawable.hasStarted()
					&& !mDragDrawable.hasEnded()) {
				invalidate();
			}
		}
	}

	/**
	 * Bands are half an item high: for a view height of 1000 and items 200 high, y below 100 or
	 * above 900 auto-scrolls.
	 */
	private void adjustScrollBounds() {
		// based on item size
		mUpperBound = mItemHeight / 2;
		mLowerBound = getHeight() - mItemHeight / 2;
	}

	private int getItemForPosition(int x, int y) {
		// Converts the touch point to the centre of the floating image: touch (150, 320), grab
		// offset (30, 20) and a 200 by 200 item give (220, 400); the cell whose hit rectangle
		// holds that centre is the target.
		int adjustX = x - mOffsetXInDraggingItem + mItemWidth / 2;
		int adjustY = y - mOffsetYInDraggingItem + mItemHeight / 2;

		int count = getChildCount();
		Rect frame = new Rect();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			child.getHitRect(frame);

			if (frame.contains(adjustX, adjustY)) {
				return getFirstVisiblePosition() + i;
			}
		}
		// Over a gap or outside every cell, the target stays where it is.
		return mDragPos;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mIsSortable == false) {
			return super.onTouchEvent(ev);
		}

		// The detector sees every event so its show-press callback can start a drag; until then
		// the grid handles touches normally.
		final GestureDetector gestureDetector = mGestureDetector;
		gestureDetector.onTouchEvent(ev);

		if (mDragging == false) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int x = (int) ev.getX();
			int y = (int) ev.getY();

			mDragX = x;
			mDragY = y;

			dragDrawable(mDragX, mDragY);

			int pos = getItemForPosition(mDragX, mDragY);
			// Only cells of the dragged item's view type become targets.
			if (mDragItemType == getAdapter().getItemViewType(pos)) {
				updateDraggingToPosition(pos);
			}

			// needs scroll
			if (mDragY < mUpperBound || mDragY > mLowerBound) {
				// Starts the auto-scroll loop, which keeps running from the runnable even while
				// the finger is still.
				scroll();
			}

			break;
		case MotionEvent.ACTION_UP: // do drop
		case MotionEvent.ACTION_CANCEL:
			// Clearing the flag first stops the auto-scroll runnable from reposting.
			mDragging = false;
			stopDragging();
			break;
		default:
			break;
		}

		// Consuming every event during a drag keeps the grid from scrolling or clicking on its
		// own.
		return true;
	}

	/**
	 * Steps mDragPos one position at a time so each crossed cell gets its own animationItem call;
	 * from 2 to 5 the steps are 3, 4 and 5.
	 */
	private void updateDraggingToPosition(int pos) {
		if (mDragPos < pos) {
			while (true) {
				mDragPos++;
				animationItem(mDragPos, pos);

				if (mDragPos < pos) {
					continue;
				} else {
					break;
				}
			}

		} else if (mDragPos > pos) {
			while (true) {
				mDragPos--;
				animationItem(mDragPos, pos);

				if (mDragPos > pos) {
					continue;
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Called after each step, with animationPos equal to the new mDragPos. The first two branches,
	 * with the drag position at or on the source's side, return a neighbour of mDragPos to its
	 * home slot by animating from the slot offset to zero; the last two, past the source, move the
	 * cell at mDragPos one slot toward the source by animating from zero to the offset.
	 */
	private void animationItem(int animationPos, int pos) {
		Animation ani;

		if (mSrcDragPos >= mDragPos && animationPos < pos) {
			animationPos = mDragPos - 1;
			if (!reverseAnimation(animationPos)) {
				ani = createAnimation(
						getItemForLeft(mDragPos) - getItemForLeft(mDragPos - 1),
						0,
						getItemForTop(mDragPos) - getItemForTop(mDragPos - 1),
						0);

				setViewAnimationByPosition(mDragPos - 1, ani);
			}

		} else if (mSrcDragPos <= mDragPos && animationPos > pos) {
			animationPos = mDragPos + 1;
			if (!reverseAnimation(animationPos)) {
				ani = createAnimation(
						getItemForLeft(mDragPos) - getItemForLeft(mDragPos + 1),
						0,
						getItemForTop(mDragPos) - getItemForTop(mDragPos + 1),
						0);

				setViewAnimationByPosition(mDragPos + 1, ani);
			}

		} else if (mSrcDragPos < mDragPos && animationPos < pos) {
			animationPos = mDragPos;
			if (!reverseAnimation(animationPos)) {
				ani = createAnimation(
						0,
						getItemForLeft(mDragPos - 1)
								- getItemForLeft(mDragPos),
						0,
						getItemForTop(mDragPos - 1)
								- getItemForTop(mDragPos));

				setViewAnimationByPosition(mDragPos, ani);
			}
		}
		else if (mSrcDragPos > mDragPos && animationPos > pos) {
			animationPos = mDragPos;
			if (!reverseAnimation(animationPos)) {
				ani = createAnimation(
						0,
						getItemForLeft(mDragPos + 1)
								- getItemForLeft(mDragPos),
						0,
						getItemForTop(mDragPos + 1)
								- getItemForTop(mDragPos));

				setViewAnimationByPosition(mDragPos, ani);
			}
		}
	}

	/**
	 * Reversing a running shift lets a cell turn back from wherever it is mid-flight, over the
	 * newly set 300 ms. Returns false when the cell has no running animation, so the caller starts
	 * a fresh one.
	 */
	private boolean reverseAnimation(int pos) {
		View cell = getChildAt(pos - getFirstVisiblePosition());
		Animation ani = cell.getAnimation();
		if (ani != null && ani.hasStarted() && !ani.hasEnded()) {
			ani.setDuration(300);

			((MoveAnimation) ani).reverse();
			return true;
		}

		return false;
	}

	private int getItemForLeft(int pos) {
		// Left edge is column times item width: with 3 columns and 200-wide items, position 7 is
		// column 1 at 200.
		int col = pos % mNumColumns;
		return (mItemWidth * col);
	}

	private int getItemForTop(int pos) {
		int firstPos = getFirstVisiblePosition();
		View firstView = getChildAt(0);

		// A position above the first visible row, when that row starts at the first child, is
		// placed one item height above it.
		if (pos < firstPos && firstPos % mNumColumns == 0) {
			int top = firstView.getTop();
			return top - mItemHeight;
		}

		// Otherwise rows count from the first visible child: with first visible 6, 3 columns,
		// child top -50 and items 200 high, position 10 is row 1 at 150.
		int row = (pos - getFirstVisiblePosition()) / mNumColumns;

		int top = firstView.getTop();
		return top + (mItemHeight * row);
	}

	private Animation createAnimation(int fromXDelta, int toXDelta,
			int fromYDelta, int toYDelta) {

		return new MoveAnimation(fromXDelta, toXDelta, fromYDelta,
				toYDelta);

	}

	private void setViewAnimationByPosition(int pos, Animation ani) {
		View cell = getChildAt(pos - getFirstVisiblePosition());

		// Positions outside the visible range have no child and are skipped.
		if (cell != null) {
			cell.startAnimation(ani);
		}
	}

	private void startDragging(Bitmap bm, int x, int y) {
		// Subtracting the grab offset places the image exactly over the pressed cell.
		int adjustX = x - mOffsetXInDraggingItem;
		int adjustY = y - mOffsetYInDraggingItem;

		final int l = adjustX;
		final int t = adjustY;
		final int r = adjustX + mItemWidth;
		final int b = adjustY + mItemHeight;

		Rect destRect = new Rect(l, t, r, b);

		mDragDrawable = new AnimateDrawable(new BitmapDrawable(bm));
		mDragDrawable.getProxy().setBounds(destRect);

		DragAnimation anim = new DragAnimation();
		// Lifts the image: it grows to 110% around its centre and fades to 60% opacity.
		anim.setScale(1.0f, 1.1f, 1.0f, 1.1f, destRect.centerX(),
				destRect.centerY());
		anim.setAlpha(1.0f, 0.6f);

		mDragDrawable.setAnimation(anim);

		anim.startNow();
		invalidate(destRect);
	}

	private void dragDrawable(int x, int y) {
		int adjustX = x - mOffsetXInDraggingItem;
		int adjustY = y - mOffsetYInDraggingItem;

		final int l = adjustX;
		final int t = adjustY;
		final int r = adjustX + mItemWidth;
		final int b = adjustY + mItemHeight;

		Rect boundRect = new Rect(l, t, r, b);
		mDragDrawable.getProxy().setBounds(boundRect);

		// set pivot & invalidate
		DragAnimation anim = (DragAnimation) mDragDrawable.getAnimation();
		// The pivot follows the new centre so scaling stays centred while the image moves.
		anim.setPivot(boundRect.centerX(), boundRect.centerY());
		invalidate();
	}

	private void stopDragging() {
		if (mDragDrawable != null) {
			// Distance from the image's current corner to the target slot, used as the drop
			// translation.
			int offsetX = getItemForLeft(mDragPos) - mDragDrawable.getProxy().getBounds().left;
			int offsetY = getItemForTop(mDragPos) - mDragDrawable.getProxy().getBounds().top;

			Rect boundRect = mDragDrawable.getProxy().getBounds();

			// Undoes the lift while sliding: scale 1.1 to 1.0 and opacity 0.6 to 1.0 around the
			// current centre.
			DropAnimation anim = new DropAnimation(0.0f, offsetX, 0.0f, offsetY, 1.1f, 1.0f, 1.1f, 1.0f, boundRect.centerX(), boundRect.centerY(), 0.6f, 1.0f);

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Clearing the drawable lets the next press start a drag, since onShowPress
					// ignores presses while it is set.
					mDragDrawable = null;

					// The listener is called even when the item is dropped where it started.
					if (mOnOrderChangedListener != null && mDragPos >= 0
							&& mDragPos < getCount()) {
						mOnOrderChangedListener.onOrderChanged(mSrcDragPos,
								mDragPos);
					}

					mSrcDragPos = -1;

					// show all items again and drop their shift animations
					int count = getChildCount();
					for (int i = 0; i < count; i++) {
						View v = getChildAt(i);
						v.setVisibility(View.VISIBLE);
						v.clearAnimation();

					}

					invalidate();
				}
			});

			mDragDrawable.setAnimation(anim);
			anim.startNow();
			invalidate();
		}
	}

	/**
	 * Runs when a cell goes to the scrap heap. During a forward drag in the lower band or a
	 * backward drag in the upper band, auto-scroll is recycling cells, so the cell's shift and
	 * hidden state are dropped before it is reused for another position.
	 */
	private void clearRecycleViewAnimation(View par) {
		int orgPos = mSrcDragPos;

		// recycle cell
		if ((orgPos < mDragPos && mLowerBound < mDragY)
				|| (orgPos > mDragPos && mUpperBound > mDragY)) {
			par.clearAnimation();
			par.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * fire event when any item position changed<br>
	 * 아이템의 순서가 변경되었을때 발생할 이벤트를 지정한다<br>
	 * 
	 * @param listener
	 */
	public void setOnOrderChangedListener(OnOrderChangedListener listener) {
		mOnOrderChangedListener = listener;
	}

	/**
	 * Starts a drag when a press on an item is detected.
	 */
	private class OnDragGestureListener
			extends
				GestureDetector.SimpleOnGestureListener {

		@Override
		public void onShowPress(MotionEvent ev) {
			// Drags start only when an order listener is set and no drop animation is still
			// running.
			if (mOnOrderChangedListener == null) return;

			if (mDragDrawable != null) {
				return;
			}

			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos == INVALID_POSITION) {
				return;
			}

			final int firstPos = getFirstVisiblePosition();
			View item = getChildAt(pos - firstPos);
			// All slot arithmetic treats the pressed cell's size as the size of every cell.
			mItemWidth = item.getWidth();
			mItemHeight = item.getHeight();

			mDragging = true;
			mDragX = x;
			mDragY = y;

			int left = item.getLeft();
			int top = item.getTop();
			mOffsetXInDraggingItem = x - left;
			mOffsetYInDraggingItem = y - top;

			// snapshot of the item
			item.destroyDrawingCache();
			item.buildDrawingCache();

			Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());

			// start drag
			startDragging(bm, x, y);

			// The real cell is hidden so only the floating image shows where the item is.
			item.setVisibility(View.INVISIBLE);
			mSrcDragPos = pos;
			mDragPos = pos;
			mFirstPos = getFirstVisiblePosition();
			mLastPos = getLastVisiblePosition();
			mDragItemType = getAdapter().getItemViewType(mDragPos);

			// The bands depend on the item height just measured.
			adjustScrollBounds();

		}

	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stores the caller's listener; this view stays registered from the constructor and
		// forwards to it.
		mOnScrollListener = l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mDragging) {
			// During a drag, each scroll updates the cells entering view and the target.
			recycledViews(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void setRecyclerListener(RecyclerListener listener) {
		mRecyclerListener = listener;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// The reset happens before the caller's listener sees the view.
		clearRecycleViewAnimation(view);

		if (mRecyclerListener != null) {
			mRecyclerListener.onMovedToScrapHeap(view);
		}
	}

}
