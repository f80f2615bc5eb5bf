package com.galvetec.app.sdk;

import android.graphics.Bitmap;

/**
 * Panorama encoder interface.
 */
public interface MorphoPanoramaGP3 {

    /*!E
    * Panoramic mode.
    */
    int MODE_PANORAMA = 0;
    /*!E
    * Scanner mode（Recommend for dark and flat background environment）
    */
    int MODE_SCANNER = 1;
    /*!E
    * Automatically determined when starting to capture
    */
    int DIRECTION_AUTO = 0;
    /*!E
    * 縦方向
    * Vertical direction
    */
    int DIRECTION_VERTICAL = 1;
    /*!E
    * 横方向
    * Horizontal direction
    */
    int DIRECTION_HORIZONTAL = 2;
    /*!E
    * Θ>180 （本事業及び標準判定ロジックでは使用しない）
    */
    int DIRECTION_VERTICAL_UP = 3;
    /*!E
    * Θ<180 （本事業及び標準判定ロジックでは使用しない）
    */
    int DIRECTION_VERTICAL_DOWN = 4;
    /*!E
    * Φ>180 （本事業及び標準判定ロジックでは使用しない）
    */
    int DIRECTION_HORIZONTAL_LEFT = 5;
    /*!E
    * Φ<180 （本事業及び標準判定ロジックでは使用しない）
    */
    int DIRECTION_HORIZONTAL_RIGHT = 6;


    /*!E
    * Error: Camera direction is not correct
    */
    int ERROR_INVALID_DIR = 0xC0000001;

    /*!E
    * Specify the condition for finishing photographing to be returned when the value is positive
    */
    int END_MODE_MAKE_360 = 0;  /*!< Make a full 360 degrees image */
    /**
     * Used by the one- and two-argument stop. The three-argument stop also uses it whenever
     * goal_angle is 0 or negative, and then ignores the mode that was passed.
     */
    int END_MODE_NOT_MAKE_360 = 1;  /*!< Synthesize a stitching image regardless of whether it turns 360 degrees */
    /**
     * Passed to the engine's end call unchanged. The implementation's stop still goes on to
     * request the output image afterward.
     */
    int END_MODE_CANCEL = 2; /*!< stop process */

    /*!E
    * Capture end status makes 360 degree image
    */

    int END_STATUS_MAKE_360 = 0; /*!< capture end status makes 360 degree image */

    /**
     * Capture modes.
     */
    String CAPTURE_MODE_STILL = "STILL";
    String CAPTURE_MODE_BURST = "BURST";

    /**
     * MorphoPanoramaGP3 Initialize.
     * @param init_param Instance of InitParam has changed
     * @param onFrameCallback onFrameCallback is for Update Callback
     * @return Returns 0 if no error occurs.
     */
    public int init(final InitParam init_param,final OnFrameCallback onFrameCallback);

    /**
     * Call to start.
     * @return Returns 0 if no error occurs.
     */
    public int start();

    /**
     * 画像をつなげて１枚の絵に仕立てる。
     *
     * @param captureImage Capture Image Info.
     * @param cur_center Pointer for input the base shift amount [Optional: Set null if not needed].
     * @param attach_status Pointer for output the number of filtered input frames [Optional: Set null if not needed].
     *        attach_status[0]:body shift,              0:OK, Other:NG
     *        attach_status[1]:body rotation,           0:OK, Other:NG
            attach_status[2]:auto center adjustment,  0:OK, Other:NG
     *        attach_status[3]:finish,                  1:OK, Other:NG
     *        attach_status[4]:time interval,           0:OK, Other:NG
     *        attach_status[5]:angle shift,             0:OK, Other:NG
     *        attach_status[6]:pan angle,               0:OK, Other:NG
     *        attach_status[7]:roll,                    0:OK, Other:NG
     * @return Returns 0 if no error occurs.
      */
    public int attach(CaptureImage captureImage, double cur_center[], int attach_status[]);

    /**
     * stop processing
     *
     * @param onResultCallback onResultCallback is for Image Callback
     * @return Returns 0 if no error occurs.
     */
    public int stop(final OnResultCallback onResultCallback);

    /**
     * stop processing
     *
     * @param onResultCallback onResultCallback is for Image Callback
     * @param goal_angle this goal angle will return when attach finished. this param will ignore when it is zero
     * @return Returns 0 if no error occurs.
     */
    public int stop(final OnResultCallback onResultCallback, final double goal_angle);

    /**
     * continue or stop
     *
     * @param onResultCallback this callback will trigger event after continue or stop
     * @param unfinished_mode continue or stop
     * @param goal_angle this continue angle will return when attach finished. this param will ignore when it is zero
     * @return Returns 0 if no error occurs.
     */
    public int stop(final OnResultCallback onResultCallback, final int unfinished_mode, final double goal_angle);

    /**
     * explicit finalize function.
     *
     * @return Returns 0 if no error occurs.
     */
    public int finish();

    /**
     * Call to get version string
     */
    public String getVersion();

    /**
     * This API can get the size of the output image .
     */
    public int getOutputImageSize(int outSize[]);

    /**
     * Receives per-frame updates from attach, on the thread that called attach. The implementation
     * calls these without a null check, so init must be given a non-null callback.
     */
    public interface OnFrameCallback {
        /**
         * Called only after a successful attach. The same Bitmap is reused for every frame and is
         * recycled by the next init or by finish, so it must not be kept past those.
         */
        public void onPreviewUpdate(Bitmap bitmap, int width, int height);
        /**
         * Called after every attach that passes the state checks and has image buffers, even when
         * stitching the frame failed.
         */
        public void onDirectionUpdate(int direction);

    }

    /**
     * {@link com.galvetec.app.sdk.MorphoPanoramaGP3.OnResultCallback#onDataAvailable(byte[], MorphoPanoramaImageFormat.ImageType, int, int)} will be call when get result data.
     */
    public interface OnResultCallback {
        /**
         * will be call when the result data is available.
         * @param data NV21 or NV12 data
         * @param type image type
         * @param width width of the image
         * @param height height of the image
         */
        public void onDataAvailable(byte[] data, MorphoPanoramaImageFormat.ImageType type, int width, int height);
    }

}
