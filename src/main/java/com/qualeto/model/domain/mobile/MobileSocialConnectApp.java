/*
 * Lists two constants, QQ and SINA, with no fields or methods.
 */
package com.qualeto.model.domain.mobile;

public enum MobileSocialConnectApp {
	QQ, SINA
}
