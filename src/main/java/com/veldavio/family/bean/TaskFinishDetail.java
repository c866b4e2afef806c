/*
 * Jackson bean that gives a task's finish count as a string, not a number, together with the
 * UserProfile entries for it. The count is stored apart from the list and is never checked against
 * the list's size.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskFinishDetail {
    private String finishCount;
    private List<UserProfile> userInfo;

    public String getFinishCount() {
        return finishCount;
    }

    public void setFinishCount(String finishCount) {
        this.finishCount = finishCount;
    }

    public List<UserProfile> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(List<UserProfile> userInfo) {
        this.userInfo = userInfo;
    }
}
