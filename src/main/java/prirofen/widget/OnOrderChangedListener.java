package prirofen.widget;

/**
 * Told by SortableListView when a dragged item is dropped at another position of the same view
 * type. Both positions are list positions, header rows included.
 */
public interface OnOrderChangedListener {
    void onOrderChanged(int from, int to);
}
