package com.qualeto.model.domain.mobile;

/** A mobile API bean, read and written by JacksonMapper through its fields. */
public class MobileUserInfo {
	private MobileUser user;

	public MobileUser getUser() {
		return user;
	}
}
