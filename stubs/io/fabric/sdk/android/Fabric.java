// Stand-in for Fabric (io.fabric.sdk.android.Fabric): Fabric.with starts the app's kits once and
// keeps them; later calls return the same Fabric.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public final class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric singleton;
    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext(), Arrays.asList(kits));
            for (Kit kit : singleton.kits) {
                Log.i(TAG, "Started " + kit.getClass().getSimpleName() + " for " + singleton.context.getPackageName());
            }
        }
        return singleton;
    }
}
