package com.galvetec.core;

/**
 * Stand-in for the native stitching engine's sensor info type. The SDK passes it as null only.
 */
public class SensorInfoManager {
}
