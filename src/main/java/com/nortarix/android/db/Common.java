/*
 * Base class for ActiveAndroid models. It provides integer flag constants, a row type holding a
 * single count column, a callback interface over model objects, and static helpers that save a
 * list or clear a table inside one database transaction.
 */
package com.nortarix.android.db;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;

import java.util.List;

public abstract class Common extends Model {

	public static final String RESULT_COUNT = "result_count";
	public static final int VALUE_DEFAULT = -1;
	public static final int VALUE_TRUE = 1;
	public static final int VALUE_FALSE = 0;
	
	public static class Misc extends Common {
		@Column(name = RESULT_COUNT)
		public int count;

		public Misc() {
		}
	}
	
	public static interface Processor<T extends Common> {
		public void process(T object);
	}

	public static <T extends Common> void batchSave(List<T> list) {
		ActiveAndroid.beginTransaction();
		try {
			for (T item : list) {
                item.save();
            }
			// Success is marked only after every save returns. If any save throws, endTransaction
			// in the finally block runs without it and the whole batch is rolled back.
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}
	
	public static <T extends Common> void deleteAll(Class<T> cls) {
		ActiveAndroid.beginTransaction();
		new Delete().from(cls).execute();
		ActiveAndroid.setTransactionSuccessful();
		ActiveAndroid.endTransaction();
	}
}
