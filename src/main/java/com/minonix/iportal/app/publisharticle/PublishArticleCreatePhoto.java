/*
 * Bean pairing a display address with an upload address for one picture; id has no setter in this
 * class and starts at 0.
 */
package com.minonix.iportal.app.publisharticle;

/**
 * 发布文章、意见反馈中的一张图片。thumbUrl为显示用的地址（本地文件路径、http://地址，或“+”格子的图片资源id），
 * realUrl为上传用的地址（本地文件路径或http://地址），“+”格子没有realUrl。
 */
public class PublishArticleCreatePhoto {

	private long id;
	private String thumbUrl;
	private String realUrl;

	public PublishArticleCreatePhoto() {
	}

	public long getId() {
		return id;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}
}
