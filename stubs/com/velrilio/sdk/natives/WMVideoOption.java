/* Stand-in for the WindMill mediation SDK (outside code, an ad service): video options for a native ad's media view. */
package com.velrilio.sdk.natives;

public class WMVideoOption {
}
