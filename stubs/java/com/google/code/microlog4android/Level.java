// Stand-in for microlog4android (com.google.code.microlog4android), which no registry serves:
// the log levels, lowest first.
package com.google.code.microlog4android;

public enum Level {
    DEBUG, INFO, WARN, ERROR, FATAL
}
