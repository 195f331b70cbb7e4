/*
 * Saves a bitmap as a PNG under FusionCode.SDCARD_FILE_PATH and loads the map background resource
 * at an exact pixel size. Both methods log failures, and the loader also returns null.
 */
package com.norvitia.traffic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norvitia.traffic.R;
import com.norvitia.traffic.fusion.FusionCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class BitmapUtil {
	private static final String TAG = "BitmapUtil";

	/**
	 * 把图片以 PNG 保存到 FusionCode.SDCARD_FILE_PATH 下的 name.png，失败只记录日志
	 * @param name 文件名（不含扩展名）
	 * @param bitmap 图片
	 */
	public static void saveMyBitmap(String name, Bitmap bitmap) {
		File dir = new File(FusionCode.SDCARD_FILE_PATH);
		// If the directory still doesn't exist after mkdirs, opening the stream below throws and
		// the catch logs the path.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, name + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "---saveMyBitmap error---" + file.getPath());
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取路况底图（R.drawable.map），按原始像素解码并缩放为 width x height，
	 * 路段按这个尺寸的坐标画在上面
	 * @return 底图，读取失败时为 null
	 */
	public static Bitmap getBitmapFromFile(Context context, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false turns off density scaling, so the decode keeps the image's own pixels and
		// the scale below is the only resize; for example, a 1000x800 image asked for at 500x400
		// is halved once.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map, options);
		if (bitmap == null) {
			Log.e(TAG, "---getBitmapFromFile decode failed---");
			return null;
		}
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			// createScaledBitmap can return the same object when nothing changes, so the source is
			// recycled only when a new bitmap was made, never the one being returned.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}
}
