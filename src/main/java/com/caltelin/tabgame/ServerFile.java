package com.caltelin.tabgame;

import com.espoto.client.download.IServerFile;
import com.espoto.pixcore.model.ImageData;

import java.io.File;

/** A server file to download: from the image data's URL folder into its local file. */
public class ServerFile implements IServerFile {

	private final ImageData imageData;

	public ServerFile(ImageData imageData) {
		this.imageData = imageData;
	}

	@Override
	public String getUrl() {
		// Folder URL and name are joined with no separator, so the folder URL must end with "/".
		return imageData.getFileUrl() + imageData.getFileName();
	}

	@Override
	public File getLocalFile() {
		return imageData.getFile();
	}
}
