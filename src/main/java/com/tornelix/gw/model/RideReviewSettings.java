package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * The provider's ride review: whether it is offered, its title and message and its questions.
 */
public class RideReviewSettings {
    private int reviewOption;
    private String reviewTitle;
    private String reviewMessage;
    private ArrayList<RideReviewQuestionSection> questionSections;

    public void setReviewOption(int reviewOption) {
        this.reviewOption = reviewOption;
    }

    public String getReviewTitle() {
        return reviewTitle;
    }

    public void setReviewTitle(String reviewTitle) {
        this.reviewTitle = reviewTitle;
    }

    public String getReviewMessage() {
        return reviewMessage;
    }

    public void setReviewMessage(String reviewMessage) {
        this.reviewMessage = reviewMessage;
    }

    public ArrayList<RideReviewQuestionSection> getQuestionSections() {
        return questionSections;
    }

    public void setQuestionSections(ArrayList<RideReviewQuestionSection> questionSections) {
        this.questionSections = questionSections;
    }
}
