/*
 * Stand-in for the hyphenate chat SDK's EMMessage: a text message kept in memory by the chat
 * stand-in, with its direction (sent from or received on this client) and string attributes.
 */
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {

    public enum Direct {
        SEND, RECEIVE
    }

    public enum ChatType {
        Chat, GroupChat
    }

    private final Direct direct;
    private final String text;
    private final Map<String, String> attributes = new HashMap<>();
    private ChatType chatType = ChatType.Chat;
    private String from;
    private String to;
    private boolean unread;
    private final long msgTime = System.currentTimeMillis();

    private EMMessage(Direct direct, String text) {
        this.direct = direct;
        this.text = text;
    }

    /** A text message to {@code username} (a user or group id), sent with EMChatManager.sendMessage. */
    public static EMMessage createTxtSendMessage(String content, String username) {
        EMMessage message = new EMMessage(Direct.SEND, content);
        message.to = username;
        return message;
    }

    static EMMessage createReceived(String from, String to, String content) {
        EMMessage message = new EMMessage(Direct.RECEIVE, content);
        message.from = from;
        message.to = to;
        message.unread = true;
        return message;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Direct direct() {
        return direct;
    }

    public String getText() {
        return text;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /** The attribute {@code key}, or {@code defaultValue} when the message has none. */
    public synchronized String getStringAttribute(String key, String defaultValue) {
        String value = attributes.get(key);
        return value != null ? value : defaultValue;
    }

    boolean isUnread() {
        return unread;
    }

    void markAsRead() {
        unread = false;
    }

    void markSent(String from) {
        this.from = from;
    }
}
