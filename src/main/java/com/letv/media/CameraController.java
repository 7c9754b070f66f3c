/*
 * Owns the one shared camera used for capture: it opens and configures it, runs the preview onto a
 * SurfaceTexture, and handles flash, zoom and tap-to-focus. Callers go through open,
 * setSurfaceTexture and startPreview, and later stopPreview or release, which null the camera so
 * that later calls see it as closed. open records the display orientation and facing that
 * focusOnTouch uses to map taps, and picks the preview size that the getters report.
 */
package com.letv.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.video.camera.config.CameraConfigurator;
import com.video.camera.config.CameraWrapper;
import com.video.camera.config.CameraParamsProvider;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.util.LeLog;
import com.letv.statistics.StatisticsReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CameraController {
	private Camera camera;
	private CameraParams params;
	private AnimatorSet focusAnimator;
	private Matrix matrix;
	private SurfaceTexture surfaceTexture;
	private boolean rotate90 = false;
	/** The open camera's display orientation, and whether its preview is mirrored (front). */
	private int displayOrientation;
	private boolean frontFacing;
	private boolean previewing = false;
	/**
	 * 摄像头预览尺寸
	 */
	private int previewWidth;
	private int previewHeight;

	private static CameraController instance;

	public static CameraController getInstance() {
		if (instance == null) {
			instance = new CameraController();
		}
		return instance;
	}

	/**
	 * Returns the configured camera, or null when opening or configuring fails; on failure the
	 * camera field keeps its earlier value instead of being cleared.
	 */
	public final Camera open(Context context, CameraParams params, boolean rotate90) {
		this.rotate90 = rotate90;
		this.params = params;
		try {
			CameraConfigurator configurator = CameraConfigurator.getInstance();
			Camera opened = CameraWrapper.getInstance().openCamera(params.getCameraId());
			if (opened != null) {
				CameraParamsProvider.getInstance().getCapabilities(context, opened.getParameters(), params.getCameraId());
			}
			this.camera = configurator.configurePreview(context, opened, params.getCameraId());
		} catch (Exception e) {
			LeLog.e("无法获取摄像头对象", e);
			StatisticsReporter.uploadIfEnabled();
		}
		Camera openedCamera = this.camera;
		if (openedCamera != null) {
			Camera.Parameters parameters = openedCamera.getParameters();
			// 设置预览显示方向
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(params.getCameraId(), info);
			int degrees = 0;
			if (rotate90) {
				degrees = 90;
			}
			frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			// Worked example: a back camera mounted at 90 gives 90 without rotate90, and (90 - 90
			// + 360) % 360 = 0 with it; a front camera at 270 with rotate90 gives (270 + 90) % 360
			// = 0, then (360 - 0) % 360 = 0.
			if (frontFacing) {
				int result = (info.orientation + degrees) % 360;
				displayOrientation = (360 - result) % 360;
			} else {
				displayOrientation = (info.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(displayOrientation);
			configurePreviewSize(parameters);
			this.camera.setParameters(parameters);
		}
		return openedCamera;
	}

	/**
	 * Must be set before startPreview, which hands this texture to the camera; a null texture is
	 * rejected at once.
	 */
	public final void setSurfaceTexture(SurfaceTexture surfaceTexture) {
		if (surfaceTexture == null) {
			throw new RuntimeException("传给Camera的View为空");
		}
		this.surfaceTexture = surfaceTexture;
	}

	/**
	 * Both flags are reset through release, which also clears previewing; open must run again
	 * before startPreview can succeed.
	 */
	public final void stopPreview() {
		// Also releases a camera that was opened but never previewed.
		if (this.previewing || this.camera != null) {
			this.previewing = false;
			release();
		}
	}

	/**
	 * Returns true only when camera.startPreview returned without throwing. A failed
	 * setPreviewTexture is logged and reported, but the preview is still started.
	 */
	public final boolean startPreview() {
		if (this.camera != null) {
			try {
				try {
					camera.setPreviewTexture(surfaceTexture);
				} catch (IOException e) {
					LeLog.e("设置摄像头预览View失败", e);
					StatisticsReporter.uploadIfEnabled();
				}
				camera.startPreview();
				this.previewing = true;
			} catch (Exception e) {
				this.previewing = false;
				LeLog.e("打开摄像头失败", e);
				e.printStackTrace();
				StatisticsReporter.uploadIfEnabled();
			}
		} else {
			LeLog.d("没有获取到摄像头");
			this.previewing = false;
		}
		return this.previewing;
	}

	/**
	 * Relocks the camera and clears its preview callback before the wrapper closes it; nulling the
	 * field makes every later null check treat the camera as closed.
	 */
	public final void release() {
		if (this.camera != null) {
			this.camera.lock();
			this.camera.setPreviewCallback(null);
			CameraWrapper.getInstance().close();
			LeLog.d("关闭摄像头");
			this.previewing = false;
			camera = null;
		}
	}

	/**
	 * @param on 是否打开闪光灯
	 * @return 开关闪光灯成功返回1；失败返回0；
	 */
	public final int switchFlash(boolean on) {
		// The mode is stored in params first and then copied to the camera, so a mode the camera
		// does not list leaves the earlier stored mode in effect. Returns 0 without a camera or
		// params, or when setParameters throws.
		if (camera != null) {
			Camera.Parameters parameters = this.camera.getParameters();
			if (this.params == null) {
				return 0;
			}
			List<String> flashModes = parameters.getSupportedFlashModes();
			// Compares the camera id with the front-facing constant, so only id 1 is treated as
			// front.
			if (params != null && params.getCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT
					&& flashModes != null) {
				if (on) {
					if (flashModes.contains("torch")) {
						this.params.setFlashMode("torch");
					}
				} else {
					if (flashModes.contains("off")) {
						this.params.setFlashMode("off");
					}
				}
				try {
					parameters.setFlashMode(params.getFlashMode());
					camera.setParameters(parameters);
					return 1;
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			}
		}
		return 0;
	}

	// 点击对焦时显示的View
	View focusIndicator = null;
	/**
	 * Built once per controller; every tap-to-focus request passes this same callback to
	 * camera.autoFocus.
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new AutoFocusHandler(this);
	/**
	 * Its width and height scale tap coordinates in focusOnTouch, so it must be set before any tap
	 * is handled.
	 */
	View previewView = null;

	/**
	 * 设置预览的位置(view标签)，点击对焦依赖
	 * 
	 * @param view
	 */
	public final void setPreviewView(View view) {
		this.previewView = view;
	}

	private boolean meteringEnabled = true;

	/**
	 * 设置系统缩放级别
	 * 
	 * @param zoom
	 *            缩放级别
	 * @return 是否已经缩放到给定的级别
	 */
	public final boolean setZoom(int zoom) {
		// Accepts 0 through getMaxZoom inclusive: with a max of 30, setZoom(30) succeeds and
		// setZoom(31) or setZoom(-1) returns false. No zoom support, or parameters that can't be
		// read, also give false.
		Camera.Parameters parameters = getParameters();
		if (parameters != null && parameters.isZoomSupported()) {
			if (zoom > parameters.getMaxZoom()) {
				LeLog.w("failed setZoom:set zoom > camera max zoom");
				return false;
			}
			if (zoom < 0) {
				LeLog.w("failed setZoom:set zoom > 0");
				return false;
			}
			LeLog.d(new StringBuilder("success 设置ZOOM，setZoom:").append(zoom).append(",MAX zoom:")
					.append(parameters.getMaxZoom()).toString());
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
			return true;
		} else {
			LeLog.w("failed setZoom:Camera 不支持zoom功能");
		}
		return false;
	}

	/**
	 * Returns null when the camera is closed (the null dereference is caught) or when
	 * getParameters throws, so callers must check for null.
	 */
	private Camera.Parameters getParameters() {
		Camera.Parameters p = null;
		try {
			p = camera.getParameters();
		} catch (Exception e) {
			LeLog.e("Failed Camera Open ,无法获取getParameters", e);
		}
		return p;
	}

	/**
	 * 获取系统当前缩放级别
	 * 
	 * @return 系统当前缩放级别
	 */
	public final int getZoom() {
		Camera.Parameters parameters = getParameters();
		if (parameters != null && parameters.isZoomSupported()) {
			return parameters.getZoom();
		}
		return 0;
	}

	public final int getMaxZoom() {
		Camera.Parameters parameters = getParameters();
		if (parameters != null && parameters.isZoomSupported()) {
			return parameters.getMaxZoom();
		}
		return 0;
	}

	/**
	 * 设置点击对焦View样式
	 * 
	 * @param view
	 */
	public final void setFocusIndicator(View view) {
		// The indicator starts hidden, and focusOnTouch fades it in on each tap; a null view
		// throws here.
		this.focusIndicator = view;
		this.focusIndicator.setVisibility(View.GONE);
	}

	/**
	 * Side length of the focus and metering square in the camera's -1000 to 1000 area space, a
	 * tenth of the full 2000 span.
	 */
	private int focusAreaSize = 200;

	/**
	 * 点击对焦
	 * 
	 * @param motion
	 * @return TRUE - 不让外面的事件监听也执行；FALSE - 可以让外面的事件监听执行；
	 */
	@SuppressWarnings("deprecation")
	public final boolean focusOnTouch(MotionEvent motion) {
		// Returns true whenever tap-to-focus is enabled in params, even with no open camera, so
		// outer listeners are skipped then.
		if (params.isFocusOnTouch()) {
			// The camera's area space is shown mirrored (front camera) and turned by the display
			// orientation; toFocusRect maps a tap back through the inverse.
			matrix = new Matrix();
			matrix.setScale(frontFacing ? -1 : 1, 1);
			matrix.postRotate(displayOrientation);
			matrix.invert(matrix);
			if (camera != null) {
				LeLog.d("focusOnTouch 点击对焦");
				float x = motion.getX();
				float y = motion.getY();
				
				// 映射到对焦区域坐标(-1000~1000)
				float centerX = (x / previewView.getWidth()) * 2000 - 1000;
				float centerY = (y / previewView.getHeight()) * 2000 - 1000;
				Rect focusRect = toFocusRect(centerX, centerY);
				Rect meteringRect = toFocusRect(centerX, centerY);

				Camera.Parameters parameters = camera.getParameters();
				// Focus mode and area are changed only when the camera reports at least one focus
				// area; the weights, 600 for focus and 400 for metering, favour the focus area.
				if (parameters.getMaxNumFocusAreas() > 0) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
					focusAreas.add(new Camera.Area(focusRect, 600));
					parameters.setFocusAreas(focusAreas);
				}
				if (meteringEnabled) {
					if (parameters.getMaxNumMeteringAreas() > 0) {
						List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
						meteringAreas.add(new Camera.Area(meteringRect, 400));
						parameters.setMeteringAreas(meteringAreas);
					}
				}
				camera.setParameters(parameters);
				camera.autoFocus(autoFocusCallback);

				// 聚焦View动画
				if (focusIndicator != null && params.isFocusOnAnimation()) {
					if (focusAnimator != null && focusAnimator.isRunning()) {
						focusAnimator.cancel();
					}
					ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(focusIndicator, "scaleX", new float[] { 1.5f, 1.0f });
					scaleXAnimator.setDuration(500);
					ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(focusIndicator, "scaleY", new float[] { 1.5f, 1.0f });
					scaleYAnimator.setDuration(500);
					ObjectAnimator show = ObjectAnimator.ofFloat(focusIndicator, "alpha", new float[] { 0.0F, 1.0F });
					show.setDuration(500);
					ObjectAnimator delay = ObjectAnimator.ofFloat(focusIndicator, "alpha", new float[] { 1.0F, 1.0F });
					delay.setDuration(1000);
					ObjectAnimator hide = ObjectAnimator.ofFloat(focusIndicator, "alpha", new float[] { 1.0F, 0.0F });
					hide.setDuration(100);
					focusAnimator = new AnimatorSet();
					focusAnimator.addListener(new PositionAnimationListener(this, x, y));
					focusAnimator.setInterpolator(new LinearInterpolator());
					// Sequence: scale from 1.5 to 1 and fade in together over 500 ms, hold full
					// opacity for 1000 ms, then fade out in 100 ms, 1600 ms in all.
					focusAnimator.play(scaleXAnimator).with(scaleYAnimator);
					focusAnimator.play(scaleYAnimator).with(show);
					focusAnimator.play(delay).after(show);
					focusAnimator.play(hide).after(delay);
					focusAnimator.start();
				}

			}
			return true;
		}
		return false;
	}

	/**
	 * Needs matrix built by focusOnTouch first. Example: center 0,0 gives -100,-100 to 100,100
	 * before mapping; center 1000 gives left 900 and right 1000, so squares at an edge shrink.
	 */
	private final Rect toFocusRect(float x, float y) {
		int length = focusAreaSize;
		int left = clampToAreaBound((int) x - length / 2);
		int top = clampToAreaBound((int) y - length / 2);
		RectF rect = new RectF(left, top, clampToArea(left + length), clampToArea(top + length));
		matrix.mapRect(rect);
		return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
	}

	private static int clampToArea(int value) {
		if (value > 1000) {
			return 1000;
		} else if (value < -1000) {
			return -1000;
		} else {
			return value;
		}
	}

	/**
	 * 限定范围
	 */
	private static int clampToAreaBound(int value) {
		if (value > 1000) {
			return 1000;
		} else if (value < -1000) {
			return -1000;
		} else {
			return value;
		}
	}

	public final boolean isPreviewing() {
		return this.previewing;
	}

	/**
	 * 配置预览尺寸
	 * 
	 * @param parameters
	 */
	private final void configurePreviewSize(Camera.Parameters parameters) {
		// The request is put in landscape order, so 720x1280 reads as 1280x720. Among the sizes at
		// least that large, the pick is replaced whenever it exceeds a candidate in width or
		// height: from 1920x1080, 1280x720 and 640x480, 1280x720 is chosen. If none is large
		// enough, the largest size is used.
		List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
		previewWidth = 0;
		previewHeight = 0;
		int width = params.getWidth() > params.getHeight() ? params.getWidth() : params.getHeight();
		int height = params.getWidth() < params.getHeight() ? params.getWidth() : params.getHeight();
		if (width == 0 || height == 0) {// 未设置分辨率时使用默认值
			width = 640;
			height = 368;
		}
		List<Camera.Size> sizeList = new ArrayList<Camera.Size>();
		for (Camera.Size size : supportedSizes) {
			if (size.width >= width && size.height >= height) {
				sizeList.add(size);
			}
		}
		if (sizeList.size() > 0) {
			previewWidth = sizeList.get(0).width;
			previewHeight = sizeList.get(0).height;
			// 查找出最小分辨率
			for (Camera.Size size : sizeList) {
				if (this.previewWidth > size.width || this.previewHeight > size.height) {
					this.previewWidth = size.width;
					this.previewHeight = size.height;
				}
			}
		} else {
			StringBuilder message = new StringBuilder(
					"请注意，你选择的视频分辨率高于摄像头所支持的最大分辨率。对于有些手机会导致崩溃现象发生,视频分辨率：").append(params.getWidth()).append("*").append(params.getHeight());
			LeLog.e(message.toString(), null);
			LeLog.e(message.toString(), null);
			this.previewWidth = supportedSizes.get(0).width;
			this.previewHeight = supportedSizes.get(0).height;
			for (Camera.Size size : supportedSizes) {
				if (size.width > this.previewWidth || size.height > this.previewHeight) {
					this.previewWidth = size.width;
					this.previewHeight = size.height;
				}
			}
		}
		LeLog.d(new StringBuilder("设置给Camera的尺寸,width:").append(this.previewWidth).append(",height:")
				.append(this.previewHeight).toString());
		parameters.setPreviewSize(this.previewWidth, this.previewHeight);
	}

	public final int getPreviewWidth() {
		return this.previewWidth;
	}

	public final int getPreviewHeight() {
		return this.previewHeight;
	}
}
