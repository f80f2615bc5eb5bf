// Stand-in for the native stitching engine, which can't be had here; see README.md.
package com.galvetec.core;

/**
 * Stand-in for the native stitching engine's sensor info type. The SDK passes it as null only.
 */
public class SensorInfoManager {
}
