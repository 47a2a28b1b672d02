/*
 * Holds a static reference to the running application object, set when onCreate runs.
 */
package com.telvarix.aftershock;

public class Application extends android.app.Application {
    public static Application instance;

    @Override
    public final void onCreate() {
        super.onCreate();
        Application.instance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Application getInstance() {
        return instance;
    }
}
