/*
 * Holds one gratuity button as plain fields: two title lines, two style strings, a type, an amount
 * and a selected flag.
 */
package com.tornelix.gw.model;

/**
 * One gratuity button of the ride final actions.
 */
public class GratuityButton {
    /**
     * Read back through getTitle, and titleLine2 through getSubtitle.
     */
    private String titleLine1;
    private String titleLine2;
    /**
     * Both style strings have setters only; the class does not read them back.
     */
    private String unselectedStyle;
    private String selectedStyle;
    private int buttonType;
    /**
     * A double read through getAmount; it is 0.0 until setButtonValue runs.
     */
    private double buttonValue;
    /**
     * False until setSelected(true); nothing here clears other buttons when one is selected.
     */
    private boolean selected;

    public String getTitle() {
        return titleLine1;
    }

    public void setTitleLine1(String titleLine1) {
        this.titleLine1 = titleLine1;
    }

    public String getSubtitle() {
        return titleLine2;
    }

    public void setTitleLine2(String titleLine2) {
        this.titleLine2 = titleLine2;
    }

    public void setUnselectedStyle(String unselectedStyle) {
        this.unselectedStyle = unselectedStyle;
    }

    public void setSelectedStyle(String selectedStyle) {
        this.selectedStyle = selectedStyle;
    }

    public int getType() {
        return buttonType;
    }

    public void setButtonType(int buttonType) {
        this.buttonType = buttonType;
    }

    public double getAmount() {
        return buttonValue;
    }

    public void setButtonValue(double buttonValue) {
        this.buttonValue = buttonValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
