/*
 * Stores a single Java-serialized object per file path and removes directory trees. Each stream is
 * opened per call and closed in a finally block, so a failed read or write still releases the
 * file.
 */
package com.DorriRen.ReadWriteLib.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * Reads and writes one serialized object per file, and deletes folders with their contents.
 */
public class FileHelper {

	public static Object FileReader(String path) throws FileNotFoundException,
			StreamCorruptedException, IOException, ClassNotFoundException {
		// Reads only the first object in the file. A missing file throws before the try, so there
		// is nothing to close yet.
		ObjectInputStream is = new ObjectInputStream(new FileInputStream(path));
		try {
			return is.readObject();
		} finally {
			is.close();
		}
	}

	public static void FileWrite(Object value, String path) throws FileNotFoundException, IOException {
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(path));
		try {
			os.writeObject(value);
		} finally {
			os.close();
		}
	}

	/**
	 * Recurses into subdirectories before deleting path itself. It also returns true when path
	 * never existed.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirectory(file);
					} else {
						file.delete();
					}
				}
			}
			path.delete();
		}
		return !path.exists();
	}
}
