/*
 * Groups one person's avatar and nickname with their list of LoveTask entries, all read from JSON.
 * Each list element is parsed by LoveTask's own rules, so its missing keys take defaults.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TodayFinishTask {
    private String avatar;
    private String nickname;
    /**
     * Null when the JSON has no familyTask key.
     */
    private List<LoveTask> familyTask;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public List<LoveTask> getFamilyTask() {
        return familyTask;
    }

    public void setFamilyTask(List<LoveTask> familyTask) {
        this.familyTask = familyTask;
    }
}
