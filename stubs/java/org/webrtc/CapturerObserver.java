/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

/** Type only: the app hands a source's observer to its capturer; the stand-in capturers tell it the size they deliver. */
public interface CapturerObserver {
}
