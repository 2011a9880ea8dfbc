/*
 * Stand-in (see AdView): an ad.
 */
package com.facebook.ads;

public interface Ad {
}
