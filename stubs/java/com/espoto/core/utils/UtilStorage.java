// Small replacement for the outside library espoto core (UtilStorage), which cannot be had here.
package com.espoto.core.utils;

import android.content.Context;

import com.espoto.core.EspotoCoreApplication;

import java.io.File;

public class UtilStorage {

	/** The app's private files folder, ending in '/'. */
	public static String getPrivateDir() {
		return EspotoCoreApplication.getCoreContext().getFilesDir().getAbsolutePath() + "/";
	}

	public static File getPrivateDirectory(Context context) {
		return context.getFilesDir();
	}

	/** Deletes the file or folder at path with all its content. */
	public static void deleteDirectory(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
