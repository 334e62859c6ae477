package com.tornelix.gw.model;

/**
 * The rating given to one question of a ride review.
 */
public class ReviewAnswer {
    private String id;
    private String rating;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }
}
