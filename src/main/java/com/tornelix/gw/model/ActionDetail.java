/*
 * Holds one final-action item as received: an id, a layout type, caption and value text with their
 * style names, and a list of gratuity buttons.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * One item of the ride final actions (GetRideFinalActions): a caption and value, or gratuity buttons.
 */
public class ActionDetail {
    /**
     * getKey, getType, getCaption and getValue return itemId, layoutType, captionText and
     * valueExpression.
     */
    private String itemId;
    private int layoutType;
    private String captionText;
    private String captionStyle;
    private String valueExpression;
    private String valueStyle;
    /**
     * Null until setButtons is called. The given list is stored and returned as is, so a change
     * made through either reference shows in both.
     */
    private ArrayList<GratuityButton> buttons;

    public String getKey() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public String getCaption() {
        return captionText;
    }

    public void setCaptionText(String captionText) {
        this.captionText = captionText;
    }

    public String getCaptionStyle() {
        return captionStyle;
    }

    public void setCaptionStyle(String captionStyle) {
        this.captionStyle = captionStyle;
    }

    public String getValue() {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }

    public String getValueStyle() {
        return valueStyle;
    }

    public void setValueStyle(String valueStyle) {
        this.valueStyle = valueStyle;
    }

    public ArrayList<GratuityButton> getButtons() {
        return buttons;
    }

    public void setButtons(ArrayList<GratuityButton> buttons) {
        this.buttons = buttons;
    }
}
