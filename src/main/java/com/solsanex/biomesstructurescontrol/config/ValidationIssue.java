/*
 * One configuration problem; format joins file, path, value and message, e.g. "a.toml x value=5 -
 * bad".
 */
package com.solsanex.biomesstructurescontrol.config;

public record ValidationIssue(String fileName, String path, String value, String message) {
    public String format() {
        return fileName + " " + path + " value=" + value + " - " + message;
    }
}
