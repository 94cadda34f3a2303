/*
 * An Application subclass that only logs creation, configuration changes and low-memory calls at
 * warning level, each after first passing the call on to the framework.
 */
package mx.gob.dalviria.qrobus;

import android.app.Application;
import android.util.Log;

public class QrobusApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Log.w(getClass().toString(), "onCreate");
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.w(getClass().toString(), "onConfigurationChanged");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.w(getClass().toString(), "onLowMemory");
    }
}
