/*
 * Stand-in for the hyphenate chat SDK's EMGroupManager. The chat stand-in keeps no group list of
 * its own: a group exists here only as a group conversation (EMChatManager.getConversation with
 * EMConversationType.GroupChat).
 */
package com.hyphenate.chat;

public class EMGroupManager {

    EMGroupManager() {
    }

    /** Loads the signed-in account's groups into memory: they live in memory already, so there is nothing to load. */
    public void loadAllGroups() {
    }
}
