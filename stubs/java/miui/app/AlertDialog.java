package miui.app;

import android.content.Context;

/**
 * Stand-in for the MIUI framework's miui.app.AlertDialog: Android's AlertDialog and its Builder.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
