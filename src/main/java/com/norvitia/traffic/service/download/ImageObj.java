package com.norvitia.traffic.service.download;

import android.os.Handler;

/**
 * 图片/上传结果对象
 * GetServerImageProcessor 下载完成时以 what 11111 发出, name 为 FusionCode.ECMC_FILE_PATH 下保存的文件名;
 * 上传服务用 name 存放服务器的应答。
 */
public class ImageObj {

	/** 文件名或应答内容 */
	private String name;

	/** 接收结果的 Handler */
	private Handler handler;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
