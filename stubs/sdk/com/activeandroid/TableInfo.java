// Stand-in for ActiveAndroid (not served by a registry): what a model class maps to, its table,
// its row id column and its @Column fields, each stored as itself or through the serializer of
// its type; the table is created when the class is first used on the open database.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
	/**
	 * This map starts empty and only addSerializer fills it, unlike ActiveAndroid, which has
	 * serializers for Date, Calendar and File built in.
	 */
	private static final Map<Class<?>, TypeSerializer> sSerializers = new ConcurrentHashMap<Class<?>, TypeSerializer>();
	private static final Map<Class<?>, TableInfo> sTables = new ConcurrentHashMap<Class<?>, TableInfo>();

	private final Class<? extends Model> mType;
	private final String mTableName;
	private final String mIdName;
	private final List<Field> mFields = new ArrayList<Field>();
	private final List<Column> mColumns = new ArrayList<Column>();
	private final List<TypeSerializer> mFieldSerializers = new ArrayList<TypeSerializer>();

	/** A new database was opened: its tables are created again as their classes are used. */
	static void reset() {
		sSerializers.clear();
		sTables.clear();
	}

	static void addSerializer(TypeSerializer serializer) {
		sSerializers.put(serializer.getDeserializedType(), serializer);
	}

	public static TableInfo of(Class<? extends Model> type) {
		TableInfo info = sTables.get(type);
		if (info == null) {
			synchronized (sTables) {
				info = sTables.get(type);
				if (info == null) {
					info = new TableInfo(type);
					info.createTable(ActiveAndroid.getDatabase());
					sTables.put(type, info);
				}
			}
		}
		return info;
	}

	private TableInfo(Class<? extends Model> type) {
		mType = type;
		Table table = type.getAnnotation(Table.class);
		mTableName = table == null ? type.getSimpleName() : table.name();
		mIdName = table == null ? "Id" : table.id();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					field.setAccessible(true);
					mFields.add(field);
					mColumns.add(column);
					mFieldSerializers.add(sSerializers.get(field.getType()));
				}
			}
		}
	}

	public String getTableName() {
		return mTableName;
	}

	public String getIdName() {
		return mIdName;
	}

	private void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
				.append(" (").append(mIdName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (int i = 0; i < mFields.size(); i++) {
			Column column = mColumns.get(i);
			sql.append(", ").append(column.name()).append(' ').append(sqlType(i));
			if (column.notNull()) {
				sql.append(" NOT NULL");
			}
			if (column.unique()) {
				sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
			}
		}
		db.execSQL(sql.append(')').toString());
		for (Column column : mColumns) {
			if (column.index()) {
				db.execSQL("CREATE INDEX IF NOT EXISTS index_" + mTableName + "_" + column.name()
						+ " ON " + mTableName + " (" + column.name() + ")");
			}
		}
	}

	private Class<?> storedType(int i) {
		TypeSerializer serializer = mFieldSerializers.get(i);
		return serializer == null ? mFields.get(i).getType() : serializer.getSerializedType();
	}

	private String sqlType(int i) {
		Class<?> t = storedType(i);
		if (t == String.class) {
			return "TEXT";
		} else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		} else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		// A field whose type is a Model subclass or an enum, with no serializer, ends here, unlike
		// ActiveAndroid, which stores a related model as its row id and an enum by its name.
		throw new IllegalArgumentException("No TypeSerializer for " + t.getName() + " of "
				+ mType.getName() + "." + mFields.get(i).getName());
	}

	ContentValues toValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (int i = 0; i < mFields.size(); i++) {
				String name = mColumns.get(i).name();
				Object value = mFields.get(i).get(model);
				TypeSerializer serializer = mFieldSerializers.get(i);
				if (serializer != null) {
					value = serializer.serialize(value);
				}
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Boolean) {
					values.put(name, (Boolean) value ? 1 : 0);
				} else if (value instanceof Double || value instanceof Float) {
					values.put(name, ((Number) value).doubleValue());
				} else if (value instanceof Number) {
					values.put(name, ((Number) value).longValue());
				} else {
					values.put(name, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/** A model filled from the cursor's current row; NULL columns leave the field as it starts. */
	@SuppressWarnings("unchecked")
	public <T extends Model> T fromCursor(Cursor cursor) {
		T model = (T) newInstance(mType);
		model.mId = cursor.getLong(cursor.getColumnIndexOrThrow(mIdName));
		try {
			for (int i = 0; i < mFields.size(); i++) {
				int index = cursor.getColumnIndex(mColumns.get(i).name());
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				Class<?> t = storedType(i);
				Object value;
				if (t == String.class) {
					value = cursor.getString(index);
				} else if (t == long.class || t == Long.class) {
					value = cursor.getLong(index);
				} else if (t == int.class || t == Integer.class) {
					value = cursor.getInt(index);
				} else if (t == boolean.class || t == Boolean.class) {
					value = cursor.getInt(index) != 0;
				} else if (t == double.class || t == Double.class) {
					value = cursor.getDouble(index);
				} else {
					value = cursor.getFloat(index);
				}
				TypeSerializer serializer = mFieldSerializers.get(i);
				if (serializer != null) {
					value = serializer.deserialize(value);
				}
				mFields.get(i).set(model, value);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return model;
	}

	static Object newInstance(Class<?> type) {
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Can't create " + type.getName(), e);
		}
	}
}
