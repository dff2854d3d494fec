package br.com.brinotro.photodistortion.main;

import android.graphics.Bitmap;

/**
 * One frame of the project: its bitmap and the temp file it was read from.
 */
public class ImageItem {

	private Bitmap image;
	private String path;

	public ImageItem(Bitmap image, String path) {
		this.image = image;
		this.path = path;
	}

	public Bitmap getImage() {
		return image;
	}

	/**
	 * Only the recorded path changes; the bitmap stays as it was given.
	 */
	public void setPath(String path) {
		this.path = path;
	}
}
