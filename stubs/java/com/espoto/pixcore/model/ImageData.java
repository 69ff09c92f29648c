// Small replacement for the outside library espoto pixcore (ImageData), which cannot be had here.
package com.espoto.pixcore.model;

import android.graphics.BitmapFactory;

import java.io.File;

/** A picture (or other media file): its local folder and name, and the server folder it comes from. */
public class ImageData {

	private String filePath;
	private String fileName;
	private String fileUrl;

	public ImageData() {
	}

	public ImageData(File file) {
		filePath = file.getParent() + "/";
		fileName = file.getName();
	}

	public void setFilePath(String dir) {
		filePath = dir;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** The server folder's URL; the file's URL is it plus the file name. */
	public void setFileUrl(String baseUrl) {
		fileUrl = baseUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public File getFile() {
		return new File(filePath, fileName);
	}

	/** The bitmap's height, 0 when the file is missing or no picture. */
	public int getHeight() {
		return bounds().outHeight;
	}

	/** The bitmap's width, 0 when the file is missing or no picture. */
	public int getWidth() {
		return bounds().outWidth;
	}

	private BitmapFactory.Options bounds() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		File file = getFile();
		if (file.isFile()) {
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		options.outHeight = Math.max(options.outHeight, 0);
		options.outWidth = Math.max(options.outWidth, 0);
		return options;
	}
}
