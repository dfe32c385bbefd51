/*
 * Declares a sink that receives text to append.
 */
package com.velsaria.halimlogger;

public interface HalimLogger {
    public void append(String text);
}
