package com.norvitia.traffic.service.baseData;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 原始数据保存：把数据写到应用的 files 目录
 */
public class RawTemplate {
	private Context mContext;

	public RawTemplate(Context context) {
		mContext = context;
	}

	/**
	 * 把数据保存为应用 files 目录下名为 name 的文件，已有同名文件时覆盖
	 * @param data 数据
	 * @param name 文件名（不能含路径分隔符）
	 */
	public void saveToDefault(byte[] data, String name) throws IOException {
		if (data == null) {
			throw new IOException("no data to save: " + name);
		}
		FileOutputStream out = mContext.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(data);
			out.flush();
		} finally {
			out.close();
		}
	}
}
