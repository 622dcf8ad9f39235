/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/** Cameras of android.hardware.Camera; the capturer opens and previews the camera, no frames are produced. */
public class Camera1Enumerator implements CameraEnumerator {
    /**
     * captureToTexture is ignored; the library uses it to choose between texture frames and
     * byte-buffer frames.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("Facing front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        String[] names = getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                return new Capturer(i);
            }
        }
        return null;
    }

    private static class Capturer implements CameraVideoCapturer {
        private int index;
        private Camera camera;
        private CapturerObserver observer;
        private int width;
        private int height;

        Capturer(int index) {
            this.index = index;
        }

        @Override
        public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
            if (camera != null) {
                VideoSource.reportSize(observer, width, height);
            }
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (camera != null) {
                return;
            }
            this.width = width;
            this.height = height;
            open();
        }

        private void open() {
            camera = Camera.open(index);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size nearest = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (int i = 0; sizes != null && i < sizes.size(); i++) {
                Camera.Size s = sizes.get(i);
                if (nearest == null || Math.abs(s.width * s.height - width * height)
                        < Math.abs(nearest.width * nearest.height - width * height)) {
                    nearest = s;
                }
            }
            if (nearest != null) {
                parameters.setPreviewSize(nearest.width, nearest.height);
                camera.setParameters(parameters);
            }
            camera.startPreview();
            // The requested size is reported even when the nearest preview size differs, whereas
            // the library delivers frames at the capture format it chose.
            VideoSource.reportSize(observer, width, height);
        }

        @Override
        public synchronized void stopCapture() {
            if (camera == null) {
                return;
            }
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        @Override
        public synchronized void dispose() {
            stopCapture();
            observer = null;
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public synchronized void switchCamera(CameraSwitchHandler handler) {
            int count = Camera.getNumberOfCameras();
            if (count < 2) {
                return;
            }
            boolean capturing = camera != null;
            stopCapture();
            index = (index + 1) % count;
            if (capturing) {
                open();
            }
        }
    }
}
