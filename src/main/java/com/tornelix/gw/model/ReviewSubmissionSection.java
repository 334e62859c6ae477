/*
 * Pairs a section id with its list of ReviewAnswer rows. The list is stored and returned as the
 * same reference and is null until setRows runs.
 */
package com.tornelix.gw.model;

import java.util.List;

/**
 * One rated section of a ride review.
 */
public class ReviewSubmissionSection {
    private String id;
    private List<ReviewAnswer> rows;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ReviewAnswer> getRows() {
        return rows;
    }

    public void setRows(List<ReviewAnswer> rows) {
        this.rows = rows;
    }
}
