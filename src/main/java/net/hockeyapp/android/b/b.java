/*
 * Both overloads of a have empty bodies, so subclasses override only those they need.
 */
package net.hockeyapp.android.b;

import net.hockeyapp.android.c.d;
import net.hockeyapp.android.h;

public abstract class b extends h {
    public void a(d crashDetails){

    }

    public void a(d crashDetails, Boolean hockeyAppResponse){

    }
}
