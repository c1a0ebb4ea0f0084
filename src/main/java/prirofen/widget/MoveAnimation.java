package prirofen.widget;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Slides a list item by the given pixel deltas and keeps it there (fillAfter), so the gap opened
 * for a dragged item stays open until SortableListView clears the animations.
 */
public class MoveAnimation extends Animation {
    private static final long DURATION = 200;

    private float mFromXDelta;
    private float mToXDelta;
    private float mFromYDelta;
    private float mToYDelta;

    public MoveAnimation(int fromXDelta, int toXDelta, int fromYDelta, int toYDelta) {
        mFromXDelta = fromXDelta;
        mToXDelta = toXDelta;
        mFromYDelta = fromYDelta;
        mToYDelta = toYDelta;
        setDuration(DURATION);
        setFillAfter(true);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = mFromXDelta + (mToXDelta - mFromXDelta) * interpolatedTime;
        float dy = mFromYDelta + (mToYDelta - mFromYDelta) * interpolatedTime;
        t.getMatrix().setTranslate(dx, dy);
    }

    /**
     * Turns a running slide back towards its start. The start time is moved so the item goes on
     * from where it is now: 60 ms into a 200 ms slide, the reversed slide resumes at 140 ms.
     */
    public void reverse() {
        float x = mFromXDelta;
        mFromXDelta = mToXDelta;
        mToXDelta = x;
        float y = mFromYDelta;
        mFromYDelta = mToYDelta;
        mToYDelta = y;

        long now = AnimationUtils.currentAnimationTimeMillis();
        long elapsed = Math.min(Math.max(now - getStartTime(), 0), getDuration());
        setStartTime(now - (getDuration() - elapsed));
    }
}
