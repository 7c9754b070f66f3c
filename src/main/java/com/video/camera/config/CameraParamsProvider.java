/*
 * Builds and caches one CameraCapabilities per facing (0 for back, anything else for front) for
 * the whole process. Three sources are layered in order: what Camera.Parameters reports, fixed
 * adjustments keyed on Build.MODEL, and JSON overrides read from SharedPreferences. Because the
 * JSON comes last, it wins wherever it sets a value. The class also sets the preview display
 * orientation, using fixed angles for a few models and otherwise delegating to CameraDisplayUtils.
 */
package com.video.camera.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * 系统相机拍摄接口 CameraParamsProvider
 */
public class CameraParamsProvider {
    private static final String tag = CameraParamsProvider.class.getSimpleName();

    /**
     * JSON flag values are compared to these exact strings; any other value, such as "-1", leaves
     * the setting unchanged.
     */
    public static String valueTrue = "1";
    public static String valueFalse = "0";
    public static String valueUnset = "-1";
    private static CameraParamsProvider instance = null;

    /**
     * Filled on the first back-facing request and reused after that.
     */
    private CameraCapabilities backParams;

    private CameraCapabilities frontParams;
    private CameraParamsProvider() {}

    public static CameraParamsProvider getInstance() {
        if (instance == null)
            instance = new CameraParamsProvider();

        return instance;
    }

    /**
     * 获取 CameraCapabilities
     *
     * @param context
     * @param parameters
     * @param cameraFacing 前后摄像头
     * @return CameraCapabilities
     */
    public final CameraCapabilities getCapabilities(Context context, Camera.Parameters parameters, int cameraFacing) {
        // Only 0 counts as back; every other facing value uses the front cache.
        if (cameraFacing == 0) {
            // Context and parameters are read only on the first call per facing; later calls
            // return the cached object even if they pass different parameters.
            if (null == backParams) {// 后摄像头
                backParams = new CameraCapabilities(parameters);
                // Quirks come before the JSON overrides so stored settings can undo them, e.g.
                // GT-I9500 clears auto focus but "support_auto_focus":"1" sets it back.
                applyDeviceQuirks(cameraFacing, backParams);
                loadJsonOverrides(context, cameraFacing, backParams);
            }
            return backParams;
        } else {
            if (null == frontParams) {// 前摄像头
                frontParams = new CameraCapabilities(parameters);
                applyDeviceQuirks(cameraFacing, frontParams);
                loadJsonOverrides(context, cameraFacing, frontParams);
            }
            return frontParams;
        }
    }

    /**
     * 对特定设备进行特殊处理需要的相机参数
     *
     * @param cameraFacing 前后摄像头
     * @param capabilities 需要调整的相机参数
     */
    private static void applyDeviceQuirks(int cameraFacing, CameraCapabilities capabilities) {
        // Only the first matching branch runs. Most branches compare case-insensitively, but
        // SM-G3508, GT-I9158 and N1T need an exact match, and SM-N9008 matches any model
        // containing it.
        String model = Build.MODEL;
        com.le.utils.common.LogUtil.log("TAG", model);
        if (model.equalsIgnoreCase("5832")) {// 无法zoom, 无法autoflash
            capabilities.disableZoom();
            capabilities.disableAutoFlash();

        } else if (model.equalsIgnoreCase("Coolpad 5890")) {// 前摄像头不能zoom
            if (cameraFacing == 1) {
                capabilities.disableZoom();
            }
        } else if(model.equalsIgnoreCase("8870"))
        {
            capabilities.disableAutoFlash();
        }
        else if (model.equalsIgnoreCase("Coolpad 7019")) {
            capabilities.disableZoom();
        } else if (model.equalsIgnoreCase("100C")) {
            capabilities.setSevenVideoSize("640x480");
        } else if(model.equalsIgnoreCase("HUAWEI G525-U00")) {// 前摄像头不能zoom
            if (cameraFacing == 1) {
                capabilities.disableZoom();
            }
        } else if(model.equalsIgnoreCase("HUAWEI G520-0000")) { // 前摄像头不能zoom
            if (cameraFacing == 1) {
                capabilities.disableZoom();
            }
        } else if(model.equalsIgnoreCase("HUAWEI G510-0010")) {// 前摄像头不能zoom
            if (cameraFacing == 1) {
                capabilities.disableZoom();
            }
        } else if (model.equalsIgnoreCase("HUAWEI C8813")) {
            // Both branches disable zoom, so this model loses zoom on either camera.
            if(cameraFacing == 0) {
                capabilities.disableZoom();
            } else {
                capabilities.disableZoom();
            }
        } else if (model.equalsIgnoreCase("Lenovo A820t")) {
            capabilities.setRecordingHintSupported(false);
        } else if (model.equalsIgnoreCase("Lenovo A820")) {
            capabilities.setRecordingHintSupported(false);
        } else if(model.equals("SM-G3508")) {
            capabilities.setSevenVideoSize("720x480");
        } else if(model.equals("GT-I9158")) {
            capabilities.setSevenVideoSize("1920x1080");
            capabilities.setStandardVideoSize("1920x1080");
            capabilities.setExpandFullscreen(false);

        } else if (model.equalsIgnoreCase("GT-S7572")) {
            capabilities.setSevenVideoSize("640x480");
        } else if (model.equalsIgnoreCase("SM-C101")) {
            if (cameraFacing == 0) {
                capabilities.setSevenVideoSize("1920x1080");
            } else {
                capabilities.setSevenVideoSize("640x480");
            }

        } else if (model.equalsIgnoreCase("GT-I9500")) {
            capabilities.setAutoFocusSupported(false);
        } else if (model.equalsIgnoreCase("GT-I9508")) {
            capabilities.setSevenVideoSize("1920x1080");
        }
        else if (model.equalsIgnoreCase("SM-N9002")) {
            capabilities.setStandardVideoSize("1920x1080");
        } else if (model.contains("SM-N9008")) {
            capabilities.setRecordingHintSupported(false);
        }
        else if (model.equalsIgnoreCase("X909")) {
            capabilities.setStandardVideoSize("1920x1080");

        } else if (model.equalsIgnoreCase("X9007")) {
            capabilities.setRecordingHintSupported(false);
        }
        else if (model.equals("N1T")) {
            capabilities.setStandardVideoSize("1920x1080");

        }
        else if (model.equalsIgnoreCase("R827T")) {
            capabilities.setSevenVideoSize("640x480");
        } else if (model.equalsIgnoreCase("ME863")) {// 前摄像头不能zoom
            if (cameraFacing == 1) {
                capabilities.disableZoom();
            }
        } else if (model.equalsIgnoreCase("LT26ii")) {// 前摄像头不能zoom
            if (cameraFacing == 1) {
                capabilities.disableZoom();
            }
        } else if (model.equalsIgnoreCase("LG-P769")) {// 前摄像头不能smooth zoom
            if (cameraFacing == 1) {
                capabilities.disableSmoothZoom();
            }
        } else if (model.equalsIgnoreCase("vivo E1")) {// 后摄像头关闭闪光灯
            if (cameraFacing == 0) {
                capabilities.disableTorch();
            }
        } else if (model.equalsIgnoreCase("N622")) {// 关闭闪光灯
            capabilities.disableTorch();
        } else if (model.equalsIgnoreCase("MI 3")) {
            capabilities.setSevenVideoSize("640x480");
        } else if (model.equalsIgnoreCase("MI 2SC")) {
            capabilities.setStandardVideoSize("1280x720");

        } else if (model.equalsIgnoreCase("MI 2")) {
            capabilities.setStandardVideoSize("1280x720");

        }
        else if (model.equalsIgnoreCase("2014811")) {// 2014811: set not support recording hint
            capabilities.setRecordingHintSupported(false);

        }
        // 所有前置关闭闪光灯
        if (cameraFacing == 1) {
            capabilities.disableTorch();
        }
    }

    /**
     * 设置相机预览方向, 个别机型使用固定角度
     *
     * @param activity
     * @param camera 拍摄类
     * @param cameraFacing 前后摄像头
     */
    public static void setOrientation(Activity activity, Camera camera, int cameraFacing) {
        String model = Build.MODEL;
        com.le.utils.common.LogUtil.log(tag, "setOrientation() model=" + model + " cameraId=" + cameraFacing);
        // These models get fixed angles, 270 for front and 90 for back, ignoring the screen
        // rotation.
        if (model.equals("M7009") || model.equals("TL6000") || model.equals("XC2")) {
            if (cameraFacing == 1) {
                camera.setDisplayOrientation(270);
            } else {
                camera.setDisplayOrientation(90);
            }
        } else {
            // The facing value is passed as the camera id.
            CameraDisplayUtils.setCameraDisplayOrientation(activity, cameraFacing, camera);
        }
    }

    
    /**
     * Reads a JSON string for the given facing and copies any recognised keys onto params; a
     * missing or empty string changes nothing. Key names, including the "vidoe" spelling, must
     * match the stored JSON exactly.
     */
    private static void loadJsonOverrides(Context context, int id, CameraCapabilities params) {
        SharedPreferences p = context.getSharedPreferences("net_camera_params",// 拍摄时参数名
        		Context.MODE_PRIVATE);
        String json = null;
        if (id == 0) {// 后
            json = p.getString("key_back_camera_params_json", null);
        } else {
            json = p.getString("key_front_camera_params_json", null);
        }
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject root = new JSONObject(json);
                String value = null;
                // Size keys are applied only when non-empty, so an empty value cannot clear a size
                // set by a quirk.
                if(root.has("standard_vidoe_size")) {
                    value = root.getString("standard_vidoe_size");
                    if(!TextUtils.isEmpty(value)) {
                        params.setStandardVideoSize(value);
                    }
                }
                if(root.has("the7_vidoe_size")) {
                    value = root.getString("the7_vidoe_size");
                    if(!TextUtils.isEmpty(value)) {
                        params.setSevenVideoSize(value);
                    }
                }
                // Boolean keys accept only "1" or "0"; any other value keeps what the quirks or
                // the constructor set.
                if (root.has("support_recording_hint")) {
                    value = root.getString("support_recording_hint");
                    if (value.equals(valueTrue)) {
                        params.setRecordingHintSupported(true);
                    } else if (value.equals(valueFalse)) {
                        params.setRecordingHintSupported(false);
                    }
                }
                if (root.has("support_auto_focus")) {
                    value = root.getString("support_auto_focus");
                    if (value.equals(valueTrue)) {
                        params.setAutoFocusSupported(true);
                    } else if (value.equals(valueFalse)) {
                        params.setAutoFocusSupported(false);
                    }
                }
                if (root.has("support_expand_fullscreen")) {// 是否支持全屏
                    value = root.getString("support_expand_fullscreen");
                    if (value.equals(valueTrue)) {
                        params.setExpandFullscreen(true);
                    } else if (value.equals(valueFalse)) {
                        params.setExpandFullscreen(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
