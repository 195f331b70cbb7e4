/*
 * Resolves file names against one base directory, SDPATH, which defaults to the external storage
 * root with a trailing slash, and creates, writes and reads files there. The shared instance from
 * getInstance keeps the path set by setSDPATH, so callers set the directory before using it. The
 * public constructor builds a separate instance with the default root.
 */
package com.norvitia.traffic.util;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD卡文件工具类，文件名都相对于 setSDPATH 设置的目录
 */
public class FileUtils {
	private static final String TAG = "FileUtils";

	private static FileUtils instance = null;

	/** 文件所在目录 */
	private String SDPATH;

	public FileUtils() {
		// The trailing slash lets names be appended directly, as root + "a.txt".
		SDPATH = Environment.getExternalStorageDirectory().getPath() + "/";
	}

	public static synchronized FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}

	public void setSDPATH(String dir) {
		// Adds a missing separator, so "dir" and "dir/" give the same paths.
		if (dir != null && !dir.endsWith("/")) {
			dir = dir + "/";
		}
		SDPATH = dir;
	}

	/**
	 * SD卡是否可用
	 */
	public boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 文件或目录是否存在，"" 表示目录本身
	 */
	public boolean isFileExist(String fileName) {
		// An empty name gives SDPATH itself, so this checks the base directory.
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 创建目录
	 */
	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// The File is returned whether mkdirs created it or it already existed; callers check
		// exists() if they need to know.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 创建文件
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// createNewFile leaves an existing file in place and throws IOException when the parent
		// directory is missing. The stream opened afterwards truncates any old content.
		file.createNewFile();
		return file;
	}

	/**
	 * 把输入流写入文件（覆盖原内容），失败时返回 null
	 */
	public File write2SDFromInput(String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			file = createSDFile(fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			// Only len bytes of each read are written, so a final partial chunk, such as 1000
			// bytes at the end of a 5096-byte stream, is copied exactly.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (IOException e) {
			Log.e(TAG, "---write2SDFromInput error---" + fileName);
			e.printStackTrace();
			// A null result signals failure; a partly written file may stay on disk.
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				// The input stream is closed here as well, so the caller hands over ownership of
				// it.
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * 读取文本文件（UTF-8）
	 */
	public String readtxt(String fileName) throws IOException {
		InputStream input = new FileInputStream(SDPATH + fileName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decoding happens once, after all bytes are collected, so a UTF-8 character split
			// across two reads still decodes correctly.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			input.close();
		}
	}
}
