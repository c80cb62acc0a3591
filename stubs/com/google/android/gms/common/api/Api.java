// Stand-in for Google Play services' Api: names an API a client asks for.
package com.google.android.gms.common.api;

/**
 * Not generic and holds nothing, unlike the real Api<O>.
 */
public final class Api {
}
