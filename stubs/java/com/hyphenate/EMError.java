/*
 * Stand-in for the hyphenate chat SDK's EMError: the error codes that the chat stand-in
 * (com.hyphenate.chat.EMClient) reports to callbacks and connection listeners.
 */
package com.hyphenate;

public class EMError {
    /** No network when signing in. */
    public static final int NETWORK_ERROR = 2;
    /** Empty user name at sign-in. */
    public static final int INVALID_USER_NAME = 101;
    /** Empty password at sign-in. */
    public static final int INVALID_PASSWORD = 102;
    /** Sign-in while another account is signed in on this client. */
    public static final int USER_ALREADY_LOGIN = 200;
    /** The account signed in on another device, so this client was disconnected. */
    public static final int USER_LOGIN_ANOTHER_DEVICE = 206;
    /** The account was removed from the chat service. */
    public static final int USER_REMOVED = 207;
}
