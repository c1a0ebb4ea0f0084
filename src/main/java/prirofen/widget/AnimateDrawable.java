package prirofen.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Draws another drawable (the proxy) through an Animation: the animation's matrix and alpha are
 * applied on every draw. Bounds are set on the proxy, not on this drawable.
 */
public class AnimateDrawable extends Drawable {
    private final Drawable mProxy;
    private Animation mAnimation;
    private final Transformation mTransformation = new Transformation();

    public AnimateDrawable(Drawable target) {
        mProxy = target;
    }

    public AnimateDrawable(Drawable target, Animation animation) {
        mProxy = target;
        mAnimation = animation;
    }

    public Drawable getProxy() {
        return mProxy;
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    public void setAnimation(Animation anim) {
        mAnimation = anim;
    }

    public boolean hasStarted() {
        return mAnimation != null && mAnimation.hasStarted();
    }

    public boolean hasEnded() {
        return mAnimation == null || mAnimation.hasEnded();
    }

    @Override
    public void draw(Canvas canvas) {
        int sc = canvas.save();
        Animation anim = mAnimation;
        if (anim != null) {
            anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            canvas.concat(mTransformation.getMatrix());
            // The animated alpha multiplies the proxy's own alpha (e.g. the 155 of the shadow).
            float alpha = mTransformation.getAlpha();
            if (alpha < 1f) {
                canvas.saveLayerAlpha(null, (int) (alpha * 255));
            }
        }
        mProxy.draw(canvas);
        canvas.restoreToCount(sc);
    }

    @Override
    public void setAlpha(int alpha) {
        mProxy.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mProxy.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mProxy.getOpacity();
    }
}
