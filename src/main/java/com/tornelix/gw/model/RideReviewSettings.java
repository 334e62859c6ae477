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

    /**
     * 1 when the provider offers the review.
     */
    public int getEnabled() {
        return reviewOption;
    }

    /**
     * The review's title, shown on its button and screen.
     */
    public String getButtonText() {
        return reviewTitle;
    }

    public void setReviewTitle(String reviewTitle) {
        this.reviewTitle = reviewTitle;
    }

    public String getNoteText() {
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
