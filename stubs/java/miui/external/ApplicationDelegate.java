package miui.external;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for the MIUI framework's miui.external.ApplicationDelegate: a Context wrapping the
 * Application that created it, which calls onCreate and onTerminate.
 */
public class ApplicationDelegate extends ContextWrapper {
    private Application mApplication;

    public ApplicationDelegate() {
        super(null);
    }

    void attach(Application application) {
        mApplication = application;
        attachBaseContext(application);
    }

    @Override
    public Context getApplicationContext() {
        return mApplication;
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }
}
