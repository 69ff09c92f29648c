package com.caltelin.tabgame.usecasecontroller.gallerycontroller;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.listeners.ResultFragment;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.espoto.core.utils.UtilStorage;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;

/**
 * Takes a photo with the camera app and uploads it to the event gallery. The camera answers to a
 * headless fragment, so the activity needs no onActivityResult of its own.
 */
public class TakeGalleryPhotoController {

	private static final String LOG_TAG = TakeGalleryPhotoController.class.getSimpleName();

	private final Activity activity;

	public TakeGalleryPhotoController(Activity activity) {
		this.activity = activity;
	}

	public void execute() throws UseCaseControllerException {
		if (!(activity instanceof FragmentActivity)) {
			throw new UseCaseControllerException("the gallery photo needs a FragmentActivity");
		}
		ResultFragment.start((FragmentActivity) activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), data -> {
			File file = new File(UtilStorage.getPrivateDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
			if (ResultFragment.saveResult(activity, data, file)) {
				upload(file);
			}
			return Unit.INSTANCE;
		});
	}

	private void upload(final File file) {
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
