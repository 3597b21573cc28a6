/*
 * A mutable holder for the count of unread follow notifications, which starts at zero.
 */
package com.qualeto.android.model.domain;

public class UnreadNotificationCount {
	private int numFollowNotification;

	public int getNumFollowNotification() {
		return numFollowNotification;
	}

	public void setNumFollowNotification(int numFollowNotification) {
		this.numFollowNotification = numFollowNotification;
	}
}
