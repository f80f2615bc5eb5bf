/*
 * Runs a MorphoPanoramaGP3 engine on its own thread and turns most engine calls into blocking
 * requests made from another thread. Each request method stores its arguments in a dedicated
 * parameter object. processAndWait then puts an Api value into a one-slot request queue and
 * blocks. run takes that value, calls the matching engine method with the stored arguments and
 * posts the int result to a one-slot result queue. The thread must be started with the no-argument
 * Thread.start before the first request, and terminate ends the loop and joins it; the remaining
 * methods call the engine or its static helpers directly on the caller's thread.
 */
package com.galvetec.app.sdk.pg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import com.galvetec.app.sdk.CaptureImage;
import com.galvetec.app.sdk.InitParam;
import com.galvetec.core.MorphoPanoramaGP3;
import com.galvetec.core.MorphoSensorFusion;
import com.galvetec.core.SensorInfoManager;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * MorphoPanoramaGP3スレッド版クラス
 */
public class MorphoPanoramaGP3Thread extends Thread {

	/**
	 * Created once per instance; run drives it for queued requests, while the pass-through methods
	 * further down call it directly from whatever thread invokes them.
	 */
	private MorphoPanoramaGP3 mMorphoPanoramaGP;
	public MorphoPanoramaGP3Thread() {
		mMorphoPanoramaGP = new MorphoPanoramaGP3();
	}

	/**
	 * Request codes carried by mApiQueue; run maps each code to one engine call, except None and
	 * Terminate, which have no case and so post a result of 0.
	 */
	private enum Api {
			None,
			Terminate,
			Initialize,
			Finish,
			Start,
			Attach,
			End,
			SetPreviewImageSize,
			SetCalcseamPixnum,
			SetInitialRotationByGravity,
			SetUseDeform,
			SetUseLuminanceCorrection,
			SetSeamsearchRatio,
			SetGyroscopeData,
			SetRotationVector,
			SavePanorama360,
			SavePanorama360FD,
			PreparePanorama360,
			SetProjectionMode,
			SetAspectRatioGain,
			SetRunParams,
	}

	/**
	 * Boxes the engine's int return code so it can travel through mResultQueue back to the waiting
	 * caller.
	 */
	private class EngineResult {
		int result;
		EngineResult(int aResult) {
			result = aResult;
		}
	}
	/**
	 * Holds at most one pending request. Parameter fields are written before the put and read by
	 * the worker after its take, and a BlockingQueue insertion happens-before the matching
	 * removal, so the worker sees the values the caller stored.
	 */
	private BlockingQueue<Api> mApiQueue = new LinkedBlockingQueue<Api>(1);
	/**
	 * Carries the worker's return code back to the caller blocked in waitProcessing.
	 */
	private BlockingQueue<EngineResult> mResultQueue = new LinkedBlockingQueue<EngineResult>(1);

	/**
	 * Posts Terminate without waiting for its result, then blocks in join until run leaves its
	 * loop; process adds Terminate only if the request slot is empty at that moment.
	 */
	public void terminate() {
		process(Api.Terminate);
		try {
			// join returns at once if this thread was never started, because isAlive is false.
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Api api;
		while(true) {
			int engineResult = 0;
			try {
				// Blocks until a request arrives; if the worker is interrupted here, run returns
				// immediately without posting any result.
				api = mApiQueue.take();
			}catch(Exception e) {
				return;
			}
			// Each case reads only its own parameter object, which the public method filled before
			// queuing the code.
			switch(api) {
			case Initialize:
				engineResult = mMorphoPanoramaGP.initialize(mInitializeParam.param);
				break;
			case Finish:
				engineResult = mMorphoPanoramaGP.finish();
				break;
			case Start:
				engineResult = mMorphoPanoramaGP.start(mStartParam.width, mStartParam.height);
				break;
			case Attach:
				// cur_center and attach_status are array references, so anything the engine writes
				// into them is visible to the caller once attach returns.
				engineResult = mMorphoPanoramaGP.attach(mAttachParam.yBuffer, mAttachParam.uBuffer, mAttachParam.vBuffer, mAttachParam.yRowStride, mAttachParam.uRowStride, mAttachParam.vRowStride, mAttachParam.yPixelStride, mAttachParam.uPixelStride, mAttachParam.vPixelStride, mAttachParam.cur_center, mAttachParam.attach_status);
				break;
			case End:
				engineResult = mMorphoPanoramaGP.end(mEndParam.rect, mEndParam.mode, mEndParam.hw_degree);
				break;
			case SetPreviewImageSize:
				engineResult = mMorphoPanoramaGP.setPreviewImageSize(mSetPreviewImageParam.width, mSetPreviewImageParam.height, mSetPreviewImageParam.bitmap);
				break;
			case SetCalcseamPixnum:
				engineResult = mMorphoPanoramaGP.setCalcseamPixnum(mSetCalcseamPixnumParam.pixnum);
				break;
			case SetInitialRotationByGravity:
				engineResult = mMorphoPanoramaGP.setInitialRotationByGravity(mSetInitialRotationByGravityParam.x, mSetInitialRotationByGravityParam.y, mSetInitialRotationByGravityParam.z);
				break;
			case SetUseDeform:
				engineResult = mMorphoPanoramaGP.setUseDeform(mSetUseDeformParam.use);
				break;
			case SetUseLuminanceCorrection:
				engineResult = mMorphoPanoramaGP.setUseLuminanceCorrection(mSetUseLuminanceCorrectionParam.use);
				break;
			case SetSeamsearchRatio:
				engineResult = mMorphoPanoramaGP.setSeamsearchRatio(mSetSeamsearchRatioParam.val);
				break;
			case SetGyroscopeData:
				engineResult = mMorphoPanoramaGP.setGyroscopeData(mSetGyroscopeDataParam.sensor_data);
				break;
			case SetRotationVector:
				engineResult = mMorphoPanoramaGP.setRotationVector(mSetRotationVectorParam.val);
				break;
			case SavePanorama360:
				// The path and descriptor saves share mSavePanorama360Param; the Api code alone
				// decides whether path or fd reaches the engine, and the other field may still
				// hold a value from an earlier call.
				engineResult = mMorphoPanoramaGP.savePanorama360(mSavePanorama360Param.width, mSavePanorama360Param.height, mSavePanorama360Param.path, mSavePanorama360Param.first_date, mSavePanorama360Param.last_date, mSavePanorama360Param.addMargin, mSavePanorama360Param.galleryInfoData, mSavePanorama360Param.useEndStatus);
				break;
			case SavePanorama360FD:
				engineResult = mMorphoPanoramaGP.savePanorama360(mSavePanorama360Param.width, mSavePanorama360Param.height, mSavePanorama360Param.fd, mSavePanorama360Param.first_date, mSavePanorama360Param.last_date, mSavePanorama360Param.addMargin, mSavePanorama360Param.galleryInfoData, mSavePanorama360Param.useEndStatus);
				break;
			case PreparePanorama360:
				engineResult = mMorphoPanoramaGP.preparePanorama360(mPreparePanorama360Param.width, mPreparePanorama360Param.height, mPreparePanorama360Param.first_date, mPreparePanorama360Param.last_date, mPreparePanorama360Param.addMargin, mPreparePanorama360Param.galleryInfoData);
				break;
			case SetProjectionMode:
				engineResult = mMorphoPanoramaGP.setProjectionMode(mSetProjectionModeParam.mode);
				break;
			case SetAspectRatioGain:
				engineResult = mMorphoPanoramaGP.setAspectRatioGain(mSetAspectRatioGainParam.val);
				break;
			case SetRunParams:
				// SetRunParams passes the engine the same InitParam that initialize last stored.
				engineResult = mMorphoPanoramaGP.setRunParams(mInitializeParam.param);
				break;
			}
			// Every request, Terminate included, posts exactly one result. add throws if the queue
			// is full, so each result must be taken before the next one is posted. processAndWait
			// does this for every request it sends, after dropping a result left there by a wait
			// that was interrupted.
			mResultQueue.add(new EngineResult(engineResult));
			// Terminate leaves the loop only after its result has been posted, so run returns and
			// the join in terminate can complete.
			if(api == Api.Terminate) {
				break;
			}
		}
	}
	/**
	 * Adds the request only when the slot is empty, because add on a full LinkedBlockingQueue
	 * throws IllegalStateException; when the slot is occupied, nothing is added.
	 */
	private void process(Api api) {
		if(mApiQueue.isEmpty())
		{
			mApiQueue.add(api);
		}
	}
	/**
	 * clear must run before process: once the request is queued the worker may post its result at
	 * any moment, and a clear after that could discard the answer this caller is about to take.
	 */
	private int processAndWait(Api api) {
		mResultQueue.clear();
		process(api);
		return waitProcessing();
	}

	/**
	 * Blocks until run posts a result and returns its code; if the wait itself is interrupted, the
	 * stack trace is printed and -1 is returned instead.
	 */
	private int waitProcessing() {
		EngineResult result;
		try {
			result = mResultQueue.take();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return result.result;
	}

	private class InitializeParam {
		public InitParam param;
	}
	private InitializeParam mInitializeParam = new InitializeParam();
	/**
	 * Stores param where both the Initialize and SetRunParams cases read it, then waits for the
	 * engine's code.
	 */
	public int initialize(InitParam param) {
		mInitializeParam.param = param;
		return processAndWait(Api.Initialize);
	}


	private class StartParam {
		public int width;
		public int height;
	}
	private StartParam mStartParam = new StartParam();
	/**
	 * Overloads Thread.start with two ints: it queues a Start request for the given width and
	 * height and does not start this thread, which still needs the no-argument start.
	 */
	public int start(int width, int height) {
		mStartParam.width = width;
		mStartParam.height = height;
		return processAndWait(Api.Start);
	}


	private class AttachParam {
		ByteBuffer yBuffer;
		ByteBuffer uBuffer;
		ByteBuffer vBuffer;
		int yRowStride;
		int uRowStride;
		int vRowStride;
		int yPixelStride;
		int uPixelStride;
		int vPixelStride;
		SensorInfoManager sensorInfoManager;
		double[] cur_center;
		int[] attach_status;
		Context context;
		Object instance;
	}
	private AttachParam mAttachParam = new AttachParam();
	/**
	 * Called directly on the caller's thread, bypassing the request queue.
	 */
	public String getVersion() {
		return mMorphoPanoramaGP.getVersion();
	}

	/**
	 * Copies the arguments into mAttachParam and blocks until the worker has run the engine
	 * attach; run forwards the three plane buffers, their row and pixel strides, cur_center and
	 * attach_status.
	 */
	public int attach(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int yRowStride, int uRowStride, int vRowStride,
					  int yPixelStride, int uPixelStride, int vPixelStride, SensorInfoManager sensorInfoManager, double[] cur_center, Context context, Object instance, int[] attach_status) {
		mAttachParam.yBuffer = yBuffer;
		mAttachParam.uBuffer = uBuffer;
		mAttachParam.vBuffer = vBuffer;
		mAttachParam.yRowStride = yRowStride;
		mAttachParam.uRowStride = uRowStride;
		mAttachParam.vRowStride = vRowStride;
		mAttachParam.yPixelStride = yPixelStride;
		mAttachParam.uPixelStride = uPixelStride;
		mAttachParam.vPixelStride = vPixelStride;
		mAttachParam.sensorInfoManager = sensorInfoManager;
		mAttachParam.cur_center = cur_center;
		mAttachParam.context = context;
		mAttachParam.instance = instance;
		mAttachParam.attach_status = attach_status;
		return processAndWait(Api.Attach);
	}

	private class EndParam {
		public int[] rect;
		public int mode;
		public double hw_degree;
		public Object instance;
	}
	private EndParam mEndParam = new EndParam();
	/**
	 * Fills mEndParam and waits; run passes rect, mode and hw_degree to the engine end call.
	 */
	public int end(int[] rect, int mode, double hw_degree, Object instance) {
		mEndParam.mode = mode;
		mEndParam.hw_degree = hw_degree;
		mEndParam.instance = instance;
		mEndParam.rect = rect;
		return processAndWait(Api.End);
	}
	private class FinishParam {
		public boolean delete;
	}
	private FinishParam mFinishParam = new FinishParam();
	/**
	 * Blocks until the worker's engine finish call returns its code.
	 */
	public int finish(boolean delete) {
		mFinishParam.delete = delete;
		return processAndWait(Api.Finish);
	}

	/**
	 * Runs on the caller's thread, not through the queue, so it does not wait for a request the
	 * worker is executing.
	 */
	public int deleteObject() {
		return mMorphoPanoramaGP.deleteObject();
	}

	public float getAttachAve() {
		return -1F;
	}

	public float getAttachStandardDeviation() {
		return -1F;
	}

	public float getAttachFps() {
		return -1F;
	}

	/**
	 * Direct engine call on the caller's thread; output_image is filled by the engine before the
	 * code is returned.
	 */
	public int getImage(byte[] output_image, Rect rect) {
		return mMorphoPanoramaGP.getImage(output_image, rect);
	}

	public String getInputImageFormat() {
		return mMorphoPanoramaGP.getInputImageFormat();
	}

	public int setInputImageFormat(String format) {
		return mMorphoPanoramaGP.setInputImageFormat(format);
	}

	public long getAttachCount() {
		return mMorphoPanoramaGP.getAttachCount();
	}

	public void enableSaveInputImages(String path, boolean raw) {
	}

	public void enableSaveInputImages(String path, boolean raw, int num) {
	}

	public void disableSaveInputImages() {
	}

	public String getInputFolderPath() {
		return "";
	}

	public double getGain(Image image) {
		return mMorphoPanoramaGP.getGain(image);
	}

	public int getDirection() {
		return mMorphoPanoramaGP.getDirection();
	}

	public int getEndStatus() {
		return -1;
	}
	public int getOutputImageSize(int[] size) {
		return mMorphoPanoramaGP.getOutputImageSize(size);
	}

	public int getOutputImage(byte[] output_image, Rect rect) {
		return mMorphoPanoramaGP.getOutputImage(output_image, rect);
	}

	public MorphoPanoramaGP3.GravityParam getLastGravity() {
		return null;
	}

	/**
	 * The static helpers here forward to MorphoPanoramaGP3's static methods and need neither an
	 * instance nor a running worker thread.
	 */
	static public int getFD(FileDescriptor fd) {
		return MorphoPanoramaGP3.getFD(fd);
	}

	public int saveLog(String path, String log, Object instance) {
		return -1;
	}

	static public int renderByteBuffer(ByteBuffer buffer, CaptureImage srcImage) {
		return MorphoPanoramaGP3.renderByteBuffer(buffer, srcImage);
	}

	static public int renderByteArrayForEncoder(byte[] buffer, CaptureImage srcImage) {
		return MorphoPanoramaGP3.renderByteArrayForEncoder(buffer, srcImage);
	}

	static public int yuv2Bitmap8888(byte[] data, int src_width, int src_height, Bitmap dst, int rotate) {
		return MorphoPanoramaGP3.yuv2Bitmap8888(data, src_width, src_height, dst, rotate);
	}

	public int getRotatedSmallImage(byte[] output_image, Rect rect, int shrink_ratio, int angle) {
		return -1;
	}

	static public int yvu2Bitmap8888(byte[] data, int src_width, int src_height, Bitmap dst, int rotate) {
		return MorphoPanoramaGP3.yvu2Bitmap8888(data, src_width, src_height, dst, rotate);
	}

	public int createNativeOutputInfo() {
		return mMorphoPanoramaGP.createNativeOutputInfo();
	}

	public int deleteNativeOutputInfo() {
		return mMorphoPanoramaGP.deleteNativeOutputInfo();
	}

	/**
	 * Direct engine call like the other output-info methods; none of them go through the request
	 * queue.
	 */
	public int createOutputImage(Rect rect) {
		return mMorphoPanoramaGP.createOutputImage(rect);
	}

	public int savePanorama360Delay(String path, boolean use_wdr2, int endStatus, boolean useEndStatus) {
		return -1;
	}


	public int savePanorama360Delay(FileDescriptor fd, boolean use_wdr2, int endStatus, boolean useEndStatus) {
		return -1;
	}

	static public int saveNotPanorama(CaptureImage captureImage, FileDescriptor fd) {
		return MorphoPanoramaGP3.saveNotPanorama(captureImage, fd);
	}

	static public int saveNotPanorama(CaptureImage captureImage, String path) {
		return MorphoPanoramaGP3.saveNotPanorama(captureImage, path);
	}

	static public int convertSensorDataFile(String dirPath, String filename, Object instance) {
		return MorphoPanoramaGP3.convertSensorDataFile(dirPath, filename, instance);
	}

	/**
	 * Called directly rather than queued, so it takes effect without waiting for any request in
	 * progress to finish.
	 */
	public void setAttachEnabled(boolean enabled) {
		mMorphoPanoramaGP.setAttachEnabled(enabled);
	}


	private class UpdatePreviewImageParam {
		public Bitmap output_image;
	}
	private UpdatePreviewImageParam mUpdatePreviewImageParam = new UpdatePreviewImageParam();

	private class SetPreviewImageParam {
		public int width;
		public int height;
		public Bitmap bitmap;
	}
	private SetPreviewImageParam mSetPreviewImageParam = new SetPreviewImageParam();
	/**
	 * The bitmap reference is handed to the engine on the worker thread, and this call returns
	 * only after that engine call has finished.
	 */
	public int setPreviewImageSize(int width, int height, Bitmap bitmap) {
		mSetPreviewImageParam.width = width;
		mSetPreviewImageParam.height = height;
		mSetPreviewImageParam.bitmap = bitmap;
		return processAndWait(Api.SetPreviewImageSize);
	}

	private class GetClippingRectParam {
		public Rect rect;
	}
	private GetClippingRectParam mGetClippingRectParam = new GetClippingRectParam();

	private class SetShrinkRatioParam {
		public double shrink_ratio;
	}
	private SetShrinkRatioParam mSetShrinkRatioParam = new SetShrinkRatioParam();

	private class SetCalcseamPixnumParam {
		public int pixnum;
	}
	private SetCalcseamPixnumParam mSetCalcseamPixnumParam = new SetCalcseamPixnumParam();
	/**
	 * Each setter follows one pattern: write its single field, then block in processAndWait until
	 * the engine returns its code.
	 */
	public int setCalcseamPixnum(int pixnum) {
		mSetCalcseamPixnumParam.pixnum = pixnum;
		return processAndWait(Api.SetCalcseamPixnum);
	}

	private class SetInitialRotationByGravityParam {
		public double x;
		public double y;
		public double z;
	}
	private SetInitialRotationByGravityParam mSetInitialRotationByGravityParam = new SetInitialRotationByGravityParam();
	/**
	 * Gravity components are forwarded unchanged, in x, y, z order, to the engine call on the
	 * worker.
	 */
	public int setInitialRotationByGravity(double x, double y, double z) {
		mSetInitialRotationByGravityParam.x = x;
		mSetInitialRotationByGravityParam.y = y;
		mSetInitialRotationByGravityParam.z = z;
		return processAndWait(Api.SetInitialRotationByGravity);
	}

	private class SetUseDeformParam {
		public boolean use;
	}
	private SetUseDeformParam mSetUseDeformParam = new SetUseDeformParam();
	public int setUseDeform(boolean use) {
		mSetUseDeformParam.use = use;
		return processAndWait(Api.SetUseDeform);
	}

	private class SetUseLuminanceCorrectionParam {
		public boolean use;
	}
	private SetUseLuminanceCorrectionParam mSetUseLuminanceCorrectionParam = new SetUseLuminanceCorrectionParam();
	public int setUseLuminanceCorrection(boolean use) {
		mSetUseLuminanceCorrectionParam.use = use;
		return processAndWait(Api.SetUseLuminanceCorrection);
	}

	private class SetSeamsearchRatioParam {
		public double val;
	}
	private SetSeamsearchRatioParam mSetSeamsearchRatioParam = new SetSeamsearchRatioParam();
	public int setSeamsearchRatio(double val) {
		mSetSeamsearchRatioParam.val = val;
		return processAndWait(Api.SetSeamsearchRatio);
	}

	private class SetZrotationCoeffParam {
		public double val;
	}
	private SetZrotationCoeffParam mSetZrotationCoeffParam = new SetZrotationCoeffParam();


	private class SetDrawThresholdParam {
		public double val;
	}
	private SetDrawThresholdParam mSetDrawThresholdParam = new SetDrawThresholdParam();

	private class SetGyroscopeDataParam {
		public MorphoSensorFusion.SensorData [] sensor_data;
	}
	private SetGyroscopeDataParam mSetGyroscopeDataParam = new SetGyroscopeDataParam();
	/**
	 * Only the array reference is stored; the worker reads it after the handoff, so the contents
	 * should stay unchanged until this call returns.
	 */
	public int setGyroscopeData(MorphoSensorFusion.SensorData [] sensor_data) {
		mSetGyroscopeDataParam.sensor_data = sensor_data;
		return processAndWait(Api.SetGyroscopeData);
	}

	private class SetRotationVectorParam {
		public double [] val;
	}
	private SetRotationVectorParam mSetRotationVectorParam = new SetRotationVectorParam();
	/**
	 * Same handoff as the gyroscope data: the array reference is passed through unchanged and read
	 * on the worker thread.
	 */
	public int setRotationVector(double [] val) {
		mSetRotationVectorParam.val = val;
		return processAndWait(Api.SetRotationVector);
	}

	private class SetUnsharpStrengthParam {
		public int strength;
	}
	private SetUnsharpStrengthParam mSetUnsharpStrengthParam = new SetUnsharpStrengthParam();

	private class SetAovGainParam {
		public double val;
	}
	private SetAovGainParam mSetAovGainParam = new SetAovGainParam();

	private class SetRotationRatioParam {
		public double val;
	}
	private SetRotationRatioParam mSetRotationRatioParam = new SetRotationRatioParam();

	private class SetSensorUseModeParam {
		public int mode;
	}
	private SetSensorUseModeParam mSetSensorUseModeParam = new SetSensorUseModeParam();

	private class SetNoiseReductionParamParam {
		public int val;
	}
	private SetNoiseReductionParamParam mSetNoiseReductionParamParam = new SetNoiseReductionParamParam();

	private class SetDistortionCorrectionParamParam {
		public double val1;
		public double val2;
		public double val3;
		public double val4;
	}
	private SetDistortionCorrectionParamParam mSetDistortionCorrectionParamParam = new SetDistortionCorrectionParamParam();

	private class SetMotionDetectionModeParam {
		public int mode;
	}
	private SetMotionDetectionModeParam mSetMotionDetectionModeParam = new SetMotionDetectionModeParam();

	private class SavePanorama360Param {
		public int width;
		public int height;
		public String path;
		public FileDescriptor fd;
		public String first_date;
		public String last_date;
		public boolean addMargin;
		MorphoPanoramaGP3.GalleryInfoData galleryInfoData;
		boolean useEndStatus;
	}
	private SavePanorama360Param mSavePanorama360Param = new SavePanorama360Param();

	/**
	 * Path variant: only path is set among the destinations, fd keeps whatever an earlier
	 * descriptor call stored, and the SavePanorama360 code tells run to use path.
	 */
	public int savePanorama360(int width, int height, String path, String first_date, String last_date, boolean addMargin, MorphoPanoramaGP3.GalleryInfoData galleryInfoData, boolean useEndStatus) {
		mSavePanorama360Param.width = width;
		mSavePanorama360Param.height = height;
		mSavePanorama360Param.path = path;
		mSavePanorama360Param.first_date = first_date;
		mSavePanorama360Param.last_date = last_date;
		mSavePanorama360Param.addMargin = addMargin;
		mSavePanorama360Param.galleryInfoData = galleryInfoData;
		mSavePanorama360Param.useEndStatus = useEndStatus;
		return processAndWait(Api.SavePanorama360);
	}


	/**
	 * Descriptor variant: sets fd and leaves path from any earlier call; the SavePanorama360FD
	 * code makes run choose the engine overload that takes a FileDescriptor.
	 */
	public int savePanorama360(int width, int height, FileDescriptor fd, String first_date, String last_date, boolean addMargin, MorphoPanoramaGP3.GalleryInfoData galleryInfoData, boolean useEndStatus) {
		mSavePanorama360Param.width = width;
		mSavePanorama360Param.height = height;
		mSavePanorama360Param.fd = fd;
		mSavePanorama360Param.first_date = first_date;
		mSavePanorama360Param.last_date = last_date;
		mSavePanorama360Param.addMargin = addMargin;
		mSavePanorama360Param.galleryInfoData = galleryInfoData;
		mSavePanorama360Param.useEndStatus = useEndStatus;
		return processAndWait(Api.SavePanorama360FD);
	}

	private class PreparePanorama360Param {
		public int width;
		public int height;
		public String first_date;
		public String last_date;
		public boolean addMargin;
		MorphoPanoramaGP3.GalleryInfoData galleryInfoData;
	}
	private PreparePanorama360Param mPreparePanorama360Param = new PreparePanorama360Param();
	/**
	 * Uses the same size, date, margin and gallery fields as savePanorama360, but in its own
	 * parameter object, with no destination and no end-status flag.
	 */
	public int preparePanorama360(int width, int height, String first_date, String last_date, boolean addMargin, MorphoPanoramaGP3.GalleryInfoData galleryInfoData) {
		mPreparePanorama360Param.width = width;
		mPreparePanorama360Param.height = height;
		mPreparePanorama360Param.first_date = first_date;
		mPreparePanorama360Param.last_date = last_date;
		mPreparePanorama360Param.addMargin = addMargin;
		mPreparePanorama360Param.galleryInfoData = galleryInfoData;
		return processAndWait(Api.PreparePanorama360);
	}

	private class SetProjectionModeParam {
		public int mode;
	}
	private SetProjectionModeParam mSetProjectionModeParam = new SetProjectionModeParam();
	/**
	 * The mode value is passed through as given; run forwards it to the engine setProjectionMode
	 * on the worker thread.
	 */
	public int setProjectionMode(int mode) {
		mSetProjectionModeParam.mode = mode;
		return processAndWait(Api.SetProjectionMode);
	}

	private class SetAspectRatioGainParam {
		public double val;
	}
	private SetAspectRatioGainParam mSetAspectRatioGainParam = new SetAspectRatioGainParam();
	/**
	 * Last of the queued setters: the value is stored, the request is queued, and the engine's
	 * return code comes back through mResultQueue.
	 */
	public int setAspectRatioGain(double val) {
		mSetAspectRatioGainParam.val = val;
		return processAndWait(Api.SetAspectRatioGain);
	}
}
