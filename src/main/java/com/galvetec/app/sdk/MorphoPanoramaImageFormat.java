/*
 * Holds only the ImageType enum, which names the byte layout of a finished panorama.
 */
package com.galvetec.app.sdk;

/**
 * Image formats of the panorama handed to OnResultCallback.
 */
public class MorphoPanoramaImageFormat {

    /**
     * YUV420 semi-planar layouts: NV21 keeps V before U, NV12 U before V.
     */
    public enum ImageType {
        NV21,
        NV12,
    }
}
