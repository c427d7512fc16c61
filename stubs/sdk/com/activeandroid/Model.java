// Stand-in for ActiveAndroid (not served by a registry): the base of every stored class. A model
// without a row id is inserted by save(), one with a row id is updated in place.
package com.activeandroid;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

public abstract class Model {
	/** The row id; null until the model is saved or when it was not read from the database. */
	Long mId;

	public Long getId() {
		return mId;
	}

	public Long save() {
		TableInfo info = TableInfo.of(getClass());
		if (mId == null) {
			long id = ActiveAndroid.getDatabase().insert(info.getTableName(), null, info.toValues(this));
			mId = id == -1 ? null : id;
		} else {
			ActiveAndroid.getDatabase().update(info.getTableName(), info.toValues(this),
					info.getIdName() + " = ?", new String[] { mId.toString() });
		}
		return mId;
	}

	public void delete() {
		TableInfo info = TableInfo.of(getClass());
		ActiveAndroid.getDatabase().delete(info.getTableName(), info.getIdName() + " = ?",
				new String[] { String.valueOf(mId) });
	}

	public static <T extends Model> T load(Class<T> type, long id) {
		return new Select().from(type).where(TableInfo.of(type).getIdName() + " = ?", id).executeSingle();
	}

	public static void delete(Class<? extends Model> type, long id) {
		new Delete().from(type).where(TableInfo.of(type).getIdName() + " = ?", id).execute();
	}

	/** Two models are equal when they hold the same row of the same table. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return mId != null && obj != null && obj.getClass() == getClass() && mId.equals(((Model) obj).mId);
	}

	@Override
	public int hashCode() {
		return mId == null ? super.hashCode() : 31 * getClass().hashCode() + mId.hashCode();
	}
}
