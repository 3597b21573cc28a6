package com.qualeto.model.domain.mobile;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileItem {
	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
