package com.qualeto.model.domain.mobile;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileCommentDetail {
	private MobileComment comment;
	private long likeCount;
	private boolean likedByLogin;

	public MobileComment getComment() {
		return comment;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(long likeCount) {
		this.likeCount = likeCount;
	}

	public boolean isLikedByLogin() {
		return likedByLogin;
	}

	public void setLikedByLogin(boolean likedByLogin) {
		this.likedByLogin = likedByLogin;
	}
}
