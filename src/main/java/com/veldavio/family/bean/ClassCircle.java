/*
 * Jackson bean that bundles the class-circle data: a UserIntegral as the top entry, a class photo
 * string, a Notice as the announcement, and TaskFinishDetail values for the weekly and the family
 * task. It holds no logic, each getter returns the stored reference, and unknown JSON fields are
 * ignored.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClassCircle {
    private UserIntegral top;
    private String classPhoto;
    private Notice announcement;
    private TaskFinishDetail weekTask;
    private TaskFinishDetail familyTask;

    public String getClassPhoto() {
        return classPhoto;
    }

    public void setClassPhoto(String classPhoto) {
        this.classPhoto = classPhoto;
    }

    public Notice getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(Notice announcement) {
        this.announcement = announcement;
    }

    public UserIntegral getTop() {
        return top;
    }

    public void setTop(UserIntegral top) {
        this.top = top;
    }

    public TaskFinishDetail getWeekTask() {
        return weekTask;
    }

    public void setWeekTask(TaskFinishDetail weekTask) {
        this.weekTask = weekTask;
    }

    public TaskFinishDetail getFamilyTask() {
        return familyTask;
    }

    public void setFamilyTask(TaskFinishDetail familyTask) {
        this.familyTask = familyTask;
    }
}
