package miui.external;

/**
 * Stand-in for the MIUI framework's miui.external.Application: an Application that hands its
 * life cycle to the delegate that the subclass creates.
 */
public abstract class Application extends android.app.Application {
    private ApplicationDelegate mDelegate;

    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    public void onCreate() {
        super.onCreate();
        mDelegate = onCreateApplicationDelegate();
        mDelegate.attach(this);
        mDelegate.onCreate();
    }

    @Override
    public void onTerminate() {
        if (mDelegate != null) {
            mDelegate.onTerminate();
        }
        super.onTerminate();
    }
}
