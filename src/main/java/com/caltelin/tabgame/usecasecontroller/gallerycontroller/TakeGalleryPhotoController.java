package com.caltelin.tabgame.usecasecontroller.gallerycontroller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.espoto.core.utils.UtilStorage;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the camera app and uploads it to the event gallery. The camera result goes
 * to a headless fragment, so the activity needs no onActivityResult of its own.
 */
public class TakeGalleryPhotoController {

	public static final String FRAGMENT_TAG = "TAKE_GALLERY_PHOTO";

	private final Activity activity;

	public TakeGalleryPhotoController(Activity activity) {
		this.activity = activity;
	}

	public void execute() throws UseCaseControllerException {
		if (!(activity instanceof FragmentActivity)) {
			throw new UseCaseControllerException("the gallery photo needs a FragmentActivity");
		}
		FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
		PhotoFragment fragment = (PhotoFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new PhotoFragment();
			fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
		}
		fragment.takePhoto();
	}

	/**
	 * Starts the camera for a file in the private folder and uploads the photo it returns.
	 */
	public static class PhotoFragment extends Fragment {

		private static final String LOG_TAG = PhotoFragment.class.getSimpleName();
		private static final int REQUEST_PHOTO = 4731;
		private static final String KEY_FILE = "KEY_FILE";

		private File photoFile;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null && savedInstanceState.getString(KEY_FILE) != null) {
				photoFile = new File(savedInstanceState.getString(KEY_FILE));
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			if (photoFile != null) {
				outState.putString(KEY_FILE, photoFile.getAbsolutePath());
			}
		}

		void takePhoto() {
			photoFile = new File(UtilStorage.getPrivateDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			try {
				startActivityForResult(intent, REQUEST_PHOTO);
			} catch (ActivityNotFoundException e) {
				Log.e(LOG_TAG, "no camera app", e);
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && photoFile != null && photoFile.exists()) {
				upload(requireActivity(), photoFile);
			}
		}

		private static void upload(final Activity activity, final File file) {
			SimpleServerRequestController<JsonObject> controller = new SimpleServerRequestController<JsonObject>(
					activity, UseCase.UPLOAD_GALLERY, response -> {
				if (response != null) {
					file.delete();
					Toast.makeText(activity.getApplicationContext(), R.string.system_gallery_upload_done, Toast.LENGTH_SHORT).show();
				}
			}) {
				@Override
				protected JsonObject createResponse(JsonObject jsonObject) {
					return jsonObject;
				}
			};
			try {
				controller.addFileParameter("file", file);
			} catch (IOException e) {
				Log.e(LOG_TAG, "cannot read " + file, e);
				return;
			}
			controller.addParameter("name", file.getName());
			controller.executeSimpleRequest();
		}
	}
}
