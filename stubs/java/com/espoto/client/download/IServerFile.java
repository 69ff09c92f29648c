// Small replacement for the outside library espoto client (IServerFile), which cannot be had here.
package com.espoto.client.download;

import java.io.File;

/** A file on the server and where it goes locally. */
public interface IServerFile {
	String getUrl();

	File getLocalFile();
}
