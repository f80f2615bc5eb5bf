package com.galvetec.app.sdk;

/**
 * Settings passed to MorphoPanoramaGP3.init. The implementation keeps this instance and changes
 * it. init sets preview_img_width and preview_img_height to 0. It also sets sensor_mode to 0 when
 * the device has no gyroscope.
 */
public class InitParam {

    public String input_format; //!< YUV420_PLANAR/YUV420_SEMIPLANAR/YUV420_SEMIPLANAR_Y_UV/RGB565
    public String output_format; //!< YUV420_PLANAR/YUV420_SEMIPLANAR/BGR565
    public int direction; //!< The attach direction
    public int input_width; //!< input image width(Size when acquired by camera)
    public int input_height; //!< input image height(Size when acquired by camera)
    public double aovx; //!< The input image horizontal angle of view[deg.]
    public double aovy; //!< The input image vertical angle of view[deg.]
    public int output_rotation; //!< Rotation of output image(0:0[deg.], 1:90[deg.] clockwise, 2:180[deg.] clockwise, 3:270[deg.] clockwise)
    /**
     * Target sweep in degrees; 360 means a full turn.
     */
    public double goal_angle = 360.;
    /**
     * init resets this and preview_img_height to 0 before handing the parameters to the engine.
     * The first attach then builds the preview Bitmap from both fields, and Bitmap.createBitmap
     * throws when either is 0.
     */
    public int preview_img_width; //!< Preview image width
    public int preview_img_height; //!< Preview image height
    public int sensor_rotation = 90; //!< The gyro sensor Rotation [deg]
    /**
     * The implementation also accepts 3, and checks for 5 when feeding sensor data. Any other
     * value leaves the sensor fusion mode as it was. Only 1 and 2 send gyroscope samples at each
     * frame.
     */
    public int sensor_mode = 1; //!< The sensor_mode(0:Not use, 1:Complementary filter, 2:Complementary filter(Auto calibration mode))
    public double shrink_ratio = 7.5; //!< The image shrink ratio[%]
    public int use_deform = 0; //!< For the front camera
    public int use_deghost = 1; //!< Use ghost reduction functions (0:OFF, 1:ON)
    public int projection_mode = 0; //!< Set projection mode(0:Cylindrical projection, 1:Spherical projection)
    public double zrotation_coeff = 0.9;//!< Set a better value for the compensation of camera Z-axis rotation
    public double draw_threshold = 0.5;//!< Set a better value for frame drawing when it has high rotation speed
    public double distortion_k1 = 0.; //!< The distortion correction coeff.
    public double distortion_k2 = 0.; //!< The distortion correction coeff.
    public double distortion_k3 = 0.; //!< The distortion correction coeff.
    public double distortion_k4 = 0.; //!< The distortion correction coeff.
    public double rotation_ratio = 1.;//!< The off-centre rotation ratio
    public double aspect_ratio_gain = 1.;//!< The drawing image near cutting coefficient
    public double aov_gain = 1.;//!< The drawing image whole vieww cutting coefficient
    public int sensor_use_mode = 1;  //!< The sensor_use_mode (0:Not use, 1:use)
    public int motion_detection_mode = 1; //!< The motion_detection_mode (0:Not use, 1:use)
    public int noiseReductionStrength = 0; //!< Noise reduction level
    public int unsharpStrength = 0; //!< Sharpness level
    public double reverse_warning = 0.5;  //!< Reverse warning
    public double reverse_error = 1.0;   //!< Reverse error
    public double too_far_warning = 0.5;  //!< Far away warning
    public double too_far_error = 1.0;   //!< Far away error
    public double fast_warning = 1.0;  //!< High-speed panning

    public InitParam(){}

    /**
     * Written to the log when engine initialization fails and on the first attach of a capture.
     */
    @Override
    public String toString() {
        return "InitParam{" +
                "input_format='" + input_format + '\'' +
                ", output_format='" + output_format + '\'' +
                ", direction=" + direction +
                ", input_width=" + input_width +
                ", input_height=" + input_height +
                ", aovx=" + aovx +
                ", aovy=" + aovy +
                ", output_rotation=" + output_rotation +
                ", goal_angle=" + goal_angle +
                ", preview_img_width=" + preview_img_width +
                ", preview_img_height=" + preview_img_height +
                ", sensor_rotation=" + sensor_rotation +
                ", sensor_mode=" + sensor_mode +
                ", shrink_ratio=" + shrink_ratio +
                ", use_deform=" + use_deform +
                ", use_deghost=" + use_deghost +
                ", projection_mode=" + projection_mode +
                ", zrotation_coeff=" + zrotation_coeff +
                ", draw_threshold=" + draw_threshold +
                ", distortion_k1=" + distortion_k1 +
                ", distortion_k2=" + distortion_k2 +
                ", distortion_k3=" + distortion_k3 +
                ", distortion_k4=" + distortion_k4 +
                ", rotation_ratio=" + rotation_ratio +
                ", aspect_ratio_gain=" + aspect_ratio_gain +
                ", aov_gain=" + aov_gain +
                ", sensor_use_mode=" + sensor_use_mode +
                ", motion_detection_mode=" + motion_detection_mode +
                ", noiseReductionStrength=" + noiseReductionStrength +
                ", unsharpStrength=" + unsharpStrength +
                ", reverse_warning=" + reverse_warning +
                ", reverse_error=" + reverse_error +
                ", too_far_warning=" + too_far_warning +
                ", too_far_error=" + too_far_error +
                ", fast_warning=" + fast_warning +
                '}';
    }
}
