/*
 * Decodes image bytes once into a bitmap that crop, rotate, normalize and scale each replace with
 * a new bitmap, in whatever order the caller uses; compress encodes the current bitmap as JPEG.
 * normalize always reads the orientation from the original bytes, so calling it twice turns the
 * image twice. sourceSize stays the longer edge of the decoded image whatever happens later.
 */
package org.dmfs.carddav.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;


/**
 * A decoded image that is cropped, turned and scaled down before it is encoded as JPEG.
 */
public final class ImageScaler
{
	// per EXIF orientation (0-8): the clockwise rotation and whether it is mirrored afterwards
	private static final int[] ROTATION = { 0, 0, 0, 180, 180, 90, 90, 270, 270 };
	/**
	 * The digits of the mirrored EXIF orientations; normalize looks up the orientation's digit in
	 * this string.
	 */
	private static final String MIRRORED = "2457";

	private final byte[] data;
	private final int sourceSize;
	private Bitmap bitmap;


	/**
	 * Decodes the image; data that is no image throws IllegalArgumentException.
	 */
	public ImageScaler(byte[] data)
	{
		this.data = data;
		// decodeByteArray returns null for data it can't decode, and that null becomes the
		// exception below.
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
		{
			throw new IllegalArgumentException("not an image");
		}
		sourceSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
	}


	/**
	 * The longer edge of the decoded image.
	 */
	public int sourceSize()
	{
		return sourceSize;
	}


	/**
	 * Keeps the given rectangle, as far as it lies within the image.
	 */
	public void crop(int left, int top, int width, int height)
	{
		// Left and top are moved into the image, then width and height shrink to what is left,
		// keeping at least 1 pixel. Example: on a 100x80 image, crop(90, -5, 50, 200) keeps x
		// 90..99 and y 0..79, a 10x80 bitmap.
		left = Math.max(0, Math.min(left, bitmap.getWidth() - 1));
		top = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
		bitmap = Bitmap.createBitmap(bitmap, left, top, Math.max(1, Math.min(width, bitmap.getWidth() - left)), Math.max(1, Math.min(height,
			bitmap.getHeight() - top)));
	}


	public void rotate(int degrees)
	{
		transform(degrees, false);
	}


	/**
	 * Turns the image upright as its EXIF orientation says.
	 */
	public void normalize()
	{
		try
		{
			int orientation = new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			// Orientation 1, or a missing tag (default 1), means upright; values outside 2..8 are
			// ignored.
			if (orientation > 1 && orientation < ROTATION.length)
			{
				// Example: orientation 6 turns 90 degrees without mirroring; orientation 5 turns
				// 90 degrees and then mirrors.
				transform(ROTATION[orientation], MIRRORED.indexOf('0' + orientation) >= 0);
			}
		}
		catch (IOException e)
		{
			// no readable EXIF: the image stays as it is
		}
	}


	/**
	 * Scales the image down, keeping its aspect ratio, to fit into width x height; smaller images stay as they are.
	 */
	public void scale(int width, int height)
	{
		// The factor of the tighter dimension keeps the aspect ratio. Example: 400x200 into
		// 100x100 gives min(0.25, 0.5) = 0.25, so 100x50.
		float factor = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
		if (factor < 1)
		{
			// Each edge is rounded and kept at least 1 pixel; filtering is on to smooth the
			// downscaled image.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)), Math.max(1, Math.round(bitmap
				.getHeight() * factor)), true);
		}
	}


	public byte[] compress(int quality)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// quality goes to the JPEG encoder as is, on Bitmap.compress's scale of 0 to 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}


	private void transform(int degrees, boolean mirrored)
	{
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		if (mirrored)
		{
			// postScale runs after the rotation, so the already turned image is mirrored across
			// its vertical axis.
			matrix.postScale(-1, 1);
		}
		// With filtering on, the matrix is applied to the whole bitmap, and the result replaces
		// the field.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
