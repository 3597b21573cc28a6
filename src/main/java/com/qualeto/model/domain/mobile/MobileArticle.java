/*
 * Holds an article's item info with the comment shown for it and the comment that one replies to.
 * Only the replied comment has a setter, so code can change it after parsing.
 */
package com.qualeto.model.domain.mobile;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileArticle {
	private MobileItemInfo itemInfo;
	private MobileCommentDetail displayCommentDetail;
	private MobileCommentDetail repliedCommentDetail;

	public MobileItemInfo getItemInfo() {
		return itemInfo;
	}

	public MobileCommentDetail getDisplayCommentDetail() {
		return displayCommentDetail;
	}

	public MobileCommentDetail getRepliedCommentDetail() {
		return repliedCommentDetail;
	}

	public void setRepliedCommentDetail(MobileCommentDetail repliedCommentDetail) {
		this.repliedCommentDetail = repliedCommentDetail;
	}
}
