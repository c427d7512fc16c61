/*
 * Makes a deep copy by writing the object to an in-memory Java serialization stream and reading it
 * back. When the runtime class is not Serializable, the result is null. When the round trip fails,
 * for example on a field that cannot be serialized, the result is also null, after a debug log.
 */
package com.nortarix.android.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DeepCopyUtils {
	private static final String TAG=DeepCopyUtils.class.getSimpleName();
	@SuppressWarnings("unchecked")
	public static <T> T copyImplSerializable(T object) {
		T result = null;
		if (Serializable.class.isAssignableFrom(object.getClass())) {
			ByteArrayOutputStream baos = null;
			ObjectOutputStream oos = null;
			ByteArrayInputStream bais =  null;
			ObjectInputStream ois = null;
			try {
				// 序列化
				baos = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(baos);
				oos.writeObject(object);
				// 反序列化
				bais = new ByteArrayInputStream(baos.toByteArray());
				ois = new ObjectInputStream(bais);
				// The unchecked cast holds because readObject rebuilds an object of the class that
				// was written.
				result = (T) ois.readObject();
			} catch (Exception e) {
			    LogUtils.d(TAG, "object no Serializable");
			} finally {
                // Close errors are swallowed, and by this point result is already the copy or
                // null.
                try {
                    baos.close();
                    oos.close();
                    bais.close();
                    ois.close();
                } catch (Exception e) { 
                }
			}
		}
		return result;
	}

}
