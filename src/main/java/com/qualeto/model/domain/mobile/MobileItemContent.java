package com.qualeto.model.domain.mobile;

import java.util.List;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileItemContent {
	private String itemContent;
	private List<String> bigImageIds;

	public String getItemContent() {
		return itemContent;
	}

	public List<String> getBigImageIds() {
		return bigImageIds;
	}
}
