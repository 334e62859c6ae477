/*
 * Extends ApiResponse with eight text fields and two lists, segments of ActionDetail and options
 * of Choice. All ten start null, and each setter stores its argument as given, so the lists are
 * shared with the caller rather than copied.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

public class Itinerary extends ApiResponse {
    private String name;
    private String code;
    private String type;
    private String summary;
    private String detail;
    private String footer;
    private String reference;
    /**
     * Like the other strings, notes is returned exactly as set, including null or empty.
     */
    private String notes;

    /**
     * Typed as ArrayList rather than List, so the setters accept only ArrayList instances and the
     * getters expose that concrete type.
     */
    private ArrayList<ActionDetail> segments;
    private ArrayList<Choice> options;

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSegments(ArrayList<ActionDetail> segments) {
        this.segments = segments;
    }

    public String getSummary() {
        return summary;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOptions(ArrayList<Choice> options) {
        this.options = options;
    }

    public String getDetail() {
        return detail;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotes() {
        return notes;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getReference() {
        return reference;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getFooter() {
        return footer;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ArrayList<ActionDetail> getSegments() {
        return segments;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public ArrayList<Choice> getOptions() {
        return options;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
