/*
 * Holds one rated item of a behaviour report read from JSON: a requirement, an evaluation flag, a
 * suggestion, content text and a voice url. StudentBehavior holds a list of these, and the class
 * can pass through Java serialization.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Standard implements Serializable {
    private String requirement;
    /**
     * False when the JSON omits evaluation, so a missing key reads the same as false.
     */
    private boolean evaluation;
    private String suggest;
    private String content;
    /**
     * Null when no voiceUrl key is sent.
     */
    private String voiceUrl;

    public String getRequirement() {
        return requirement;
    }

    public void setRequirement(String requirement) {
        this.requirement = requirement;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }
}
