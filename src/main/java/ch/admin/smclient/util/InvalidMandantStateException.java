/*
 * Checked exception holding a message and an optional name; getName returns null when the
 * one-argument constructor was used.
 */
package ch.admin.smclient.util;

public class InvalidMandantStateException extends Exception {

    private String name;

    public InvalidMandantStateException(String error) {
        super(error);
    }

    public InvalidMandantStateException(String error, String name) {
        super(error);
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
