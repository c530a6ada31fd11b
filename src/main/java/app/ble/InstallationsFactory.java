/*
 * Maps numeric vendor codes to names and registers a component factory that delegates to
 * FirebaseInstallationsRegistrar. It also reports the app's target SDK level as a decimal string.
 */
package app.ble;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.inject.ComponentContainer;
import app.inject.ComponentRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import v4.AppInfoSource;

public final class InstallationsFactory implements AppInfoSource.AppInfoProvider, ComponentRegistrar {
    public static String vendorNameFor(int type) {
        switch (type) {
            case 1:
                return "samsung";
            case 2:
                return "";
            default:
                // Throwing null raises NullPointerException, so every code other than 1 or 2 fails
                // here.
                throw null;
        }
    }

    @Override
    public Object create(ComponentContainer componentContainer) {
        return FirebaseInstallationsRegistrar.a(componentContainer);
    }

    @Override
    public String getTargetSdkVersion(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Without ApplicationInfo no SDK level can be read.
        return info != null ? String.valueOf(info.targetSdkVersion) : "";
    }
}
