// Stand-in for microlog4android (com.google.code.microlog4android), which no registry serves:
// sets up the root logger from properties: microlog.level and the comma-separated
// microlog.appender list (FileAppender, LogCatAppender), in that order. Only the one formatter
// that the appenders hold is known, so microlog.formatter is not read.
package com.google.code.microlog4android.config;

import android.content.Context;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.appender.LogCatAppender;

import java.util.Properties;

public class PropertyConfigurator {
    public static PropertyConfigurator getConfigurator(Context context) {
        return new PropertyConfigurator();
    }

    private void startConfiguration(Properties properties) {
        Logger logger = LoggerFactory.getLogger();
        logger.setLevel(Level.valueOf(properties.getProperty("microlog.level", "DEBUG")));
        logger.removeAllAppenders();
        for (String name : properties.getProperty("microlog.appender", "LogCatAppender").split(",")) {
            if (name.trim().equals("FileAppender")) {
                logger.addAppender(new FileAppender());
            } else if (name.trim().equals("LogCatAppender")) {
                logger.addAppender(new LogCatAppender());
            }
        }
    }
}
