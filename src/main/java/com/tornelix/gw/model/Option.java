/*
 * Serializable record whose text, selected flag and RateResult target are public and written
 * directly.
 */
package com.tornelix.gw.model;

import java.io.Serializable;

public class Option implements Serializable {
    public String text;
    public boolean selected;
    public RateResult target;
}
