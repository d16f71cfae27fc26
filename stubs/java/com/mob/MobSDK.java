/*
 * Stand-in for MobSDK (no registry serves it): init keeps the application context, which the
 * share stand-in uses. It talks to no server.
 */
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
