/*
 * Holds an article's id, title, like and comment counts, and whether the login user liked it. The
 * values are copied from a MobileItemInfo, and the class can pass between Android components as a
 * Parcelable. getNumComments adds the two comment counts.
 */
package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeto.model.domain.mobile.MobileItemInfo;

public class ArticleInfo implements Parcelable {
	private String itemId;
	private String title;
	private long numUsersLikeIt;
	private long numUsersCommentIt;
	private long numWeiboCommentIt;
	private boolean likedByLoginUser;

	public ArticleInfo(MobileItemInfo itemInfo) {
		itemId = itemInfo.getItem().getId();
		title = itemInfo.getItem().getTitle();
		numUsersLikeIt = itemInfo.getLikeCount();
		numUsersCommentIt = itemInfo.getCommentCount();
		numWeiboCommentIt = itemInfo.getWeiboCommentCount();
		likedByLoginUser = itemInfo.isLikedByLoginUser();
	}

	/**
	 * Must read the same fields, in the same order and types, as writeToParcel writes them. A
	 * change to one side needs the same change to the other, or values land in the wrong fields.
	 */
	private ArticleInfo(Parcel in) {
		itemId = in.readString();
		title = in.readString();
		numUsersLikeIt = in.readLong();
		numUsersCommentIt = in.readLong();
		numWeiboCommentIt = in.readLong();
		// Parcels carry no boolean here, so 1 means liked and any other int means not liked.
		likedByLoginUser = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itemId);
		dest.writeString(title);
		dest.writeLong(numUsersLikeIt);
		dest.writeLong(numUsersCommentIt);
		dest.writeLong(numWeiboCommentIt);
		dest.writeInt(likedByLoginUser ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ArticleInfo> CREATOR = new Parcelable.Creator<ArticleInfo>() {
		@Override
		public ArticleInfo createFromParcel(Parcel in) {
			return new ArticleInfo(in);
		}

		@Override
		public ArticleInfo[] newArray(int size) {
			return new ArticleInfo[size];
		}
	};

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public long getNumUsersLikeIt() {
		return numUsersLikeIt;
	}

	public void setNumUsersLikeIt(long numUsersLikeIt) {
		this.numUsersLikeIt = numUsersLikeIt;
	}

	public long getNumUsersCommentIt() {
		return numUsersCommentIt;
	}

	public void setNumUsersCommentIt(long numUsersCommentIt) {
		this.numUsersCommentIt = numUsersCommentIt;
	}

	public long getNumWeiboCommentIt() {
		return numWeiboCommentIt;
	}

	public void setNumWeiboCommentIt(long numWeiboCommentIt) {
		this.numWeiboCommentIt = numWeiboCommentIt;
	}

	public boolean isLikedByLoginUser() {
		return likedByLoginUser;
	}

	public void setLikedByLoginUser(boolean likedByLoginUser) {
		this.likedByLoginUser = likedByLoginUser;
	}

	/**
	 * Example: 3 user comments and 4 Weibo comments give 7.
	 */
	public long getNumComments() {
		return numUsersCommentIt + numWeiboCommentIt;
	}
}
