package com.qualeto.android.model.domain;

/**
 * The orders the server sorts comments by.
 */
public enum Order {
	NEWEST, MOST_LIKED
}
