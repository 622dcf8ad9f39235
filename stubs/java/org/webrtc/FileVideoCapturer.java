/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Opens the video file it is given; produces no frames. */
public class FileVideoCapturer extends SizeOnlyCapturer {
    private final RandomAccessFile file;

    public FileVideoCapturer(String inputFile) throws IOException {
        file = new RandomAccessFile(inputFile, "r");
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
