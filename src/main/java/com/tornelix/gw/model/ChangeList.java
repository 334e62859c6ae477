/*
 * Extends ApiResponse with a list of PaymentMethod items, stored and returned as the same
 * reference.
 */
package com.tornelix.gw.model;

import java.util.List;

public class ChangeList extends ApiResponse {
    private List<PaymentMethod> changes;

    public List<PaymentMethod> getChanges() {
        return changes;
    }

    public void setChanges(List<PaymentMethod> changes) {
        this.changes = changes;
    }
}
