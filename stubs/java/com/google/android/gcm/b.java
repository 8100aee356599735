// Stand-in for the GCM client library's obfuscated name of GCMRegistrar (push service); all its members are GCMRegistrar's.
package com.google.android.gcm;

public class b extends GCMRegistrar {

    private b() {
    }
}
