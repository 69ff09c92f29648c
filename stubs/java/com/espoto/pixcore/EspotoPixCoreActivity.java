// Small replacement for the outside library espoto pixcore (EspotoPixCoreActivity), which cannot be had here.
package com.espoto.pixcore;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.espoto.core.callbacks.Callback;

public class EspotoPixCoreActivity extends FragmentActivity {

	private static final int REQUEST_STORAGE = 4713;

	private boolean activityResumed;
	private Callback storageGranted;
	private Callback storageDenied;

	/** True between onResume and onPause. */
	public boolean isActivityResumed() {
		return activityResumed;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityResumed = true;
	}

	@Override
	protected void onPause() {
		activityResumed = false;
		super.onPause();
	}

	/** Calls granted at once when the storage permission is held, else asks for it and calls granted or denied with the answer. */
	public void requestStoragePermission(Callback granted, Callback denied) {
		String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
				? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			granted.call();
			return;
		}
		storageGranted = granted;
		storageDenied = denied;
		ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_STORAGE) {
			return;
		}
		Callback callback = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
				? storageGranted : storageDenied;
		storageGranted = null;
		storageDenied = null;
		if (callback != null) {
			callback.call();
		}
	}
}
