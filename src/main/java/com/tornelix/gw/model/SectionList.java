/*
 * Extends ApiResponse with a list of Location2 sections, stored and returned as the same
 * reference.
 */
package com.tornelix.gw.model;

import java.util.List;

public class SectionList extends ApiResponse {
    private List<Location2> sections;

    public List<Location2> getSections() {
        return sections;
    }

    public void setSections(List<Location2> sections) {
        this.sections = sections;
    }
}
