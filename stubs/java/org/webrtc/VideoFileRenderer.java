/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

import java.io.FileOutputStream;
import java.io.IOException;

/** Creates the output file; frames are not written (there are none). */
public class VideoFileRenderer implements VideoSink {
    private final FileOutputStream out;

    public VideoFileRenderer(String outputFile, int outputFileWidth, int outputFileHeight, EglBase.Context sharedContext) throws IOException {
        out = new FileOutputStream(outputFile);
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    public void release() {
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
