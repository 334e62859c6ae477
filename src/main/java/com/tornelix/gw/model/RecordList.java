/*
 * Extends ApiResponse with a list of Record items, stored and returned as the same reference.
 */
package com.tornelix.gw.model;

import java.util.List;

public class RecordList extends ApiResponse {
    private List<Record> records;

    public List<Record> getRecords() {
        return records;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }
}
