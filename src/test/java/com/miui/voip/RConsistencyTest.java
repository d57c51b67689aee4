/*
 * Parses the aapt-generated R.java line by line and treats the most recent nested class name as
 * the resource type. For each int field it compares three ids: the hex literal in that file, the
 * value of the same field in the compiled com.miui.voip.R$type (read by reflection), and the id
 * that Resources resolves again from the entry name.
 */
package com.miui.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every resource that res/ (and the LeakCanary aar) defines has, in the resources apk, the id that
 * the given R.java gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RConsistencyTest {

    @Test
    public void eachResourceHasTheGivenId() throws Exception {
        String aaptR = new String(Files.readAllBytes(Paths.get("target/aapt-r/R.java")), "UTF-8");
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
        Pattern fld = Pattern.compile("static final int (\\w+)=(0x[0-9a-f]+);");
        String type = null;
        int checked = 0;
        for (String line : aaptR.split("\n")) {
            Matcher c = cls.matcher(line);
            // The outer class R is skipped, so type changes only at nested classes such as
            // drawable or string.
            if (c.find() && !c.group(1).equals("R")) {
                type = c.group(1);
            }
            Matcher f = fld.matcher(line);
            // Skips lines before the first nested class, lines that are not int fields, and
            // styleable entries.
            if (type == null || type.equals("styleable") || !f.find()) {
                continue;
            }
            String name = f.group(1);
            int given = Class.forName("com.miui.voip.R$" + type).getField(name).getInt(null);
            // substring(2) drops the "0x" prefix before base-16 parsing, e.g. 0x7f010000 gives
            // 2130771968.
            assertEquals(type + "/" + name, given, Integer.parseInt(f.group(2).substring(2), 16));
            String resName = res.getResourceEntryName(given);
            // A round trip through the entry name must return the same id, or two resources share
            // a name under that type.
            assertEquals(type + "/" + name, given, res.getIdentifier(resName, type, "com.miui.voip"));
            checked++;
        }
        // Guards against a file that parses to nothing, which would otherwise let the test pass
        // with no checks.
        assertTrue("no resource checked", checked > 0);
    }
}
