/*
 * Stand-in for the hyphenate chat SDK's EMOptions, passed to EMClient.init. The chat stand-in has
 * no options to set.
 */
package com.hyphenate.chat;

public class EMOptions {
}
