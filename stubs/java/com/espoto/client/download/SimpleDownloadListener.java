// Small replacement for the outside library espoto client (SimpleDownloadListener), which cannot be had here.
package com.espoto.client.download;

/** Download outcome callbacks, called on the main thread; all do nothing unless overridden. */
public class SimpleDownloadListener {

	public void onDownloadFinished(int countSuccess) {
	}

	public void onDownloadFinishedWithException(Exception exception) {
	}

	public void onDownloadCancelled() {
	}
}
