package prirofen.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.albetor.somtodo.R;

/**
 * List view whose items can be reordered by dragging a handle, with an optional pinned header
 * drawn over the top of the list. Reordering works only when an OnOrderChangedListener is set.
 */
public class SortableListView extends ListView implements
        AbsListView.OnScrollListener,
        AbsListView.RecyclerListener {

    private static final String TAG = "prirofen.widget.SortableListView";

    public interface PinnedHeaderAdapter {
        public static final int PINNED_HEADER_GONE = 0;
        public static final int PINNED_HEADER_VISIBLE = 1;
        public static final int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    /** Fully opaque alpha value */
    private static final int MAX_ALPHA = 255;

    /** Adapter for the pinned header */
    private PinnedHeaderAdapter mAdapter;
    private DataSetObserver mOrderObserver;

    /** Pinned header View */
    private View mHeaderView;

    /** Width of the header View */
    private int mHeaderViewWidth;

    /** Height of the header View */
    private int mHeaderViewHeight;

    /** Status of whether the header is visible */
    private boolean mHeaderViewVisible;

    /** Define is dragging items or not */
    private boolean mDragging = false;

    /** Origin position of dragging item */
    private int mSrcDragPos;

    /** Current insert/drop position of dragging item */
    private int mDragPos;

    /** Y coordinate of the current touch point while dragging */
    private int mDragY;

    /** Height of dragging item ; Height of the half of dragging item. */
    private int mItemHeight, mItemHeightHalf;

    /** Offset of the y coordinate within the dragging item */
    private int mOffsetYInDraggingItem;

    /** Upper bound and Lower bound */
    private int mUpperBound;
    private int mLowerBound;

    /** The listener for order changed. */
    private OnOrderChangedListener mOnOrderChangedListener;

    /** The drawable that show the dragging item */
    private AnimateDrawable mDragDrawable;

    /** The drawable that shadow the dragging item */
    private AnimateDrawable mShadowDrawable;

    /**
     * Whether it is allowed to change order of the list.
     */
    private boolean mIsActivatedChangeOrder;

    /**
     * Scroll listener set from outside; scroll events are forwarded to it.
     */
    private OnScrollListener mOnScrollListener;

    /**
     * Cache the first visible position so that we can adjust the dragging position when the
     * ListView is scrolled.
     */
    private int mFirstPos;

    /**
     * Cache the last visible position so that we can adjust the dragging position when the
     * ListView is scrolled.
     */
    private int mLastPos;

    /** View type of the dragging item; it can only move among items of the same type. */
    private int mDragItemType;

    /**
     * Recycler listener set from outside; recycler events are forwarded to it.
     */
    private RecyclerListener mRecyclerListener;

    public SortableListView(Context context) {
        this(context, null);
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Call the superclass versions of setOnScrollListener() and setRecyclerListener() so that
        // we don't get propagated to subclasses overrides
        super.setOnScrollListener(this);
        // The superclass setters are called so this view always gets scroll and recycler events
        // itself. The overrides below only store the outside listener, and this class forwards
        // events to it.
        super.setRecyclerListener(this);
    }

    /**
     * Set PinnedHeader View
     * 
     * @param mainView pinned header View
     */
    public void setPinnedHeaderView(View mainView) {
        mHeaderView = mainView;
        if (mHeaderView != null) {
            // Fading edges are turned off while a header is pinned, so the top edge fade is not
            // drawn under the header.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer leaves the adapter being replaced, so only the current one drives this
        // view.
        if (mAdapter != null) {
            ((ListAdapter) mAdapter).unregisterDataSetObserver(mOrderObserver);
        }
        super.setAdapter(adapter);
        // Any data change or invalidation re-enables reordering, which stopDragging turns off
        // after reporting a move. It also clears the leftover slide animations and hidden views
        // from the last drag.
        mOrderObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                clearChildViewsAnimation();
                mIsActivatedChangeOrder = true;
            }

            @Override
            public void onInvalidated() {
                clearChildViewsAnimation();
                mIsActivatedChangeOrder = true;
            }
        };
        adapter.registerDataSetObserver(mOrderObserver);
        // The adapter must implement PinnedHeaderAdapter, or this cast throws.
        mAdapter = (PinnedHeaderAdapter) adapter;
    }

    /**
     * Measure the header view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    /** Layout the header */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            // The header always sits at the top of the list area. Its state is recomputed on every
            // layout for the current first visible position.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Computes the state of the pinned header. It can be invisible, fully visible or partially
     * pushed up out of view so that it can be recycled.
     * 
     * @param position
     */
    public void configureHeaderView(int position) {
        if (mHeaderView == null) {
            return;
        }

        int state = mAdapter.getPinnedHeaderState(position);

        switch (state) {
            case PinnedHeaderAdapter.PINNED_HEADER_GONE: {
                mHeaderViewVisible = false;
                break;
            }

            case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE: {
                mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;
            }

            case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP: {
                // Needs at least one child, because the header is pushed by the bottom edge of the
                // first visible item.
                View firstView = getChildAt(0);
                int bottom = firstView.getBottom();
                int itemHeight = firstView.getHeight();
                int headerHeight = mHeaderView.getHeight();
                int y;
                int alpha;
                // The header moves up as far as the first item's bottom has come into it, and
                // fades in step. With headerHeight 40 and bottom 10: y = -30 and alpha = 255 * 10
                // / 40 = 63.
                if (bottom < headerHeight) {
                    y = (bottom - headerHeight);
                    alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                } else {
                    y = 0;
                    alpha = MAX_ALPHA;
                }
                mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderViewVisible = true;
                break;
            }

        }
    }

    /** Moving up and down if necessary, when we need to scroll. */
    private void reverseScroll(int newFirstVisibleItem, int newLastVisibleItem) {
        int oldFirstVisibleItem = mFirstPos;
        mFirstPos = newFirstVisibleItem;
        int oldLastVisibleItem = mLastPos;
        mLastPos = newLastVisibleItem;
        int newPosition = getItemForPosition(mDragY);

        int newPos;
        // Dragged below its source and the list moved down: the new top item had slid up one slot
        // to open the gap, so it is put back in that state.
        if (mSrcDragPos < mDragPos && newFirstVisibleItem < oldFirstVisibleItem) {
            newPos = newFirstVisibleItem;
            // The item is left as is if it is of another view type, since the drag never moves
            // past such items.
            if (getAdapter().getItemViewType(newPos) != mDragItemType) {
                return;
            }
            Animation moveAnim = createAnimation(0, 0, 0, -mItemHeight);
            moveAnim.setDuration(0);
            setViewAnimationByPosition(newPos, moveAnim);
        } else if (mSrcDragPos > mDragPos && newLastVisibleItem > oldLastVisibleItem) {
            newPos = newLastVisibleItem;
            if (getAdapter().getItemViewType(newPos) != mDragItemType) {
                return;
            }
            Animation moveAnim = createAnimation(0, 0, 0, mItemHeight);
            moveAnim.setDuration(0);
            setViewAnimationByPosition(newPos, moveAnim);
        }
        updateDraggingToPosition(newPosition);
    }

    /**
     * Scroll the list up and down if necessary
     */
    private boolean doScroll() {
        // Returns true only if it scrolled. A false result ends the repost loop in
        // mScrollRunnable.
        int movePos = 0;
        // calculate the first or last visible position hold on to the top or
        // bottom of scrolling list when the dragging position at up/down
        // boundary
        if (mDragY > mLowerBound) {
            // scroll the list up a bit
            if (getLastVisiblePosition() == getCount() - 1 && mDragY > mLowerBound) {
                int bottom = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition())
                        .getBottom();
                if (bottom <= (getHeight()) - getListPaddingBottom())
                    return false;
            }
            // Scroll speed in pixels per step, fast when the finger is deep in the edge zone. With
            // mItemHeight 80 the zone is 40 px deep, and beyond 20 px into it each step moves 12
            // px instead of 4.
            movePos = mDragY > mLowerBound + mItemHeightHalf / 2 ? 12 : 4;
        } else if (mDragY < mUpperBound) {
            // scroll the list down a bit
            if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop())
                return false;
            movePos = mDragY < mUpperBound - mItemHeightHalf / 2 ? -12 : -4;
        }

        if (movePos != 0) {
            // The item in the vertical middle is used as the anchor for the scroll. If the middle
            // falls on a divider, the point one item further down is used instead.
            int first = pointToPosition(0, getHeight() / 2);
            if (first == AdapterView.INVALID_POSITION) {
                first = pointToPosition(0, getHeight() / 2 + getDividerHeight() + mItemHeight);
            }
            View firstView = getChildAt(first - getFirstVisiblePosition());
            if (firstView != null) {
                int top = firstView.getTop();
                // Moving the anchor's top by -movePos shifts the content: a positive movePos
                // scrolls the content up.
                setSelectionFromTop(first, top - movePos);
            }

            // Scrolling rebinds views, so after every step the view at the source position is
            // hidden again and all other views are shown.
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View v = getChildAt(i);
                int pos = getFirstVisiblePosition() + i;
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

    /** scroll the list up and down continuously while dragging */
    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while the list keeps moving and the drag goes on.
            if (doScroll()) {
                if (mDragging)
                    scroll();
            }
        }
    };

    /** post mScrollRunnable */
    private void scroll() {
        // Removing first keeps at most one pending scroll step queued.
        removeCallbacks(mScrollRunnable);
        post(mScrollRunnable);
    }

    /** draw the dragging item and the pinned header above list items */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the shadow, then the drag image, then the pinned header are
        // layered on top of them.
        super.dispatchDraw(canvas);

        if (mDragDrawable != null) {
            mShadowDrawable.draw(canvas);
            mDragDrawable.draw(canvas);
            AnimateDrawable drawable = mDragDrawable;
            // Keeps invalidating while the drag drawable animates, so its fade or drop animation
            // gets frames.
            if (drawable != null && drawable.hasStarted() && !drawable.hasEnded()) {
                invalidate();
            }
        }

        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A drag can start only with a listener set, no drop animation still running
        // (mDragDrawable is cleared when it ends), and reordering re-enabled by an adapter change.
        if (mOnOrderChangedListener != null && mDragDrawable == null && mIsActivatedChangeOrder) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                int rawX = (int) ev.getRawX();
                int rawY = (int) ev.getRawY();
                int touchedPos = pointToPosition(x, y);
                if (touchedPos != AdapterView.INVALID_POSITION) {
                    View itemView = getChildAt(touchedPos - getFirstVisiblePosition());
                    // Only a touch inside the visible R.id.move_image handle of the item starts a
                    // drag. The handle's global rect is compared against raw coordinates.
                    View dragHandle = itemView.findViewById(R.id.move_image);
                    if (dragHandle != null && dragHandle.getVisibility() == View.VISIBLE) {
                        Rect rect = new Rect();
                        dragHandle.getGlobalVisibleRect(rect);
                        if (rect.contains(rawX, rawY)) {
                            mItemHeight = itemView.getHeight();
                            mItemHeightHalf = mItemHeight / 2;
                            mDragging = true;
                            // Destroying the cache first makes the snapshot reflect the item's
                            // current look.
                            itemView.destroyDrawingCache();
                            itemView.buildDrawingCache();
                            mOffsetYInDraggingItem = y - itemView.getTop();
                            startDragging(Bitmap.createBitmap(itemView.getDrawingCache()), x, y);
                            itemView.setVisibility(INVISIBLE);
                            mDragY = y;
                            mSrcDragPos = touchedPos;
                            mDragPos = touchedPos;
                            mFirstPos = getFirstVisiblePosition();
                            mLastPos = getLastVisiblePosition();
                            // The dragged item may only move among items with this view type.
                            mDragItemType = getAdapter().getItemViewType(mDragPos);
                            adjustScrollBounds();

                            // Returning false leaves the down event to the child views.
                            return false;
                        }
                    }
                    stopDragging();
                }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    private void adjustScrollBounds() {
        // Edge zones for auto-scroll: half an item height at the top, and half an item height
        // above getHeight() at the bottom.
        mUpperBound = mItemHeightHalf;
        mLowerBound = getHeight() - mItemHeightHalf;
    }

    /**
     * Get the current position of dragging item
     * 
     * @param yOffset y coordinate of the touch point
     * @return the position of item
     */
    private int getItemForPosition(int yOffset) {
        // Turns the touch y into the y of the middle of the dragged image. With offset 30, half
        // height 40 and y 200, the image top is 170 and adjust is 210.
        int adjust = mOffsetYInDraggingItem - mItemHeightHalf;
        adjust = yOffset - adjust;
        if (adjust < 0) {
            adjust = 0;
        } else if (adjust > getBottom()) {
            adjust = getBottom() - 1;
        }
        int itemCount = getChildCount();
        for (int i = 0; i < itemCount; i++) {
            View v = getChildAt(i);
            int top = v.getTop();
            int bottom = v.getBottom();
            if (top <= adjust && adjust < bottom) {
                return getFirstVisiblePosition() + i;
            }
        }
        // A point on a divider or past the children keeps the current drop position.
        return mDragPos;
    }

    private Animation createAnimation(int fromXDelta, int toXDelta, int fromYDelta, int toYDelta) {
        return new MoveAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
    }

    private void setViewAnimationByPosition(int position, Animation anim) {
        int firstVisiblePosition = getFirstVisiblePosition();
        int curPos = position - firstVisiblePosition;
        View view = getChildAt(curPos);
        if (view != null) {
            view.startAnimation(anim);
        }
    }

    /**
     * Move the drop position step by step towards the given position, animating the items
     * passed over; stops at an item of a different view type.
     * 
     * @param toPosition target position of the dragging item
     */
    private void updateDraggingToPosition(int toPosition) {
        // The drop position advances one step at a time, so each passed item gets its own slide
        // animation. It stops before the first item of another view type.
        int itemType;
        final int startPos = mDragPos;
        if (mDragPos < toPosition) {
            do {
                itemType = getAdapter().getItemViewType(mDragPos + 1);
                if (mDragItemType != itemType) {
                    return;
                }
                mDragPos++;
                animationItem(startPos, toPosition);
            } while (mDragPos < toPosition);

        } else if (mDragPos > toPosition) {
            do {
                itemType = getAdapter().getItemViewType(mDragPos - 1);
                if (mDragItemType != itemType) {
                    return;
                }
                mDragPos--;
                animationItem(startPos, toPosition);
            } while (mDragPos > toPosition);
        }
    }

    /**
     * The four cases, after mDragPos has stepped. Moving down while still at or above the source,
     * the item above slides back down into its place. Moving up while at or below the source, the
     * item below slides back up. Moving down below the source, the item now under the drop point
     * slides up one item height. Moving up above the source, it slides down one item height.
     */
    private void animationItem(int fromPosition, int toPosition) {
        if (mSrcDragPos >= mDragPos && fromPosition < toPosition) {
            // A slide still running is reversed rather than replaced, so the item does not jump.
            if (!reverseAnimation(mDragPos - 1)) {
                Animation moveAnim = createAnimation(0, 0, mItemHeight, 0);
                setViewAnimationByPosition(mDragPos - 1, moveAnim);
            }
        } else if (mSrcDragPos <= mDragPos && fromPosition > toPosition) {
            if (!reverseAnimation(mDragPos + 1)) {
                Animation moveAnim = createAnimation(0, 0, -mItemHeight, 0);
                setViewAnimationByPosition(mDragPos + 1, moveAnim);
            }
        } else if (mSrcDragPos < mDragPos && fromPosition < toPosition) {
            if (!reverseAnimation(mDragPos)) {
                Animation moveAnim = createAnimation(0, 0, 0, -mItemHeight);
                setViewAnimationByPosition(mDragPos, moveAnim);
            }
        } else if (mSrcDragPos > mDragPos && fromPosition > toPosition) {
            if (!reverseAnimation(mDragPos)) {
                Animation moveAnim = createAnimation(0, 0, 0, mItemHeight);
                setViewAnimationByPosition(mDragPos, moveAnim);
            }
        }
    }

    /**
     * Suppose that the direction of a view's animation is reversed, if the view is under animating
     * and has started, but has not finished.
     * 
     * @param position
     * @return true if the animation of view was reversed, otherwise false.
     */
    private boolean reverseAnimation(int position) {
        View view = getChildAt(position - getFirstVisiblePosition());
        Animation anim = view.getAnimation();

        if (anim != null && anim.hasStarted() && !anim.hasEnded()) {
            // Every running animation on a child is expected to come from createAnimation, or this
            // cast throws.
            MoveAnimation reverseAnimation = (MoveAnimation)anim;
            reverseAnimation.reverse();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While dragging, every touch event is consumed here and none reaches the list's own
        // scrolling.
        if (mOnOrderChangedListener != null && mDragging) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mDragging = false;
                    stopDragging();
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    mDragY = y;
                    dragDrawable(x, y);
                    // get the current position of dragging item and scroll the
                    // list up and down
                    updateDraggingToPosition(getItemForPosition(y));
                    // In an edge zone, the list starts auto-scrolling.
                    if (mDragY < mUpperBound || mDragY > mLowerBound) {
                        scroll();
                    }
                    break;
            }
            return true;

        }
        return super.onTouchEvent(ev);
    }

    /**
     * Start dragging the item
     * 
     * @param x x coordinates of the dragging item
     * @param y y coordinates of the dragging item
     */
    private void startDragging(Bitmap bm, int x, int y) {
        // The drag image keeps the finger at the same spot within the item as at the start.
        final int top = y - mOffsetYInDraggingItem;

        Drawable shadowDrawable = getResources().getDrawable(R.drawable.shadow);
        Rect shadowPadding = new Rect();
        shadowDrawable.getPadding(shadowPadding);
        Rect area = new Rect();
        area.left = 0;
        // The shadow bounds are widened by the shadow drawable's padding, so it shows around the
        // item.
        area.top = top - shadowPadding.top;
        area.right = bm.getWidth();
        area.bottom = mItemHeight + top + shadowPadding.bottom;
        // Shadow at 155 of 255 opacity, fading in over 150 ms. The drag image fades to 0.6 opacity
        // meanwhile.
        shadowDrawable.setAlpha(155);
        shadowDrawable.setBounds(area);
        AlphaAnimation shadowAnimation = new AlphaAnimation(0, 1);
        shadowAnimation.setDuration(150);
        mShadowDrawable = new AnimateDrawable(shadowDrawable, shadowAnimation);
        shadowAnimation.startNow();

        Rect rect = new Rect(0, top, bm.getWidth(), top + bm.getHeight());
        mDragDrawable = new AnimateDrawable(new BitmapDrawable(getResources(), bm));
        mDragDrawable.getProxy().setBounds(rect);
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0.6f);
        alphaAnim.setDuration(150);
        mDragDrawable.setAnimation(alphaAnim);
        alphaAnim.startNow();
        invalidate(rect);
    }

    /**
     * Move the drag drawable. Calculations are based on the y coordinates of the top of the item
     * being dragged.
     * 
     * @param x Not used; can be used for x coordinates
     * @param y The y coordinates of the item currently being dragged
     */
    private void dragDrawable(int x, int y) {
        int top = y - mOffsetYInDraggingItem;
        Drawable draggingDrawable = mDragDrawable.getProxy();
        Rect bound = new Rect(0, top, draggingDrawable.getIntrinsicWidth(),
                top + mItemHeight);

        draggingDrawable.setBounds(bound);
        Rect shadowPadding = new Rect();
        Drawable shadowDrawable = mShadowDrawable.getProxy();
        shadowDrawable.getPadding(shadowPadding);
        Rect shadowBound = new Rect();
        shadowBound.left = 0;
        shadowBound.top = top - shadowPadding.top;
        // The shadow spans the whole list width, while the image keeps the bitmap's intrinsic
        // width.
        shadowBound.right = getWidth();
        shadowBound.bottom = top + mItemHeight + shadowPadding.bottom;
        shadowDrawable.setBounds(shadowBound);

        invalidate();
    }

    /**
     * Stop dragging: animate the drag and shadow drawables to the drop position and report the
     * order change when the animation ends.
     */
    private void stopDragging() {
        if (mDragDrawable != null) {

            int endY;
            // If the drop position has scrolled out of view, the image flies to just above the top
            // padding or to the bottom edge. Otherwise it flies to that item's top.
            if (mDragPos < getFirstVisiblePosition()) {
                endY = getTop() + getListPaddingTop() - mItemHeight;
            } else if (getLastVisiblePosition() < mDragPos) {
                endY = getBottom() - getListPaddingBottom();
            } else {
                endY = getChildAt(mDragPos - getFirstVisiblePosition()).getTop();
            }
            int deltaY = endY - mDragDrawable.getProxy().getBounds().top;

            AnimationSet propertyAnimation = new AnimationSet(true);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, deltaY);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.6f, 1);
            propertyAnimation.addAnimation(translateAnimation);
            propertyAnimation.addAnimation(alphaAnimation);
            propertyAnimation.setDuration(300);
            propertyAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the drawables lets the next drag start.
                    mDragDrawable = null;
                    mShadowDrawable = null;
                    // The listener is called only for an in-range position that differs from the
                    // source. Reordering then stays off until the adapter reports a change, so the
                    // listener must update the adapter.
                    if (mOnOrderChangedListener != null && mDragPos >= 0
                            && mDragPos < getCount()) {
                        if (mSrcDragPos != mDragPos) {
                            mIsActivatedChangeOrder = false;
                            mOnOrderChangedListener.onOrderChanged(mSrcDragPos,
                                    mDragPos);
                        } else {
                            clearChildViewsAnimation();
                        }
                    } else {
                        clearChildViewsAnimation();
                    }
                    mSrcDragPos = -1;
                }
            });
            // These animations are not attached to a view, so they are initialized here. Every
            // value in them is absolute, so the sizes passed do not matter.
            propertyAnimation.initialize(10, 10, 10, 10);
            mDragDrawable.setAnimation(propertyAnimation);
            propertyAnimation.startNow();

            AnimationSet dropShadowAnimation = new AnimationSet(true);
            TranslateAnimation shadowTranslateAnim = new TranslateAnimation(0, 0, 0, deltaY);
            AlphaAnimation shadowAlphaAnim = new AlphaAnimation(1, 0f);
            dropShadowAnimation.addAnimation(shadowTranslateAnim);
            dropShadowAnimation.addAnimation(shadowAlphaAnim);
            dropShadowAnimation.setDuration(300);
            dropShadowAnimation.initialize(10, 10, 10, 10);
            mShadowDrawable.setAnimation(dropShadowAnimation);
            dropShadowAnimation.startNow();
            invalidate();
        }

    }

    /**
     * clear The all child items animation and make sure all invisible ones are visible not to
     * effect ListViewItems' reuse mechanism which may cause drawing errors.
     */
    private void clearChildViewsAnimation() {
        int itemCount = getChildCount();
        for (int i = 0; i < itemCount; i++) {
            View v = getChildAt(i);
            v.setVisibility(View.VISIBLE);
            v.clearAnimation();
        }
    }

    /**
     * Make the disappear view of a ListViewItem on the top out of the list reappear when it has
     * been reused by ListView. If not do this, the view will remain invisible and its
     * ListViewItem will become empty, because of ListView's reuse mechanism.
     * 
     * @param view
     */
    private void clearReverseScrollViewAnimation(View view) {
        // Only while auto-scrolling past an edge zone in the drag direction: a view leaving the
        // list there may still be hidden or shifted, and would come back that way when reused.
        if ((mSrcDragPos < mDragPos && mLowerBound < mDragY)
                || (mSrcDragPos > mDragPos && mUpperBound > mDragY)) {
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setOnOrderChangedListener(OnOrderChangedListener listener) {
        mOnOrderChangedListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Since we passed ourselves as the listener in the constructor we must do it here like
        // this:
        mOnScrollListener = l;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (mDragging) {
            // Last visible position is first + count - 1. With first 5 and 4 visible items it is
            // 8.
            reverseScroll(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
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
        // The ListView itself must listen whether a view is
        // recycled
        mRecyclerListener = listener;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Clear the reverse scroll view animation fisrt, in case that will get
        // a incorrect visibility of view in ListView.RecyleBin
        clearReverseScrollViewAnimation(view);
        if (mRecyclerListener != null) {
            mRecyclerListener.onMovedToScrapHeap(view);
        }
    }
}
