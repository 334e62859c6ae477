/*
 * Holds one choice as plain fields, filled through setters and read back only through getType and
 * getCaption.
 */
package com.tornelix.gw.model;

/**
 * One rating or comment choice of the ride final actions.
 */
public class Choice {
    /**
     * itemId and textInputStyle have setters only; the class never reads them back.
     */
    private String itemId;
    private int layoutType;
    private String itemText;
    private String textInputStyle;

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Reports the value stored by setLayoutType.
     */
    public int getType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public String getCaption() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public void setTextInputStyle(String textInputStyle) {
        this.textInputStyle = textInputStyle;
    }
}
