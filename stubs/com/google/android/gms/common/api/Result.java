/*
 * Stand-in for Play services' Result (com.google.android.gms.common.api): anything with a Status.
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
