/*
 * Holds one parent entry for a contact list: account id, nickname, avatar, phone number, a chat
 * handle and an index letter. Every field except title comes from JSON, unknown keys are ignored,
 * and the object supports Java serialization.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParentContact implements Serializable {
    /**
     * Stays 0 when the JSON has no accountId.
     */
    private int accountId;
    private String nickname;
    private String avatar;
    private String phoneNumber;
    private String hxChat;
    /**
     * The ignoreUnknown setting only drops extra keys, so a title key present in the JSON would
     * still be read into this field before the client overwrites it.
     */
    private String title;//index letter, set by the client

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHxChat() {
        return hxChat;
    }

    public void setHxChat(String hxChat) {
        this.hxChat = hxChat;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
