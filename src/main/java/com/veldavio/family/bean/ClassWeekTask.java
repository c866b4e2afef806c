/*
 * A Jackson bean for one task in a class's week: a name, an icon and its log entries as
 * ClassWeekTaskDetail items.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClassWeekTask {
    private String taskIcon;
    private String taskName;
    /**
     * Stays null, not empty, when the JSON has no taskLogs, so check it before iterating.
     */
    private List<ClassWeekTaskDetail> taskLogs;

    public String getTaskIcon() {
        return taskIcon;
    }

    public void setTaskIcon(String taskIcon) {
        this.taskIcon = taskIcon;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public List<ClassWeekTaskDetail> getTaskLogs() {
        return taskLogs;
    }

    public void setTaskLogs(List<ClassWeekTaskDetail> taskLogs) {
        this.taskLogs = taskLogs;
    }
}
