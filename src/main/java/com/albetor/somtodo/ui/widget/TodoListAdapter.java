package com.albetor.somtodo.ui.widget;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.database.SomTodoCursor;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.Resouces;
import com.albetor.somtodo.util.Utils;

import java.util.HashSet;
import java.util.Set;

import prirofen.widget.SortableListView;

public class TodoListAdapter extends CursorAdapter implements AbsListView.OnScrollListener,
        SortableListView.PinnedHeaderAdapter {
    public static final int TYPE_SECTION = 0;
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_TODO = 2;
    public static final int TYPE_DONE = 3;

    /**
     * Column positions in the cursor. Columns 0 and 1 are shared; from 2 on, their meaning depends
     * on the item-type column, where 0 marks a folder.
     */
    private final int mIdIdx = 0;
    private final int mItemTypeIdx = 1;

    private final int mFolderIconIdx = 2;
    private final int mFolderTitleIdx = 3;
    private final int mFolderSeqIdx = 4;
    private final int mFolderTodoCountIdx = 5;
    private final int mFolderLockIdx = 6;

    private final int mTodoFolderIdIdx = 2;
    private final int mTodoContentIdx = 3;
    private final int mTodoIsDoneIdx = 4;
    private final int mTodoIsFavoriteIdx = 5;
    private final int mTodoExpireTimeIdx = 6;
    private final int mTodoMemoIdx = 7;
    private final int mTodoSeqIdx = 8;
    private final int mTodoHasNotificationIdx = 9;

    private LayoutInflater mInflater;
    private boolean mEditMode = false;
    private String mClientToken;

    /**
     * Checked rows are tracked by row id, not position, so marks stay put when rows move.
     */
    private Set<Long> mCheckedIds = new HashSet<Long>();
    private boolean mChattingPlus = false;

    public TodoListAdapter(Context context) {
        // Starts with no cursor and no flags, so every count is 0 until a cursor is supplied
        // through the CursorAdapter API.
        super(context, null, 0);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        // Rebinds the visible rows so each picks up the new mode.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mDataValid, mCursor and mContext are CursorAdapter fields; row views need a live cursor.
        if (mDataValid == false) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (getItemViewType(position) == TYPE_SECTION) {
            // Manually setting up the view
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.section_item, parent, false);
            }

            ImageView secImage = (ImageView) convertView.findViewById(R.id.section_image);

            int[] groupCounts = {
                    getFolderCount(),
                    getTodoCount(),
                    getDoneTodoCount(),
            };

            int count = 0;
            int headerCount = 0;
            for (int i = 0; i < 3; i++) {
                int c = groupCounts[i];

                if (c == 0) {
                    continue;
                }

                if (position == count + headerCount) {

                    if (i == 0) {
                        secImage.setImageResource(R.drawable.folder_section);
                    } else if (i == 1) {
                        secImage.setImageResource(R.drawable.todo_section);
                    } else if (i == 2) {
                        secImage.setImageResource(R.drawable.done_section);
                    }
                    break;
                } else {
                    headerCount = headerCount + 1;
                    count += c;
                }
            }
        } else {

            // The cursor row is the list position minus the headers before it; with counts 2, 3,
            // 0, position 4 maps to cursor row 2.
            final SomTodoCursor cursor = (SomTodoCursor) getCursor();
            final int realPosition = getRealPosition(position);
            if (!cursor.moveToPosition(realPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + realPosition);
            }
            final View v;
            if (convertView == null) {
                v = newView(mContext, getCursor(), parent);
            } else {
                v = convertView;
            }
            // bindView reads the cursor at its current row, so the move above must come first.
            bindView(v, mContext, cursor);
            return v;
        }

        // Only header rows reach this return.
        return convertView;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        SomTodoCursor todoCursor = (SomTodoCursor) cursor;

        int type = todoCursor.getInt(mItemTypeIdx);

        View convertView = null;

        if (type == 0) {
            convertView = mInflater.inflate(R.layout.folder_item, null);
        } else {
            convertView = mInflater.inflate(R.layout.todo_item, null);
        }
        return convertView;
    }


    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {

        SomTodoCursor todoCursor = (SomTodoCursor) cursor;
        final long id = todoCursor.getLong(mIdIdx);

        // Rows are told apart by their view class rather than the type column, so the inflated
        // layouts decide which branch runs.
        if (convertView instanceof FolderListItemView) {
            final int icon = todoCursor.getInt(mFolderIconIdx);
            final String title = todoCursor.getString(mFolderTitleIdx);
            final int count = todoCursor.getInt(mFolderTodoCountIdx);
            // Any positive lock value counts as locked.
            final boolean lock = todoCursor.getInt(mFolderLockIdx) > 0;

            FolderListItemView fView = (FolderListItemView) convertView;
            fView.setEditMode(mEditMode);
            fView.setDeleteButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.deleteFolderAlertDlg(context, id, false);
                }
            });
            // The stored icon number indexes FOLDER_ICONS directly.
            fView.setFolderIcon(Resouces.FOLDER_ICONS[icon]);
            fView.setTitle(title);
            fView.setTodoCount(count);
            fView.setEditButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri uri = ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, id);
                    mContext.startActivity(new Intent(Intent.ACTION_EDIT, uri));
                }
            });
            fView.setChattingPlus(mChattingPlus);
            fView.setLock(lock);

        }

        else if (convertView instanceof TodoListItemView) {

            final long folderId = todoCursor.getLong(mTodoFolderIdIdx);
            final String content = todoCursor.getString(mTodoContentIdx);
            final boolean isDone = todoCursor.getInt(mTodoIsDoneIdx) != 0;
            final boolean isFavorite = todoCursor.getInt(mTodoIsFavoriteIdx) != 0;
            final long expireTime = todoCursor.getLong(mTodoExpireTimeIdx);
            final String memo = todoCursor.getString(mTodoMemoIdx);
            final boolean hasNotification = todoCursor.getInt(mTodoHasNotificationIdx) > 0;

            TodoListItemView tView = (TodoListItemView) convertView;
            tView.setEditMode(mEditMode);
            tView.setChecked(mCheckedIds.contains(id));
            tView.setContent(content);
            tView.setDone(isDone);
            tView.setFavorite(isFavorite);
            // The expire time is multiplied by 1000 before being passed to setDate; for example,
            // 90 becomes 90000.
            tView.setDate(expireTime * 1000);
            tView.setHasNotification(hasNotification);
            tView.setMemo(memo);
            tView.setDoneClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isChecked = ((CompoundButton) v).isChecked();
                    if (isChecked) {
                        GaEventUtils.sendEvent(mContext, "Phone", "Todo", "Todo_Done");
                    }

                    Uri uri = ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id);
                    ContentValues values = new ContentValues();
                    values.put("is_done", isChecked);
                    mContext.getContentResolver().update(uri, values, null, null);

                    Utils.startSync(context, false, false);
                }
            });
            tView.setFavoriteClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isChecked = ((CompoundButton) v).isChecked();
                    if (isChecked) {
                        GaEventUtils.sendEvent(mContext, "Phone", "Todo", "Todo_Starred");
                    }

                    Uri uri = ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id);
                    ContentValues values = new ContentValues();
                    values.put("is_favorite", isChecked);
                    mContext.getContentResolver().update(uri, values, null, null);

                    Utils.startSync(context, false, false);
                }
            });
            tView.setEditClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri uri = ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id);
                    mContext.startActivity(new Intent(Intent.ACTION_EDIT, uri));
                }
            });
            tView.setChattingPlus(mChattingPlus);
        }
    }

    // Each non-empty group is preceded by one section header row.
    private int getRealPosition(int position) {
        int[] groupCounts = {
                getFolderCount(),
                getTodoCount(),
                getDoneTodoCount(),
        };

        int count = 0;
        int headerCount = 0;
        for (int i = 0; i < 3; i++) {
            int c = groupCounts[i];

            if (c == 0) {
                continue;
            }

            int sectionStart = count + headerCount;
            if (position == sectionStart) {

                return -1;
            } else {
                headerCount = headerCount + 1;
                count += c;
            }

            if (position > sectionStart && count + headerCount > position) {
                return position - headerCount;
            }
        }

        return -1;
    }

    @Override
    public int getItemViewType(int position) {

        int[] groupCounts = {
                getFolderCount(),
                getTodoCount(),
                getDoneTodoCount(),
        };

        int count = 0;
        int headerCount = 0;
        for (int i = 0; i < 3; i++) {
            int c = groupCounts[i];

            if (c == 0) {
                continue;
            }

            int sectionStart = count + headerCount;
            if (position == sectionStart) {

                return TYPE_SECTION;
            } else {
                headerCount = headerCount + 1;
                count += c;
            }

            if (position > sectionStart && count + headerCount > position) {
                if (i == 0) {
                    return TYPE_FOLDER;
                } else if (i == 1) {
                    return TYPE_TODO;
                } else if (i == 2) {
                    return TYPE_DONE;
                }

            }
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;
        if (getItemViewType(position) != TYPE_SECTION) {

            if (mEditMode) {
                enabled = (TYPE_FOLDER != getItemViewType(position));
            } else {
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    public int getCount() {
        int count = super.getCount();

        if (getFolderCount() > 0) {
            count += 1;
        }
        if (getTodoCount() > 0) {
            count += 1;
        }
        if (getDoneTodoCount() > 0) {
            count += 1;
        }
        return count;
    }

    public int getFolderCount() {
        SomTodoCursor cursor = (SomTodoCursor) getCursor();
        // Without a cursor each count is 0, so the list is empty.
        return cursor != null ? cursor.getFolderCount() : 0;
    }

    public int getTodoCount() {
        SomTodoCursor cursor = (SomTodoCursor) getCursor();
        return cursor != null ? cursor.getTodoCount() : 0;
    }

    public int getDoneTodoCount() {
        SomTodoCursor cursor = (SomTodoCursor) getCursor();
        return cursor != null ? cursor.getDoneTodoCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Callers pass list positions, which are translated here; a header position reaches the
        // superclass as -1.
        return super.getItem(getRealPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getRealPosition(position));
    }

    public void clearCheckedItem() {
        mCheckedIds.clear();
        notifyDataSetChanged();
    }

    public void setItemChecked(long id, boolean selected) {
        // Adding an id twice or removing an absent one leaves the set unchanged, and each call
        // rebinds rows so check marks update.
        if (selected)
            mCheckedIds.add(id);
        else
            mCheckedIds.remove(id);

        notifyDataSetChanged();
    }

    public boolean isItemChecked(int position) {
        // The position goes through getItemId, so it is a list position, not a cursor row.
        long id = getItemId(position);
        return mCheckedIds.contains(id);
    }

    public int getCheckedItemCount() {
        return mCheckedIds.size();
    }

    public long[] getCheckedItemIds() {
        // The order follows the HashSet, not the list.
        long[] ids = new long[mCheckedIds.size()];

        int i = 0;
        for (long id : mCheckedIds) {
            ids[i++] = id;
        }
        return ids;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Lets SortableListView reposition its pinned header on every scroll.
        if (view instanceof SortableListView)
            ((SortableListView) view).configureHeaderView(firstVisibleItem);
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // No rows means no header. When the next list row is a header, the pinned one is pushed up
        // so the incoming section replaces it; otherwise it stays visible.
        if (mCursor == null || mCursor.getCount() == 0) {
            // header gone
            return PINNED_HEADER_GONE;
        } else {
            if (getItemViewType(position + 1) == TYPE_SECTION) {
                // header pushed up
                return PINNED_HEADER_PUSHED_UP;
            } else {
                // header visible
                return PINNED_HEADER_VISIBLE;
            }
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The section ImageView is cached in the header's tag so it is not looked up on every
        // scroll.
        ImageView secImage = (ImageView) header.getTag();
        if (secImage == null) {
            secImage = (ImageView) header.findViewById(R.id.section_image);
            header.setTag(secImage);
        }

        int type = 0;
        // A header row has no cursor row, so the group is read from the first row after it.
        if (getItemViewType(position) == TYPE_SECTION) {
            mCursor.moveToPosition(getRealPosition(position + 1));
            type = mCursor.getInt(mItemTypeIdx);
        } else {
            mCursor.moveToPosition(getRealPosition(position));
            type = mCursor.getInt(mItemTypeIdx);
        }

        if (type == 0) {
            secImage.setImageResource(R.drawable.folder_section);
        } else {
            boolean done = mCursor.getInt(mTodoIsDoneIdx) > 0;
            if (done) {
                secImage.setImageResource(R.drawable.done_section);
            } else {
                secImage.setImageResource(R.drawable.todo_section);
            }
        }

        // mutate gives these drawables their own state, so fading the pinned header does not
        // change other views sharing the same drawable.
        secImage.getDrawable().mutate().setAlpha(alpha);
        header.getBackground().mutate().setAlpha(alpha);
    }
}
