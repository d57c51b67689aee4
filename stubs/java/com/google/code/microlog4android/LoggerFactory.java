// Stand-in for microlog4android (com.google.code.microlog4android), which no registry serves:
// hands out the one root logger that PropertyConfigurator sets up.
package com.google.code.microlog4android;

public class LoggerFactory {
    private static final Logger sRoot = new Logger();

    public static Logger getLogger() {
        return sRoot;
    }
}
