package com.tornelix.gw.model;

/**
 * The note button of the ride screen: shown when enabled (1) with a note text.
 */
public class NoteSettings {
    private int enabled;
    private String noteText;
    private String buttonText;

    public int getEnabled() {
        return enabled;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getButtonText() {
        return buttonText;
    }
}
