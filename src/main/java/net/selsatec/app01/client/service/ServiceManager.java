/*
 * Checks whether a service class is running by scanning the system's running-service list for an
 * entry whose class name equals the given class's full name.
 */
package net.selsatec.app01.client.service;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

import net.selsatec.app01.client.core.AppsChatApplication;

public class ServiceManager {
    private static final String TAG = ServiceManager.class.getSimpleName();

    public static <T> boolean isRunning(Class<T> cls) {
        ActivityManager manager = (ActivityManager) AppsChatApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many entries as the system will report, so no matching
        // service is cut off by the limit.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        String name = cls.getName();
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service.getClassName().equals(name)) {
                Log.i(TAG + "#isServiceRunnig", "FOUND " + name);
                return true;
            }
        }
        return false;
    }
}
