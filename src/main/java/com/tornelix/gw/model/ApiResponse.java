package com.tornelix.gw.model;

/**
 * Base of every reply of the booking service: the result code (999 and 998 carry a payload)
 * and the result description. Both are 0 and null until the parser sets them.
 */
public class ApiResponse {
    private int resultCode;
    private String resultDescription;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return resultDescription;
    }

    public void setResultDescription(String resultDescription) {
        this.resultDescription = resultDescription;
    }
}
