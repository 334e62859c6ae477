/*
 * Extends ApiResponse with a list of PickListItem groups, stored and returned as the same
 * reference.
 */
package com.tornelix.gw.model;

import java.util.List;

public class GroupList extends ApiResponse {
    private List<PickListItem> groups;

    public List<PickListItem> getGroups() {
        return groups;
    }

    public void setGroups(List<PickListItem> groups) {
        this.groups = groups;
    }
}
