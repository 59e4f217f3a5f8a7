/*
 * Application subclass that keeps a static reference to itself for code that has no Context, and
 * starts Adjust tracking when the process starts. onCreate stores the instance first and then
 * configures Adjust, using the sandbox environment on the dev server and production otherwise. It
 * then registers a lifecycle handler that forwards every activity resume and pause to Adjust.
 * Callers of getInstance() rely on onCreate having run, because the field is null until then.
 * Toasts are posted through a Handler, so showToastText can be called from threads other than the
 * one that owns that Handler.
 */
package net.selsatec.app01.client.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

public class AppsChatApplication extends Application {

    /**
     * Set in onCreate and never cleared; null if read before the application has been created.
     */
    private static AppsChatApplication instance;
    private String androidId;
    /**
     * new Handler() binds to the looper of the thread that constructs the application, and the
     * Runnables posted by showToastText run on that thread.
     */
    private final Handler mHandler = new Handler();

    public AppsChatApplication() {
        super();
    }

    public static AppsChatApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The dev-server flag also picks the Adjust environment, so test builds report to the
        // sandbox and not to production.
        String adjustEnv = ServerConnection.SERVER.DEV_SERVER ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig adjustConfig = new AdjustConfig(this, AppDefines.ADJUST_APP_TOKEN, adjustEnv);
        adjustConfig.setLogLevel(LogLevel.ERROR);
        Adjust.onCreate(adjustConfig);

        // Registered after Adjust.onCreate so that the first onResume forwarded to Adjust comes
        // after the SDK has been configured.
        registerActivityLifecycleCallbacks(new AppsChatLifecycleHandler());
    }

    /**
     * Reads the ANDROID_ID once and caches it in androidId for later calls; a null result is not
     * cached, so the lookup is retried next time.
     */
    public String getAndroidID() {
        if (androidId == null) {
            androidId = Settings.Secure.getString(getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Text may arrive from any thread; the toast itself is built and shown inside the posted
     * Runnable, with LENGTH_LONG duration.
     */
    public void showToastText(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppsChatApplication.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only resume and pause are forwarded, to Adjust.onResume and Adjust.onPause; every other
     * lifecycle callback is left empty.
     */
    public class AppsChatLifecycleHandler implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }
    }

}
