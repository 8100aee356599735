// Stand-in for HockeyApp's obfuscated listener base net.hockeyapp.android.h (crash reporting).
package net.hockeyapp.android;

public abstract class h {
}
