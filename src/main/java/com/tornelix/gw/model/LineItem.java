/*
 * Describes one item by a title, description, quantity and a DateRange named payment; quantity
 * starts at zero and the others at null.
 */
package com.tornelix.gw.model;

public class LineItem {
    private String title;
    private String description;
    /**
     * A plain int, so zero or negative quantities are stored as given.
     */
    private int quantity;
    private DateRange payment;

    public String getTitle() {
        return title;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPayment(DateRange payment) {
        this.payment = payment;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    public DateRange getPayment() {
        return payment;
    }
}
