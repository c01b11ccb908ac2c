/*
 * Stand-in for the Facebook SDK 3's SessionState (a sign-in service that is not to be had here):
 * only the states that the app and the Session stand-in use.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
