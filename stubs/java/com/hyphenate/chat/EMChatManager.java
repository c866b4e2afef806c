/*
 * Stand-in for the hyphenate chat SDK's EMChatManager: the conversations of each account that
 * signed in on this client, kept in memory, and the sending of messages into them.
 */
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class EMChatManager {

    private final EMClient client;
    /** account → (peer id → conversation) */
    private final Map<String, Map<String, EMConversation>> accounts = new HashMap<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    /**
     * Loads the signed-in account's conversations into memory: they are kept in memory already,
     * so there is nothing to load.
     */
    public void loadAllConversations() {
    }

    /**
     * The signed-in account's conversation with {@code id}, made when missing and
     * {@code createIfNotExists} is set; null when there is none or no account is signed in.
     */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type,
                                          boolean createIfNotExists) {
        String user = client.getCurrentUser();
        if (user == null) {
            return null;
        }
        synchronized (this) {
            return conversation(user, id, type, createIfNotExists);
        }
    }

    /** The signed-in account's conversations by peer id, oldest first; empty when no account is signed in. */
    public Map<String, EMConversation> getAllConversations() {
        String user = client.getCurrentUser();
        synchronized (this) {
            Map<String, EMConversation> conversations = accounts.get(user);
            return conversations == null ? new LinkedHashMap<String, EMConversation>()
                    : new LinkedHashMap<>(conversations);
        }
    }

    /**
     * Sends {@code message} from the signed-in account: it is stored in the conversation with its
     * receiver. With no account signed in nothing is sent.
     */
    public void sendMessage(EMMessage message) {
        String user = client.getCurrentUser();
        if (user == null) {
            return;
        }
        message.markSent(user);
        EMConversation.EMConversationType type = message.getChatType() == EMMessage.ChatType.GroupChat
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat;
        synchronized (this) {
            conversation(user, message.getTo(), type, true).appendMessage(message);
        }
    }

    synchronized void receive(String account, EMMessage message) {
        conversation(account, message.getFrom(), EMConversation.EMConversationType.Chat, true).appendMessage(message);
    }

    synchronized void clear() {
        accounts.clear();
    }

    private EMConversation conversation(String account, String id, EMConversation.EMConversationType type,
                                        boolean create) {
        Map<String, EMConversation> conversations = accounts.get(account);
        if (conversations == null) {
            if (!create) {
                return null;
            }
            conversations = new LinkedHashMap<>();
            accounts.put(account, conversations);
        }
        EMConversation conversation = conversations.get(id);
        if (conversation == null && create) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }
}
