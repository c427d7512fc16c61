// Stand-in for ActiveAndroid (not served by a registry): turns a field type SQLite can't hold
// into one it can (getSerializedType) and back; a model field whose type equals
// getDeserializedType is stored through it.
package com.activeandroid.serializer;

public abstract class TypeSerializer {
	public abstract Class<?> getDeserializedType();

	public abstract Class<?> getSerializedType();

	public abstract Object serialize(Object data);

	public abstract Object deserialize(Object data);
}
