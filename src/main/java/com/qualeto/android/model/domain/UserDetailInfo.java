/*
 * Only following has a setter; the shown code sets no other field, so the rest keep their defaults
 * (null or 0) unless filled by other means.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobileUser;

/**
 * A user's details as the user header shows them.
 */
public class UserDetailInfo {
	private MobileUser user;
	private boolean following;
	private long numLikeItems;
	private long numFollowings;
	private long numFans;
	private String weiboName;
	private String weiboProfileUrl;

	public MobileUser getUser() {
		return user;
	}

	public boolean getFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public long getNumLikeItems() {
		return numLikeItems;
	}

	public long getNumFollowings() {
		return numFollowings;
	}

	public long getNumFans() {
		return numFans;
	}

	public String getWeiboName() {
		return weiboName;
	}

	public String getWeiboProfileUrl() {
		return weiboProfileUrl;
	}
}
