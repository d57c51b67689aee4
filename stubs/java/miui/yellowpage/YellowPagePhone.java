package miui.yellowpage;

/**
 * Stand-in for the MIUI yellow-page service's entry for a business number: its tag and the
 * business's name.
 */
public class YellowPagePhone {
    private final String mTag;
    private final String mYellowPageName;

    public YellowPagePhone(String tag, String yellowPageName) {
        mTag = tag;
        mYellowPageName = yellowPageName;
    }

    public String getTag() {
        return mTag;
    }

    public String getYellowPageName() {
        return mYellowPageName;
    }
}
