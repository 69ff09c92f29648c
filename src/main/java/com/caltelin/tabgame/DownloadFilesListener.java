package com.caltelin.tabgame;

import com.caltelin.tabgame.preferences.SettingsPreference;
import com.espoto.client.download.SimpleDownloadListener;
import com.espoto.core.callbacks.CallbackInt;

/**
 * Records whether the download of a file set (its key, e.g. "offline_data_zip") is complete and
 * runs the callback with any outcome: the count of files, or -1 after a failure.
 */
public class DownloadFilesListener extends SimpleDownloadListener {

	private final CallbackInt callback;
	private final String key;

	public DownloadFilesListener(CallbackInt callback, String key) {
		this.callback = callback;
		this.key = key;
	}

	@Override
	public void onDownloadFinished(int countSuccess) {
		// Stored before the callback, so the callback already sees the set as complete.
		storeDownloadCorrect(true);
		if (callback != null) {
			callback.call(countSuccess);
		}
	}

	@Override
	public void onDownloadFinishedWithException(Exception exception) {
		storeDownloadCorrect(false);
		if (callback != null) {
			// -1 stands for failure or cancellation; on success the count is passed as it is and
			// can be 0.
			callback.call(-1);
		}
	}

	@Override
	public void onDownloadCancelled() {
		// A cancelled download counts as not complete, just like a failed one.
		storeDownloadCorrect(false);
		if (callback != null) {
			callback.call(-1);
		}
	}

	private void storeDownloadCorrect(boolean correct) {
		// an empty key (the coins) keeps no record
		if (key != null && !key.isEmpty()) {
			SettingsPreference.storeDownloadCorrect(key, correct);
		}
	}
}
