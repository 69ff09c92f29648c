// Small replacement for the outside library espoto pixcore (ImageToLoadSettings), which cannot be had here.
package com.espoto.pixcore.model;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;

/** Where and how UtilGlide loads a picture: the target view, placeholder and size (0 = the picture's own). */
public class ImageToLoadSettings {

	public ImageView imageView;
	public int height;
	public int width;

	private final RequestManager requestManager;
	private int placeHolderRes;

	public ImageToLoadSettings(Activity activity, RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	public RequestManager getRequestManager() {
		return requestManager;
	}

	public int getPlaceHolderRes() {
		return placeHolderRes;
	}

	public void setPlaceHolderRes(int placeHolderRes) {
		this.placeHolderRes = placeHolderRes;
	}
}
