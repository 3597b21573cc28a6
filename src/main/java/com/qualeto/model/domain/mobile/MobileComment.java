package com.qualeto.model.domain.mobile;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileComment {
	private String id;
	private MobileItem item;
	private MobileUser user;
	private String content;

	public String getId() {
		return id;
	}

	public MobileItem getItem() {
		return item;
	}

	public MobileUser getUser() {
		return user;
	}

	public String getContent() {
		return content;
	}
}
