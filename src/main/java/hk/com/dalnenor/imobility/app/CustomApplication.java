/*
 * Keeps a static handle to the application, set in onCreate before the app language is reloaded,
 * and records pause and resume times so a resume can be judged as a return from the background.
 */
package hk.com.dalnenor.imobility.app;

import android.app.Application;

import hk.com.dalnenor.imobility.manager.LanguageManager;

import java.util.Date;

public class CustomApplication extends Application {
    private static CustomApplication context;

    private static int BACKGROUND_FOREGROUND_TIMEOUT = 1000; // in milliseconds



    private long lastResumeTime = -1;

    private long lastPuaseTime = -1;

    private boolean activityVisible;

    @Override
    public void onCreate() {
        context = this;

        LanguageManager.sharedManager().reloadCurrentAppLanguage();
    }

    public static CustomApplication getAppContext() {
        return context;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * True only after a pause and when the resume came more than 1000 ms later; for example,
     * paused at 5000 and resumed at 6500 gives 1500, so true.
     */
    public boolean isLastResumeForeground() {
        return (lastPuaseTime != -1 && lastResumeTime - lastPuaseTime > BACKGROUND_FOREGROUND_TIMEOUT);
    }

    public boolean activityResumed() {
        lastResumeTime =  new Date().getTime();
        activityVisible = true;
        return isLastResumeForeground();
    }

    public void activityPaused() {
        lastPuaseTime = new Date().getTime();
        activityVisible = false;
    }
}
