/*
 * Holds an item with its image URL, like and comment counts and whether the login user likes it.
 * With no setters, values come only from JSON, and absent counts stay 0.
 */
package com.qualeto.model.domain.mobile;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileItemInfo {
	private MobileItem item;
	private String imageUrl;
	private long likeCount;
	private long commentCount;
	private long weiboCommentCount;
	private boolean likedByLoginUser;

	public MobileItem getItem() {
		return item;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public long getCommentCount() {
		return commentCount;
	}

	public long getWeiboCommentCount() {
		return weiboCommentCount;
	}

	public boolean isLikedByLoginUser() {
		return likedByLoginUser;
	}
}
