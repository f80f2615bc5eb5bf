/*
 * Abstract view of one YUV 4:2:0 frame: the engine reads three plane buffers, indexed 0 Y, 1 U, 2
 * V, together with the per-plane strides at the same indices and the frame's size.
 */
package com.galvetec.app.sdk;

import java.nio.ByteBuffer;

/**
 * One camera frame handed to MorphoPanoramaGP3.attach. The app implements it over its camera
 * frame (for example android.media.Image). Each array holds the Y, U and V planes, in that order.
 */
public abstract class CaptureImage {

    /**
     * @return the Y, U and V plane buffers, or null when the frame has none.
     */
    public abstract ByteBuffer[] getByteBuffer();

    /**
     * @return the row stride of the Y, U and V planes in bytes.
     */
    public abstract int[] getRowStride();

    /**
     * @return the distance between two neighbouring pixels of the Y, U and V planes in bytes.
     */
    public abstract int[] getPixelStride();

    /**
     * Frame size in pixels, which together with the strides fixes how many bytes each plane spans.
     */
    public abstract int getWidth();

    public abstract int getHeight();
}
