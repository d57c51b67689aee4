/*
 * Builds log tags by prefixing a class's simple name with a category string from TAG. For example,
 * getAppTag(Foo.class) gives "VoipApp_Foo".
 */
package com.miui.voip.utils;

public class LogUtils {
    public static class TAG {
        public static final String APP = "VoipApp";
        public static final String ENGINE = "VoipEngine";
        public static final String CONTACT = "VoipContact";
        public static final String DATA = "VoipData";
        public static final String CALL = "VoipCall";
        public static final String CALL_UI = "VoipCallUi";
    }


    /**
     * An anonymous class has an empty simple name, which gives "VoipApp_".
     */
    public static String getAppTag(Class c) {
        return TAG.APP + "_" + c.getSimpleName();
    }

    public static String getEngineTag(Class c) {
        return TAG.ENGINE + "_" + c.getSimpleName();
    }

    /**
     * No separator is inserted here, so Foo gives "VoipContactFoo".
     */
    public static String getContactTag(Class c) {
        return TAG.CONTACT+ c.getSimpleName();
    }

    public static String getDataTag(Class c) {
        return TAG.DATA + "_" + c.getSimpleName();
    }

    public static String getCallTag(Class c) {
        return TAG.CALL+ "_" + c.getSimpleName();
    }

    public static String getCallUITag(Class c) {
        return TAG.CALL_UI + "_" + c.getSimpleName();
    }

}
