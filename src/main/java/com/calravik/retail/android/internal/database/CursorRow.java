/*
 * Gives name-based access to the current row of a cursor. Each name maps to its position in the
 * columns array rather than being looked up in the cursor, so the array must list names in the
 * same order as the query's projection. mapRows walks every row, passing this wrapper to the
 * mapper while the cursor sits on each row, and closes the cursor when done.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;

import com.calravik.retail.android.internal.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class CursorRow {
	private final Cursor cursor;
	private final Map<String, Integer> columnIndexes;
	
	public CursorRow(String[] columns, Cursor cursor) {
		Preconditions.checkNotNull(columns);
		Preconditions.checkNotNull(cursor);

		columnIndexes = new HashMap<String, Integer>(columns.length);
		// If a name appears twice, the later position wins.
		for(int i = 0; i < columns.length; i++) {
			columnIndexes.put(columns[i], i);
		}
		
		this.cursor = cursor;
	}
	
	/**
	 * A name not in the columns array throws IllegalArgumentException instead of reading a wrong
	 * column.
	 */
	private int columnIndex(String id) {
		Integer idx = columnIndexes.get(id);
		if(idx == null) {
			throw new IllegalArgumentException("Unable to find column: " + id);
		}

		return idx;
	}
	
	public final int getInt(String column) {
		return cursor.getInt(columnIndex(column));
	}
	
	public final long getLong(String column) {
		return cursor.getLong(columnIndex(column));
	}
	
	public final String getString(String column) {
		return cursor.getString(columnIndex(column));
	}
	
	public final double getDoubleOrNaN(String column) {
		// A NULL value reads as NaN instead of the 0.0 a plain getDouble would give.
		return cursor.isNull(columnIndex(column)) ? Double.NaN : cursor.getDouble(columnIndex(column));
	}
	
	public final long getLongOrDefault(String column) {
		// A NULL value reads as -1, so a stored -1 cannot be told apart from NULL.
		return cursor.isNull(columnIndex(column)) ? -1 : getLong(column);
	}
	
	interface RowMapper <T> {
		T map(CursorRow row);
	}
	
	/**
	 * Returns an empty list for an empty cursor. The cursor is closed on every exit, including
	 * when the mapper throws, so the wrapper cannot be read after this call.
	 */
	public final <T> ArrayList<T> mapRows(RowMapper<? extends T> m) {
		try {
			if(!cursor.moveToFirst()) {
				return new ArrayList<T>(0);
			}
			
			ArrayList<T> result = new ArrayList<T>();
			
			do {
				T o = m.map(this);
				result.add(o);
			}
			while(cursor.moveToNext());
			
			return result;
		}
		finally {
			cursor.close();
		}
	}
}
