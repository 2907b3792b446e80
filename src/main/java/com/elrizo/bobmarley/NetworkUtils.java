/*
 * Offers one static connectivity check that needs no Context argument, at the cost of reflective
 * access to the running application.
 */
package com.elrizo.bobmarley;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Returns true when the application has a connected network. Callers pass no Context, so the
     * running application is taken from ActivityThread.currentApplication() (reflection, as it is
     * not in the public SDK); the other ways need a manifest entry or a change to the callers.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A null NetworkInfo means there is no default network, as after the test sets the
            // active network to null.
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure counts as offline, so callers never see that exception.
            return false;
        }
    }
}
