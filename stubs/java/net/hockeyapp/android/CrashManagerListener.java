// Stand-in for HockeyApp's net.hockeyapp.android.CrashManagerListener (crash reporting): the app's answers about crash reports.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    /** Whether crashes are sent without asking. */
    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    /** The user id sent with a crash. */
    public String getUserID() {
        return null;
    }
}
