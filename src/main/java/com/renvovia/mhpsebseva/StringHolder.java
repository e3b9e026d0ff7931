/*
 * Holds one String in a static field shared across the process.
 */
package com.renvovia.mhpsebseva;

public class StringHolder {
    static String value;
}
