/*
 * Checked exception that carries a message; its constructor is package-private.
 */
package com.renvovia.mhpsebseva;

public class ValidationException extends Exception {
    ValidationException(String msg)
    {
        super(msg);
    }
}
