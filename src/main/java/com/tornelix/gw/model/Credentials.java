/*
 * Pairs a username with a password as plain strings; both start null and the setters store values
 * without checks.
 */
package com.tornelix.gw.model;

public class Credentials {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
