/*
 * Wraps a native panorama stitching engine, reached through MorphoPanoramaGP3Thread, behind the
 * MorphoPanoramaGP3 interface and feeds it gyroscope readings. Callers go through init, start, one
 * or more attach calls, stop and finish; mEngineStatus records the stage reached, and start,
 * attach and finish refuse calls made out of that order. Gyroscope events arrive on a separate
 * HandlerThread, are buffered in MorphoSensorFusion and are drained into the engine at the start
 * of each attach. Each attach gives the OnFrameCallback a preview bitmap and the current
 * direction, and stop clips the stitched result and hands a YUV 4:2:0 byte array to the
 * OnResultCallback.
 */
package com.galvetec.app.sdk.pg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galvetec.app.LogFilter;
import com.galvetec.app.sdk.CaptureImage;
import com.galvetec.app.sdk.InitParam;
import com.galvetec.app.sdk.MorphoPanoramaGP3;
import com.galvetec.app.sdk.MorphoPanoramaImageFormat;
import com.galvetec.app.sdk.MorphoSensorFusion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds at most one engine thread and one sensor thread at a time; finish releases both and nulls
 * the engine thread field.
 */
public class MorphoPanoramaGP3Impl implements MorphoPanoramaGP3 {
    private static final String LOG_TAG = "MorphoPanoramaGP3Impl";

    /**
     * Created in the constructor and again by init after finish; null only between finish and the
     * next init.
     */
    private MorphoPanoramaGP3Thread mMorphoPanoramaGP3Thread = null;

    private MorphoPanoramaGP3.OnFrameCallback mFrameCallback;
    private Bitmap mPreviewBitmap;
    /**
     * False until the first attach of a run creates the preview bitmap; stop and finish reset it
     * so the next run builds a new bitmap at the then-current preview size.
     */
    private boolean mPreviewBitmapInit = false;
    /**
     * The caller's own object, not a copy: init writes the preview size and, without a gyroscope,
     * sensor_mode back into it.
     */
    private InitParam mParam;

    private MorphoSensorFusion mSensorFusion;
    private Context mContext;
    // センサーマネージャの所得
    private SensorManager mSensorManager;
    /**
     * Stays null when the device lists no gyroscope, and then every sensor step in this class is
     * skipped.
     */
    private Sensor mGyroscope = null;
    // Thread on which sensor events are delivered
    private HandlerThread mSensorThread = null;
    private SensorEventListenerImpl mSensorEventListener = null;
    private boolean mEngineInited = false;
    private Handler mHandler;
    //stich  engine status
    private int mEngineStatus = 0;
    //it's represent the stitch engine has created
    final static private int STATUS_ENGINE_INITED = 1;
    //it's represent the stitch engine has started
    final static private int STATUS_ENGINE_STARTED = 2;
    //it's represent the stitch engine has attached images
    final static private int STATUS_ENGINE_ATTACHED = 3;
    //it's represent the stitch engine is ending
    final static private int STATUS_ENGINE_STOPING = 4;
    //it's represent the stitch engine has ended
    final static private int STATUS_ENGINE_STOPED = 5;
    //it's represent the stitch engine has deleted
    final static private int STATUS_ENGINE_FINISHED = 6;


    /**
     * Starts the engine thread and the sensor HandlerThread up front, so init finds both running
     * on its first call.
     */
    public MorphoPanoramaGP3Impl(Context context) {
        Log.i("MORPHO","Manufacturer----->" + Build.MANUFACTURER);

        Log.i("MORPHO","GP3_AAR_VERSION----->V1.0.2_20231114");


        LogFilter.i(LOG_TAG,"new MorphoPanoramaGP3Impl(Context context)");

        if(mMorphoPanoramaGP3Thread==null)
        {
            mMorphoPanoramaGP3Thread =  new MorphoPanoramaGP3Thread();
            mMorphoPanoramaGP3Thread.start();
        }

        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensorThread = new HandlerThread("SensorThread");
        mSensorThread.start();
        mHandler = new Handler(mSensorThread.getLooper());


        mSensorEventListener = new SensorEventListenerImpl();

        // Scans every sensor for logging; any gyroscope entry makes the default gyroscope the one
        // used, so several gyroscope entries still yield the same sensor.
        List<Sensor> sl = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sl) {
            LogFilter.d(LOG_TAG, String.format(Locale.US, "sensor.getType() --> %d", sensor.getType()));
            if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
        }
        mEngineStatus = 0;
    }


    @Override
    public int init(final InitParam param,final OnFrameCallback onFrameCallback) {
        // Only the first non-null callback is kept; a later init with a different callback still
        // reports to the original one.
        if (mFrameCallback == null) {
            mFrameCallback = onFrameCallback;
        }
        // finish sets this to null and quits the sensor thread, so an init after finish creates
        // a new engine thread and a new sensor thread.
        if(mMorphoPanoramaGP3Thread==null)
        {
            mMorphoPanoramaGP3Thread =  new MorphoPanoramaGP3Thread();
            mMorphoPanoramaGP3Thread.start();
            mSensorThread = new HandlerThread("SensorThread");
            mSensorThread.start();
            mHandler = new Handler(mSensorThread.getLooper());
        }

        mParam = param;
        // attach later creates the preview bitmap from these two fields, so they must be nonzero
        // by the first attach, because Bitmap.createBitmap throws IllegalArgumentException for a
        // zero width or height.
        mParam.preview_img_width = 0;
        mParam.preview_img_height = 0;
        int ret = 0;

        // The do-while(false) lets a failed step break out to the single return of ret.
        do{
            //創建Gyroscope, create a sensor object
            if(mGyroscope != null) {
                if (mSensorFusion == null) {
                    mSensorFusion = new MorphoSensorFusion();
                }
                // Registered on every init; events are delivered on the sensor thread's looper
                // through mHandler.
                registerGyroscopeListener();

                // Maps sensor_mode to fusion modes: 0 gives -1, 1 gives 1 with calibration on, 2
                // gives 1 with calibration off, 3 gives 4; any other value leaves the fusion mode
                // as it was.
                switch (mParam.sensor_mode){
                    case 0:{
                        mSensorFusion.setMode(-1);
                    }break;
                    case 1:{
                        mSensorFusion.setMode(1);
                        mSensorFusion.setCalibrated(true);
                    }break;
                    case 2:{
                        mSensorFusion.setMode(1);
                        mSensorFusion.setCalibrated(false);
                    }break;
                    case 3:{
                        mSensorFusion.setMode(4);
                    }break;
                }
                //set rotation vector.
                ret = mSensorFusion.setRotation(mParam.sensor_rotation);
                // A setRotation failure is only logged; ret is overwritten by
                // createNativeOutputInfo below, so it never fails init.
                if(ret != 0){
                    LogFilter.e(LOG_TAG,String.format(Locale.US,"SensorFusion.setRotation error ret:0x%08X",ret));
                }

            }else{
                // Forcing sensor_mode to 0 on the caller's object makes setSensorFusionValue send
                // nothing.
                param.sensor_mode = 0;
            }

            // Returns before the engine is initialized, so mEngineStatus keeps its earlier value.
            ret = mMorphoPanoramaGP3Thread.createNativeOutputInfo();
            if(ret != 0){
                return ret;
            }

            // ■_ライブビュー回転時対応
            if(mPreviewBitmap != null){
                mPreviewBitmap.recycle();
                mPreviewBitmap = null;
                LogFilter.i(LOG_TAG,"mPreviewBitmap.recycle() and set null");
            }

            // On failure the status is left unchanged, so start still refuses to run.
            ret = mMorphoPanoramaGP3Thread.initialize(param);
            if (ret != 0) {
                LogFilter.e(LOG_TAG,String.format(Locale.US,"MorphoPanoramaGP3.initialize error ret:0x%08X",ret));
                LogFilter.e(LOG_TAG,param.toString());
                break;
            }
            // Attach is enabled and the input format is set only after a successful initialize.
            mMorphoPanoramaGP3Thread.setAttachEnabled(true);
            mMorphoPanoramaGP3Thread.setInputImageFormat(param.input_format);
            mEngineInited = true;
            mEngineStatus = STATUS_ENGINE_INITED;
        }while(false);
        return ret;
    }

    @Override
    public int start(){
        // 0x80000002: engine not ready
        if(mEngineStatus<STATUS_ENGINE_INITED){
            return   0x80000002;
        }
        if(mMorphoPanoramaGP3Thread==null)
            return   0x80000002;
        int morRet = 0;
        do{
            // The status becomes STARTED even when the engine's start fails; that error is only
            // returned to the caller.
            morRet = mMorphoPanoramaGP3Thread.start(mParam.input_width,mParam.input_height);
            if(morRet != 0){
                LogFilter.e(LOG_TAG,String.format(Locale.US,"MorphoPanoramaGP3.start ret:0x%08X",morRet));
            }
            mEngineStatus = STATUS_ENGINE_STARTED;
        }while(false);

        return morRet;
    }

    @Override
    public int attach(final CaptureImage captureImage,double cur_center[], int attach_status[]) {
        // Frames are accepted only in the STARTED or ATTACHED stage; after stop, attach is refused
        // until a new init and start.
        if(mEngineStatus<STATUS_ENGINE_STARTED){
            return   0x80000002;
        }
        if(mEngineStatus>=STATUS_ENGINE_STOPING){
            return   0x80000002;
        }
        if(mMorphoPanoramaGP3Thread==null)
            return   0x80000002;

        // Draining sensor data before attaching means the gyroscope samples gathered since the
        // previous attach go with this frame.
        if(mGyroscope != null){
            setSensorFusionValue();
        }

        int ret = 0;
        do {
            ByteBuffer buffer[] = captureImage.getByteBuffer();
            int row_stride[] = captureImage.getRowStride();
            int pixel_stride[] = captureImage.getPixelStride();

            // A null buffer array returns before any preview work or callback.
            if(buffer == null){
                return 0xC0000000;
            }
            //端末の回転によって、プレビューサイズを変更
            if(!mPreviewBitmapInit)
            {
                LogFilter.i(LOG_TAG,"InitParam---->"+mParam.toString());
                // The engine draws into this ARGB_8888 bitmap once setPreviewImageSize hands it
                // over; a failure there is only logged and the bitmap is still marked created.
                mPreviewBitmap = Bitmap.createBitmap(mParam.preview_img_width, mParam.preview_img_height, Bitmap.Config.ARGB_8888);

                LogFilter.i(LOG_TAG,"mPreviewBitmap created");

                ret = mMorphoPanoramaGP3Thread.setPreviewImageSize(mParam.preview_img_width,mParam.preview_img_height,mPreviewBitmap);
                if(ret != 0){
                    Log.w(LOG_TAG, "Failed to setPreviewImage, error code = " + ret);
                }

                mPreviewBitmapInit = true;
            }

            if(LogFilter.I) {
                if (!mPreviewBitmapInit)
                    LogFilter.i(LOG_TAG, "attach image size ---->width:" + captureImage.getWidth() + ", height:" + captureImage.getHeight());
            }

            // Planes 0, 1 and 2 are passed with their row and pixel strides, so the capture must
            // supply at least three planes; the null arguments leave optional engine inputs unset.
            ret = mMorphoPanoramaGP3Thread.attach(buffer[0],buffer[1],buffer[2],row_stride[0],row_stride[1],row_stride[2],pixel_stride[0],pixel_stride[1],pixel_stride[2],null,
                    cur_center, null, null, attach_status);
            if(ret != 0){
                LogFilter.e(LOG_TAG,String.format(Locale.US,"MorphoPanoramaGP3.attach ret:0x%08X",ret));
                break;
            }

        } while (false);

        // The preview is reported only after a successful attach, while the direction is reported
        // on every call, so mFrameCallback must have been set by init.
        if(ret == 0){
            mFrameCallback.onPreviewUpdate(mPreviewBitmap,mParam.preview_img_width,mParam.preview_img_height);
        }
        mFrameCallback.onDirectionUpdate(getDirection());
        // The method returns 0 and moves to ATTACHED even when the engine's attach failed; that
        // failure appears only in the log.
        mEngineStatus = STATUS_ENGINE_ATTACHED;
        return 0;
    }

    /**
     * Writes the raw bytes to a timestamped .yuv file under DCIM, deleting any file of that name
     * first; write errors are logged, not thrown.
     */
    private void saveYUV(byte[] data)
    {
        Log.e("YuvDebug", "保存YUV");
        String dirPath = "/storage/emulated/0/DCIM/";
        File f = new File(dirPath + System.currentTimeMillis() + ".yuv");

        if (f.exists()) {
            f.delete();
        }

        FileOutputStream out;
        try {
            out = new FileOutputStream(f);
            out.write(data);
            out.flush();
            out.close();
            Log.i("YuvDebug", "YUV已经保存");
        } catch (FileNotFoundException e1) {
            Log.i("YuvDebug", "YUV保存失败", e1);
        } catch (IOException e1) {
            Log.i("YuvDebug", "YUV保存失败2", e1);
        }
    }


    /**
     * Ends without requiring a full 360 degrees; a goal of 0 makes the three-argument stop ignore
     * the goal.
     */
    @Override
    public int stop(final OnResultCallback onResultCallback){
        return stop(onResultCallback,END_MODE_NOT_MAKE_360, 0);
    }

    @Override
    public int stop(final OnResultCallback onResultCallback,  final double goal_angle){
        // Keeps END_MODE_NOT_MAKE_360 and passes the goal through, which is used only when it is
        // above 0.
        return stop(onResultCallback,END_MODE_NOT_MAKE_360, goal_angle);
    }

    @Override
    public int stop(final OnResultCallback onResultCallback, int unfinished_mode, double goal_angle){
        if(mMorphoPanoramaGP3Thread==null)
            return   0x80000002;

        mEngineStatus = STATUS_ENGINE_STOPING;
        int ret = 0;
        do {
            int width = 0;
            int height = 0;
            int imgSize = 0;

            Rect rect = new Rect();
            int rectArray[] = new int[4];
            if(goal_angle > 0){
                // end fills rectArray with the clipping rectangle as left, top, right, bottom.
                ret = mMorphoPanoramaGP3Thread.end(rectArray, unfinished_mode,goal_angle, null);
            }else{
                ret = mMorphoPanoramaGP3Thread.end(rectArray, END_MODE_NOT_MAKE_360, 0, null);
            }
            // An end failure is only logged and output creation still goes ahead.
            if(ret != 0){
                LogFilter.e(LOG_TAG,String.format(Locale.US,"MorphoPanoramaGP3.end ret:0x%08X",ret));
            }


            if (mEngineStatus >= STATUS_ENGINE_ATTACHED) {
                rect.set(rectArray[0], rectArray[1], rectArray[2], rectArray[3]);
                Log.i("yyyy","rectArray[0]->"+rectArray[0]+", rectArray[1]->"+rectArray[1]+", rectArray[2]->"+rectArray[2]+","+"rectArray[3]->"+rectArray[3]);
                ret = mMorphoPanoramaGP3Thread.createOutputImage(rect);
                if(ret != 0){
                    LogFilter.e(LOG_TAG,String.format(Locale.US,"MorphoPanoramaGP3.createOutputImage ret:0x%08X",ret));
                }



                // Example: a rectangle of (0, 0, 4000, 1000) gives a 4000 by 1000 image.
                width = rect.right - rect.left;
                height = rect.bottom - rect.top;
                Log.w(LOG_TAG, " getClippingRect width = " + width + ", height = " + height);

                // An empty rectangle returns Integer.MIN_VALUE without a result callback, but the
                // status still moves to STOPED so finish is allowed.
                if(width <=0  || height<=0){
                    mPreviewBitmapInit = false;
                    mEngineStatus = STATUS_ENGINE_STOPED;
                    ret = Integer.MIN_VALUE;
                    return ret;
                }

                // YUV 4:2:0 holds 1.5 bytes per pixel: 4000 by 1000 gives 6,000,000 bytes; integer
                // division rounds down for odd sizes, so 3 by 3 gives 13.
                imgSize = width * height * 3 / 2;

                byte[] outputImage = new byte[imgSize];

                ret = mMorphoPanoramaGP3Thread.getOutputImage(outputImage,rect);
                Log.w(LOG_TAG, " getOutputImage ret = " + ret);

                if(ret == 0 && onResultCallback != null){
                    // The result is labeled NV21 only when input_format equals
                    // "YVU420_SEMIPLANAR", and NV12 for any other format.
                    onResultCallback.onDataAvailable(outputImage, ("YVU420_SEMIPLANAR".equals(mParam.input_format)) ? MorphoPanoramaImageFormat.ImageType.NV21:MorphoPanoramaImageFormat.ImageType.NV12,width,height);
                }
            }
        } while (false);


        // With a non-empty rectangle stop returns 0 whatever end, createOutputImage or
        // getOutputImage returned.
        mPreviewBitmapInit = false;
        mEngineStatus = STATUS_ENGINE_STOPED;
        return 0;
    }

    @Override
    public int finish() {
        // Example: a second finish passes this check, since FINISHED is above STOPED, and is
        // refused by the null thread check below.
        if(mEngineStatus<STATUS_ENGINE_STOPED){
            return   0x80000002;
        }
        if(mMorphoPanoramaGP3Thread==null)
            return   0x80000002;



        // ■_ライブビュー回転時対応
        if(mPreviewBitmap != null){
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
            LogFilter.i(LOG_TAG,"mPreviewBitmap.recycle() and set null");
        }
        Log.w(LOG_TAG,"finish");

        int ret = 0;
        do {
            // Native output info and the engine are released first, then the sensor listener and
            // sensor fusion, then the engine thread and the sensor thread. Afterward getVersion and
            // getOutputImageSize use the null thread field without a check.
            ret = mMorphoPanoramaGP3Thread.deleteNativeOutputInfo();
            if(ret != 0){
                LogFilter.e(LOG_TAG,String.format(Locale.US,"MorphoPanoramaGP3.deleteNativeOutputInfo ret:0x%08X",ret));
            }
        // This result replaces the deleteNativeOutputInfo result, so finish returns only the
        // engine's finish status.
        ret = mMorphoPanoramaGP3Thread.finish(true);
        if(ret != 0){
            LogFilter.e(LOG_TAG,String.format(Locale.US,"MorphoPanoramaGP3.finish ret:0x%08X",ret));
        }
        // Sensor fusion exists only when a gyroscope was found, so it is released under the same
        // check.
        if(mGyroscope != null){
            unregisterGyroscopeListener();
            mSensorFusion.release();
            mSensorFusion  = null;
        }
        mMorphoPanoramaGP3Thread.terminate();
        mMorphoPanoramaGP3Thread = null;
            // 停掉内部的线程
        try {
                // Quitting the sensor thread stops event delivery; exceptions are logged so finish
                // still reaches FINISHED.
                mSensorThread.quitSafely();
                mSensorThread.interrupt();
                mHandler.getLooper().quitSafely();
        }catch (Exception e){
                LogFilter.e(LOG_TAG,e.getMessage());
        }
        mEngineInited = false;
        }while(false);
        mPreviewBitmapInit = false;
        // From FINISHED the next init recreates both threads and returns the status to INITED.
        mEngineStatus = STATUS_ENGINE_FINISHED;
        return ret;
    }

    @Override
    public String getVersion(){
        return mMorphoPanoramaGP3Thread.getVersion();
    }


    @Override
    public int getOutputImageSize(int output_size[]){
        return mMorphoPanoramaGP3Thread.getOutputImageSize(output_size);
    }



    /**
     * Read after every attach and passed to onDirectionUpdate.
     */
    private int getDirection() {
        return mMorphoPanoramaGP3Thread.getDirection();
    }


    /**
     * Runs on the sensor thread for each event and only buffers the sample; setSensorFusionValue
     * drains the buffer on the attach caller's thread.
     */
    private void setSensorData(SensorEvent event){
        if (mGyroscope != null){
            if(mSensorFusion != null) {
                mSensorFusion.setSensorData(event);
            }
        }
    }

    /**
     * Sends nothing when sensor_mode is 0; for mode 1 or 2 it sends the gyroscope list, for mode 5
     * the latest rotation vector, and for any other mode it only clears the buffer.
     */
    private void setSensorFusionValue(){
        if (mSensorFusion != null && mParam.sensor_mode != 0) {
            // Generate measurement data.
            int ret = mSensorFusion.createSensorMatrix();
            if(ret != 0){
                LogFilter.e(LOG_TAG,String.format(Locale.US,"SensorFusion.getSensorMatrix error ret:0x%08X",ret));
            }

            // Get measurement data stocked in MRP
            ArrayList<ArrayList<com.galvetec.core.MorphoSensorFusion.SensorData>> stock_data = mSensorFusion.getData();
            // It send to SDK.
            if (mParam.sensor_mode == 1 || mParam.sensor_mode == 2) {
                long attachNum = mMorphoPanoramaGP3Thread.getAttachCount();
                // index 0: gyroscope data
                int size = stock_data.get(0).size();
                // Example: on the first attach the count is 0, so the buffered samples are not
                // sent and clearData below drops them.
                if (size > 0 && attachNum > 0) {
                    ret= mMorphoPanoramaGP3Thread.setGyroscopeData(stock_data.get(0).toArray(new com.galvetec.core.MorphoSensorFusion.SensorData[size]));
                    if (ret != 0) {
                        LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.setGyroscopeData error ret:0x%08X", ret));
                    }
                }
            }
            // カメラと３軸誤差補正
            else if (mParam.sensor_mode == 5) {
                // index 3: rotation vector data
                int size = stock_data.get(3).size();
                // Only the newest rotation vector sample is sent; older ones are dropped by
                // clearData.
                if (size > 0) {
                    com.galvetec.core.MorphoSensorFusion.SensorData rvData = stock_data.get(3).get(size - 1);

                    double[] rotMat = rvData.mValues;
                    ret = mMorphoPanoramaGP3Thread.setRotationVector(rotMat);
                    if (ret != 0) {
                        LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.setRotationVector error ret:0x%08X", ret));
                    }
                }
            }

            // Clearing after each send keeps the next attach limited to samples that arrive after
            // this one.
            mSensorFusion.clearData();
        }
    }

    /**
     * Accuracy changes are ignored; every reading goes to setSensorData.
     */
    class SensorEventListenerImpl implements SensorEventListener {


        @Override
        public void onSensorChanged(SensorEvent event) {
            setSensorData(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * SENSOR_DELAY_FASTEST with mHandler makes callbacks run on the sensor thread rather than the
     * main thread.
     */
    private void registerGyroscopeListener() {
        if (mGyroscope != null && mSensorManager != null) {
            mSensorManager.registerListener(mSensorEventListener, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST,mHandler);
        }
    }

    /**
     * Unregisters the listener from every sensor; exceptions are printed, not rethrown, so finish
     * carries on.
     */
    private void unregisterGyroscopeListener() {
        if (mGyroscope != null && mSensorManager != null) {
            try{
                mSensorManager.unregisterListener(mSensorEventListener);
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
    }
}
