// Stand-in for ActiveAndroid (not served by a registry): opens the app's SQLite database, finds
// the models and type serializers among the classes of the app's package and creates each
// model's table; the transaction calls go straight to the database.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.serializer.TypeSerializer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ActiveAndroid {
	private static final String DB_NAME = "Application.db";
	private static final String MODEL = "com/activeandroid/Model";
	private static final String SERIALIZER = "com/activeandroid/serializer/TypeSerializer";

	private static volatile SQLiteDatabase sDatabase;
	private static String sScannedPackage;
	private static List<Class<?>> sScanned;

	private ActiveAndroid() {
	}

	/**
	 * Opens the database and creates the table of every model class under the app's package.
	 * Serializers are registered first, so the columns they store know their type.
	 */
	public static synchronized void initialize(Context context) {
		if (sDatabase != null && sDatabase.isOpen()) {
			sDatabase.close();
		}
		sDatabase = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		TableInfo.reset();
		List<Class<?>> models = new ArrayList<Class<?>>();
		for (Class<?> type : findClasses(context.getPackageName())) {
			if (Modifier.isAbstract(type.getModifiers())) {
				continue;
			}
			if (TypeSerializer.class.isAssignableFrom(type)) {
				TableInfo.addSerializer((TypeSerializer) TableInfo.newInstance(type));
			} else {
				models.add(type);
			}
		}
		for (Class<?> model : models) {
			TableInfo.of(model.asSubclass(Model.class));
		}
	}

	public static SQLiteDatabase getDatabase() {
		SQLiteDatabase db = sDatabase;
		if (db == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		return db;
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}

	/**
	 * The subclasses of Model and TypeSerializer among the class files under the package. Each
	 * file's superclass is read from its header, so only those classes are loaded.
	 */
	private static List<Class<?>> findClasses(String packageName) {
		if (packageName.equals(sScannedPackage)) {
			return sScanned;
		}
		ClassLoader loader = ActiveAndroid.class.getClassLoader();
		String path = packageName.replace('.', '/');
		Map<String, String> supers = new HashMap<String, String>();
		List<Class<?>> found = new ArrayList<Class<?>>();
		try {
			for (URL url : Collections.list(loader.getResources(path))) {
				if ("file".equals(url.getProtocol())) {
					scanDir(new File(url.toURI()), path, supers);
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (JarEntry entry : Collections.list(jar.entries())) {
						String name = entry.getName();
						if (name.startsWith(path + "/") && name.endsWith(".class")) {
							supers.put(name.substring(0, name.length() - 6), superName(jar.getInputStream(entry)));
						}
					}
				}
			}
			for (String name : supers.keySet()) {
				String parent = supers.get(name);
				while (parent != null && !parent.equals(MODEL) && !parent.equals(SERIALIZER)) {
					parent = supers.get(parent);
				}
				if (parent != null) {
					found.add(Class.forName(name.replace('/', '.'), false, loader));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Scanning " + packageName + " for models failed", e);
		}
		sScannedPackage = packageName;
		sScanned = found;
		return found;
	}

	private static void scanDir(File dir, String path, Map<String, String> supers) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = path + "/" + file.getName();
			if (file.isDirectory()) {
				scanDir(file, name, supers);
			} else if (name.endsWith(".class")) {
				supers.put(name.substring(0, name.length() - 6), superName(new FileInputStream(file)));
			}
		}
	}

	/** The internal name of the superclass in a class file, read past its constant pool. */
	private static String superName(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		try {
			in.skipBytes(8); // magic, minor and major version
			int count = in.readUnsignedShort();
			String[] utf8 = new String[count];
			int[] classNames = new int[count];
			for (int i = 1; i < count; i++) {
				int tag = in.readUnsignedByte();
				if (tag == 1) {
					utf8[i] = in.readUTF();
				} else if (tag == 7) {
					classNames[i] = in.readUnsignedShort();
				} else if (tag == 5 || tag == 6) {
					in.skipBytes(8);
					i++; // long and double take two entries
				} else if (tag == 8 || tag == 16 || tag == 19 || tag == 20) {
					in.skipBytes(2);
				} else if (tag == 15) {
					in.skipBytes(3);
				} else {
					in.skipBytes(4);
				}
			}
			in.skipBytes(4); // access flags, this class
			int superClass = in.readUnsignedShort();
			return superClass == 0 ? null : utf8[classNames[superClass]];
		} finally {
			in.close();
		}
	}
}
