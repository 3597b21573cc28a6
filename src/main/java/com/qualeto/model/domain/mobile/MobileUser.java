package com.qualeto.model.domain.mobile;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileUser {
	private String id;
	private String name;
	private String screenName;
	private String imageId;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getImageId() {
		return imageId;
	}
}
