package com.albetor.somtodo.database;

import android.database.Cursor;
import android.database.MergeCursor;

public class SomTodoCursor extends MergeCursor {
	private Cursor[] mCursors;
	public SomTodoCursor(Cursor[] cursors) {
		super(cursors);
		this.mCursors = cursors;
	}
	
	public int getFolderCount() {
		if(this.mCursors.length == 3) {
			return this.mCursors[0].getCount();
		} else {
			return 0;
		}
	}
	
	public int getTodoCount() {
		if(this.mCursors.length == 3) {
			return this.mCursors[1].getCount();
		} else {
			return this.mCursors[0].getCount();
		}
	}
	
	public int getDoneTodoCount() {
		if(this.mCursors.length == 3) {
			return this.mCursors[2].getCount();
		} else {
			return this.mCursors[1].getCount();
		}
	}
}
