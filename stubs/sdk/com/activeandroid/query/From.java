// Stand-in for ActiveAndroid (not served by a registry): the table and where clauses of a SELECT
// or DELETE. Each where() is ANDed to the ones before; its values are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
	final Class<? extends Model> mType;
	private final boolean mDelete;
	private final StringBuilder mWhere = new StringBuilder();
	private final List<String> mArgs = new ArrayList<String>();
	private String mOrderBy;

	From(Class<? extends Model> type, boolean delete) {
		mType = type;
		mDelete = delete;
	}

	public From where(String clause) {
		mWhere.append(mWhere.length() == 0 ? " WHERE (" : " AND (").append(clause).append(')');
		return this;
	}

	public From where(String clause, Object... args) {
		where(clause);
		for (Object arg : args) {
			mArgs.add(toArg(arg));
		}
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	/** The rows of a SELECT; a DELETE removes its rows and gives null. */
	public <T extends Model> List<T> execute() {
		TableInfo info = TableInfo.of(mType);
		if (mDelete) {
			ActiveAndroid.getDatabase().execSQL("DELETE FROM " + info.getTableName() + mWhere, mArgs.toArray());
			return null;
		}
		return query(info, "");
	}

	public <T extends Model> T executeSingle() {
		List<T> rows = query(TableInfo.of(mType), " LIMIT 1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	public int count() {
		String sql = "SELECT COUNT(*) FROM " + TableInfo.of(mType).getTableName() + mWhere;
		return (int) DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(), sql, args());
	}

	public boolean exists() {
		String sql = "SELECT EXISTS (SELECT 1 FROM " + TableInfo.of(mType).getTableName() + mWhere + ")";
		return DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(), sql, args()) != 0;
	}

	private <T extends Model> List<T> query(TableInfo info, String limit) {
		String sql = "SELECT * FROM " + info.getTableName() + mWhere
				+ (mOrderBy == null ? "" : " ORDER BY " + mOrderBy) + limit;
		Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args());
		List<T> rows = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				// Each row gives a new model object, unlike ActiveAndroid, whose cache hands back
				// the object already loaded for that row id.
				rows.add(info.<T>fromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	String whereSql() {
		return mWhere.toString();
	}

	String[] args() {
		return mArgs.toArray(new String[mArgs.size()]);
	}

	static String toArg(Object arg) {
		if (arg instanceof Boolean) {
			return (Boolean) arg ? "1" : "0";
		}
		return String.valueOf(arg);
	}
}
