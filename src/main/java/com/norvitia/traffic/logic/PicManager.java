/*
 * Image helpers for photos taken or picked by the user. getPath turns a gallery Uri into a file
 * path. getBitmapFromFile decodes a file so it fits a given box, first by power-of-two sampling
 * and then by exact scaling. resetCamareImageDegree builds on getBitmapFromFile and then rotates
 * the result by the angle readPictureDegree reads from the photo's EXIF orientation.
 */
package com.norvitia.traffic.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 图片处理：相册图片路径、按尺寸读取图片、按拍照方向旋转
 */
public class PicManager {
	private static final String TAG = "PicManager";

	/**
	 * 取相册返回的 Uri 对应的文件路径
	 * @return 文件路径；查不到时为 Uri 的路径部分
	 */
	public static String getPath(Context context, Uri uri) {
		// A null Uri gives an empty path.
		if (uri == null) {
			return "";
		}
		// Only content Uris are looked up in MediaStore; file and other Uris go straight to
		// getPath(). A failed query falls back the same way.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				String[] projection = { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (index >= 0 && cursor.getString(index) != null) {
						return cursor.getString(index);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "---getPath query error---" + uri);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	/**
	 * 读取图片，缩小到不超过 width x height（保持比例）
	 * @return 图片，读取失败时为 null
	 */
	public Bitmap getBitmapFromFile(File file, int width, int height) {
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass only reads the size into outWidth and outHeight; no pixels are decoded.
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// 先按 2 的幂缩小解码，省内存
		int sampleSize = 1;
		// The sample size doubles while both halved sides still fill the box. For a 4000x3000 file
		// and an 800x600 box the sample size goes 1, 2, 4 and stops at 8, because 500 < 800.
		// Decoding then gives about 1000x750.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			return null;
		}
		// 再按比例缩放到框内
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale < 1) {
			int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			// createScaledBitmap can return the same instance, which must not be recycled.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * 读取拍照图片，缩小到不超过 width x height，并按照片的 EXIF 方向转正
	 * @return 图片，读取失败时为 null
	 */
	public Bitmap resetCamareImageDegree(String path, int width, int height) {
		Bitmap bitmap = getBitmapFromFile(new File(path), width, height);
		if (bitmap == null) {
			return null;
		}
		int degree = readPictureDegree(path);
		// An angle of 0 returns the decoded bitmap as it is, without copying it.
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The source is recycled only when createBitmap produced a new bitmap.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * 照片的旋转角度（0、90、180、270）
	 */
	private int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Flipped and transposed orientations, and a missing tag, all count as 0.
				return 0;
			}
		} catch (IOException e) {
			Log.e(TAG, "---readPictureDegree error---" + path);
			// An unreadable file leaves the photo unrotated rather than failing.
			return 0;
		}
	}
}
