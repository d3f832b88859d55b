/*
 * Prepares a picked image: it resolves a file or content Uri to a path, maps an EXIF orientation
 * tag to degrees, decodes a file shrunk by a power of two, and rotates a bitmap by those degrees.
 */
package com.mimeria.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 선택한 이미지 파일의 경로, 회전, 크기 처리
 */
public class FileUtil {

	/**
	 * file: 또는 content: Uri 의 파일 경로, 알 수 없으면 null
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			// For content Uris the path is the MediaStore DATA column of the first row; no cursor
			// or no row gives null.
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					}
				} finally {
					// Closing in finally releases the cursor even when getColumnIndexOrThrow
					// throws for a missing column.
					cursor.close();
				}
			}
		}
		return null;
	}

	public static int getExifOrientationDegrees(int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Normal, flipped and unrecognised tags all count as no rotation.
				return 0;
		}
	}

	/**
	 * 가로 세로가 maxSize 이하가 되도록 inSampleSize 로 줄여서 읽음
	 */
	public static Bitmap resizeFileImageWithSampleSize(File file, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		int sampleSize = 1;
		// The sample size doubles until both sides fit: a 1200x800 file with maxSize 600 goes from
		// 1 to 2 and decodes at 600x400.
		while (options.outWidth / sampleSize > maxSize || options.outHeight / sampleSize > maxSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static Bitmap rotateImage(Bitmap source, int degree) {
		if (degree == 0) {
			// Zero degrees returns the same object, so callers can't count on getting a new
			// bitmap.
			return source;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// The last argument turns on filtering, smoothing the rotated pixels.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
