package com.qualeto.model.domain.mobile;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileUpdateInfo {
	private MobileUser user;
	private MobileArticle article;

	public MobileUser getUser() {
		return user;
	}

	public MobileArticle getArticle() {
		return article;
	}
}
