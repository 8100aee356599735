// Stand-in for HockeyApp's obfuscated crash details net.hockeyapp.android.c.d (crash reporting).
package net.hockeyapp.android.c;

public class d {
}
