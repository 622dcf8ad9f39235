/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Opens the video file it is given; produces no frames. */
public class FileVideoCapturer implements VideoCapturer {
    private final RandomAccessFile file;
    private CapturerObserver observer;

    public FileVideoCapturer(String inputFile) throws IOException {
        file = new RandomAccessFile(inputFile, "r");
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        VideoSource.reportSize(observer, width, height);
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
