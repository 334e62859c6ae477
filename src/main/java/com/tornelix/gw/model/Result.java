/*
 * Extends ApiResponse with one UserProfile2 content object, null until set.
 */
package com.tornelix.gw.model;

public class Result extends ApiResponse {
    private UserProfile2 content;

    public UserProfile2 getContent() {
        return content;
    }

    public void setContent(UserProfile2 content) {
        this.content = content;
    }
}
