/*
 * Carries one task entry parsed from JSON: an id, a name, a description, progress text, a today
 * flag and a finish date. Keys absent from the JSON leave taskId at 0, todayStatus false and every
 * string null, and unknown keys are ignored.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoveTask {
    /**
     * Left at 0 when the JSON has no taskId key.
     */
    private int taskId;
    private String name;
    private String desc;
    private String index;//progress text, shown as is
    /**
     * False unless the JSON sets it to true.
     */
    private boolean todayStatus;
    private String finishDate;

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public boolean isTodayStatus() {
        return todayStatus;
    }

    public void setTodayStatus(boolean todayStatus) {
        this.todayStatus = todayStatus;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }
}
