/*
 * Fills a user page header from a UserDetailInfo and restyles it for the skin mode.
 * displayUserInfo must run first: it stores isLoginUser, which updateRelationButton reads on every
 * later call, so a page that updates the button after a follow or unfollow keeps the settings
 * label on its own user's page. The follow notification count and the skin are set by their own
 * methods and can be called in any order.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;

/**
 * The head of a user page: avatar, screen name, counts, the settings or follow button and the
 * Weibo link. Its views call the page's clickOn... handlers.
 */
public class BaseUserListViewHeader extends LinearLayout {
	/**
	 * Defaults to false, so before displayUserInfo runs the button shows follow or unfollow, never
	 * the settings label.
	 */
	private boolean isLoginUser;

	public BaseUserListViewHeader(Context context) {
		super(context);
		inflate(context, R.layout.user_header, this);
	}

	private TextView text(int id) {
		return (TextView) findViewById(id);
	}

	public void displayUserInfo(Context context, ImageLoader imageLoader, UserDetailInfo info, boolean isLoginUser) {
		this.isLoginUser = isLoginUser;
		imageLoader.displayAvatar(info.getUser().getImageId(), (ImageView) findViewById(R.id.avatar), true);
		text(R.id.screen_name).setText(info.getUser().getScreenName());
		text(R.id.num_like).setText(context.getString(R.string.num_like_items, info.getNumLikeItems()));
		text(R.id.num_followings).setText(context.getString(R.string.num_followings, info.getNumFollowings()));
		text(R.id.num_fans).setText(context.getString(R.string.num_fans, info.getNumFans()));
		updateRelationButton(info.getFollowing());
		TextView weibo = text(R.id.weibo);
		// Visibility follows the profile URL while the text comes from the name, so a null name
		// with a URL gives a visible but empty link.
		weibo.setVisibility(info.getWeiboProfileUrl() == null ? GONE : VISIBLE);
		weibo.setText(info.getWeiboName());
		// The name under the keyed tag and the URL under the default tag let a click handler read
		// both from the view itself.
		weibo.setTag(R.id.user_info_tag, info.getWeiboName());
		weibo.setTag(info.getWeiboProfileUrl());
	}

	public void updateRelationButton(boolean following) {
		((Button) findViewById(R.id.relation_button)).setText(isLoginUser ? R.string.account_settings
				: following ? R.string.unfollow : R.string.follow);
	}

	public void updateFollowNotificationCount(int count) {
		TextView notification = text(R.id.follow_notification);
		// Zero or a negative count hides the badge; its text is still set.
		notification.setVisibility(count > 0 ? VISIBLE : GONE);
		notification.setText(String.valueOf(count));
	}

	public void updateSkins(SkinMode skinMode) {
		Utils.updateViewBackgroundResource(this, R.color.list_bg_color, R.color.color_6, skinMode);
		text(R.id.screen_name).setTextColor(getResources().getColor(skinMode == SkinMode.NIGHT ? R.color.color_12 : R.color.color_6));
	}
}
