/*
 * Holds one course's homework as read from JSON: the course name and its list of Question items.
 * Unknown JSON keys are skipped. Java serialization covers the list because Question is
 * Serializable too.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Homework implements Serializable {
    private String course;
    private List<Question> question;

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public List<Question> getQuestion() {
        return question;
    }

    public void setQuestion(List<Question> question) {
        this.question = question;
    }
}
