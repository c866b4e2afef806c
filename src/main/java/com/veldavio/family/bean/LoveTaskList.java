/*
 * Jackson bean that pairs a task status string with its list of LoveTask entries. Both are stored
 * as received, and unknown JSON fields are ignored.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoveTaskList {
    private String taskStatus;//任务状态
    private List<LoveTask> tasks;

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public List<LoveTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<LoveTask> tasks) {
        this.tasks = tasks;
    }
}
