/*
 * Extends ApiResponse with a list of Location2 items, stored and returned as the same reference.
 */
package com.tornelix.gw.model;

import java.util.List;

public class ItemList extends ApiResponse {
    private List<Location2> items;

    public List<Location2> getItems() {
        return items;
    }

    public void setItems(List<Location2> items) {
        this.items = items;
    }
}
