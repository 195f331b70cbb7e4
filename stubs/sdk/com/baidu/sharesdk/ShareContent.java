// Stand-in for the Baidu share SDK's ShareContent (sharing service): a holder that keeps the
// text, title, link and pictures it is given, for whatever shows the share choice.
package com.baidu.sharesdk;

import java.util.ArrayList;
import java.util.List;

public class ShareContent {
	private String content;
	private String title;
	private String url;
	private String imageUrl;
	// Local paths and remote addresses, in the order they were added
	private List<String> images = new ArrayList<String>();

	public void setContent(String content) {
		this.content = content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void addImageByLocalUrl(String path) {
		images.add(path);
	}

	public void addImageByRemoteUrl(String url) {
		images.add(url);
	}

	public String getContent() {
		return content;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
