// Small replacement for the outside library espoto pixcore (UtilGlide), which cannot be had here.
package com.espoto.pixcore.utils;

import com.bumptech.glide.RequestBuilder;
import com.espoto.pixcore.model.ImageData;
import com.espoto.pixcore.model.ImageToLoadSettings;

import android.graphics.drawable.Drawable;

public class UtilGlide {

	/** Loads the picture's local file into settings.imageView; the placeholder shows meanwhile and when the file cannot be loaded. */
	public static void loadImage(ImageData imageData, ImageToLoadSettings settings) {
		RequestBuilder<Drawable> request = settings.getRequestManager().load(imageData.getFile());
		if (settings.getPlaceHolderRes() != 0) {
			// as a drawable: Glide's own resource loading needs appcompat, which this build lacks
			request = request.placeholder(settings.imageView.getContext().getDrawable(settings.getPlaceHolderRes()));
		}
		if (settings.width > 0 && settings.height > 0) {
			request = request.override(settings.width, settings.height);
		}
		request.into(settings.imageView);
	}
}
