/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

/**
 * Something drawn over the map; the stand-in draws nothing.
 */
public class Overlay {
}
