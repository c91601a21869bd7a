/*
 * Holds a single feedback_id string, readable as a public field or through its getter and setter.
 */
package com.norderel.feature.feedback.model;

public class FeedbackDataEntity {

    public String feedback_id;

    public String getFeedback_id() {
        return feedback_id;
    }

    public void setFeedback_id(String feedback_id) {
        this.feedback_id = feedback_id;
    }
}
