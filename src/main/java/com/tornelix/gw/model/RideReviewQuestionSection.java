/*
 * Groups ride review questions under one id and title. The rows list holds the section's questions
 * in order, and it is stored and returned as the same ArrayList reference, so a change made
 * through either side is seen by both.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * A section of ride review questions.
 */
public class RideReviewQuestionSection {
    private String id;
    private String title;
    private ArrayList<RideReviewQuestion> rows;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<RideReviewQuestion> getRows() {
        return rows;
    }

    public void setRows(ArrayList<RideReviewQuestion> rows) {
        this.rows = rows;
    }
}
