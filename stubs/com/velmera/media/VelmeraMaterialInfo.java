/* Stand-in for the Velmera ad SDK (outside code, an ad service): the creative's material as an
 * adapter reports it (read with Gson). */
package com.velmera.media;

public class VelmeraMaterialInfo {
    String title;
    String description;
    String cta;
    String image;
    String icon;
}
