/*
 * An immutable pair of a channel id and an item id, both set once in the constructor.
 */
package com.qualeto.android.model.domain;

public class ProcessItem {
	private String channelId;
	private String itemId;

	public ProcessItem(String channelId, String itemId) {
		this.channelId = channelId;
		this.itemId = itemId;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getItemId() {
		return itemId;
	}
}
