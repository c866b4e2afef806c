/*
 * Stand-in for the easeui module's EaseCommonUtils: the conversation type of a chat type
 * (1 single chat, 2 group chat).
 */
package com.hyphenate.easeui.utils;

import com.hyphenate.chat.EMConversation;

public class EaseCommonUtils {

    private static final int CHATTYPE_GROUP = 2;

    public static EMConversation.EMConversationType getConversationType(int chatType) {
        return chatType == CHATTYPE_GROUP ? EMConversation.EMConversationType.GroupChat
                : EMConversation.EMConversationType.Chat;
    }
}
