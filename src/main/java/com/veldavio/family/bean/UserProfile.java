/*
 * Holds the signed-in user's profile as read from JSON: account id, nickname, two avatar strings,
 * phone number, signature, address and a list of Child entries. Unknown keys are skipped, and
 * missing ones leave 0 or null. The getters return the stored fields themselves, so edits to the
 * returned child list change this object.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile {
    /**
     * Defaults to 0 when the JSON lacks accountId.
     */
    private int accountId;
    private String nickname;
    /**
     * Kept separate from defaultAvatar below; the two are read from different JSON keys.
     */
    private String avatar;
    private String defaultAvatar;//the parent's own avatar
    private String phoneNumber;
    private String signature;
    private String address;
    /**
     * Null when the JSON has no childList key.
     */
    private List<Child> childList;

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

    public String getDefaultAvatar() {
        return defaultAvatar;
    }

    public void setDefaultAvatar(String defaultAvatar) {
        this.defaultAvatar = defaultAvatar;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<Child> getChildList() {
        return childList;
    }

    public void setChildList(List<Child> childList) {
        this.childList = childList;
    }
}
