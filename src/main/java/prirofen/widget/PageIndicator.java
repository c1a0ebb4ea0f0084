package prirofen.widget;

import androidx.viewpager.widget.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * number and the current visible view.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view view pager sized view
     */
    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view        view pager sized view
     * @param initialItem Index of the view/fragment to be first shown.
     */
    void setViewPager(ViewPager view, int initialItem);

    /**
     * <p>
     * Set the current page of both the ViewPager and indicator.
     * <p>
     * <p>
     * This <strong>must</strong> be used if you need to set the page before the
     * views are drawn on screen (e.g., default start page).
     * </p>
     *
     * @param item Index of the view/fragment to be first shown.
     */
    void setCurrentItem(int item);

    /**
     * Bind a custom {@link ViewPager.OnPageChangeListener} that will forward received messages
     *
     * @param listener {@link ViewPager.OnPageChangeListener} implementation
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * <p>
     * Notify the indicator that the fragment list has changed.
     * </p>
     */
    void notifyDataSetChanged();
}
