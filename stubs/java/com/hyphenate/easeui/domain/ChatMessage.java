/*
 * Stand-in for the chat message type of the app's customised easeui module. The app uses it only
 * as the element type of a list that it never reads.
 */
package com.hyphenate.easeui.domain;

public class ChatMessage {
}
