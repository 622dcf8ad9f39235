/*
 * A device check screen with three tests: live camera preview, microphone level and speaker
 * playback. The SurfaceView callbacks open the camera on surface creation, start preview on
 * surface change and release the camera on surface destruction. onPause and onResume stop and
 * restart preview in between. AudioLevelMonitor starts in onCreate and samples the microphone on
 * its own thread, posting a 0–100 dB value to the progress bar about every 150 ms until onDestroy
 * stops it. The test button toggles a looping bundled MP3. The first press creates and starts the
 * player on a background thread, and later presses pause or resume it.
 */
package com.calvovex.videoconference.activity;

import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mobile.widget.TipToast;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.PrefUtils;

import java.io.IOException;

import pl.droidsonroids.gif.GifImageView;

public class TestDeviceActivity extends BaseActivity {
    private Camera camera;
    private AudioLevelMonitor audioMonitor;
    private MediaPlayer mediaPlayer;
    private Button startButton;
    private GifImageView speakerImage;
    private SurfaceHolder surfaceHolder;
    private final String tag = getClass().getSimpleName();
    private ProgressBar volumeBar;

    /**
     * Registered on the camera in surfaceCreated. Every path ends by finishing the activity. The
     * media player is stopped and released on a separate thread, and only if it is playing; the
     * field is cleared first, so onDestroy does not touch the released player.
     */
    public Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            switch (error) {
                case Camera.CAMERA_ERROR_UNKNOWN:
                    Log.e(TestDeviceActivity.this.tag, "相机未知错误");
                case Camera.CAMERA_ERROR_EVICTED:
                    Log.e(TestDeviceActivity.this.tag, "相机已断开连接");
                case Camera.CAMERA_ERROR_SERVER_DIED:
                    Log.e(TestDeviceActivity.this.tag, "媒体服务器死机");
                    if (!(TestDeviceActivity.this.mediaPlayer == null || !TestDeviceActivity.this.mediaPlayer.isPlaying())) {
                        final MediaPlayer player = TestDeviceActivity.this.mediaPlayer;
                        TestDeviceActivity.this.mediaPlayer = null;
                        new Thread(new Runnable() {
                            public void run() {
                                player.stop();
                                player.release();
                            }
                        }).start();
                    }
                    TestDeviceActivity.this.surfaceHolder.removeCallback(null);
                    TestDeviceActivity.this.finish();
                default:
                    Log.e(TestDeviceActivity.this.tag, "未知异常error");
                    TestDeviceActivity.this.finish();
                    return;
            }
        }
    };

    /**
     * Owns one AudioRecord at 8000 Hz, 16-bit, and the thread that reads it. start() opens it and
     * launches the thread, and stop() only clears the flag. The thread itself stops and releases
     * the recorder when its loop ends.
     */
    public class AudioLevelMonitor {
        /**
         * getMinBufferSize returns a size in bytes. The same number is used as the length of the
         * short buffer and as the read count.
         */
        final int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder;
        /**
         * Written by stop() on the main thread and read by the recording loop, so volatile makes
         * the loop see the change.
         */
        volatile boolean recording;
        final int sampleRate = 8000;
        Object lock;

        public AudioLevelMonitor() {
            lock = new Object();
        }

        public void stop() {
            this.recording = false;
        }

        /**
         * A second call while recording only logs and returns.
         */
        public void start() {
            if (this.recording) {
                Log.e("AudioRecordTest", "还在录着呢");
                return;
            }
            this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);
            if (this.recorder == null) {
                Log.e("sound", "mAudioRecord初始化失败");
            }
            // The flag is set before the thread starts, so a repeated start() call already sees
            // it.
            this.recording = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // If recording cannot start, the recorder is released, the flag cleared
                        // and a toast shown on the UI thread.
                        AudioLevelMonitor.this.recorder.startRecording();
                    } catch (IllegalStateException e) {
                        AudioLevelMonitor.this.recorder.release();
                        AudioLevelMonitor.this.recording = false;
                        TestDeviceActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                TestDeviceActivity.this.showToast(R.string.audio_device_init_failed);
                            }
                        });
                        return;
                    }
                    short[] buffer = new short[AudioLevelMonitor.this.bufferSize];
                    while (AudioLevelMonitor.this.recording) {
                        int readCount = AudioLevelMonitor.this.recorder.read(buffer, 0, AudioLevelMonitor.this.bufferSize);
                        long sumOfSquares = 0;
                        for (int i = 0; i < buffer.length; i++) {
                            // Each product is computed as an int. The largest, (-32768)², is
                            // 1,073,741,824 and fits in an int before being added to the long sum.
                            sumOfSquares += buffer[i] * buffer[i];
                        }
                        // Mean square of the read samples expressed in decibels. If every sample
                        // is ±100 and readCount equals the buffer length, the mean square is 10000, which
                        // gives 40 dB. Silence gives log10(0), negative infinity, which is shown
                        // as 0. Values are capped at 100 to match the bar's maximum.
                        double amplitude = ((double) sumOfSquares) / ((double) readCount);
                        double dB = Math.log10(amplitude) * 10.0d;
                        if (Double.isInfinite(dB)) {
                            dB = 0.0d;
                        } else if (dB > 100.0d) {
                            dB = 100.0d;
                        }
                        final double volume = dB;
                        // ProgressBar may only be updated on the main thread, so each value is
                        // posted there.
                        TestDeviceActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                TestDeviceActivity.this.volumeBar.setProgress((int) volume);
                            }
                        });
                        try {
                            // Sets the pace of updates to about one every 150 ms plus the time of
                            // the read.
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached only after stop() clears the flag, so the recorder is released here
                    // up to one loop pass after stop() returns.
                    AudioLevelMonitor.this.recorder.stop();
                    AudioLevelMonitor.this.recorder.release();
                    AudioLevelMonitor.this.recorder = null;
                }
            }).start();
        }
    }

    /**
     * Does nothing when the camera is null, as after a failed openCamera. Otherwise it binds the
     * preview to the holder, installs an empty frame callback and starts the preview.
     */
    private void startCameraPreview(Camera camera, SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                    }
                });
                camera.startPreview();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The camera follows the surface: it is opened when the surface exists and released when it is
     * destroyed. Preview starts only in surfaceChanged, once the size is known.
     */
    private void initSurface() {
        this.surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
        this.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Logger.info(TestDeviceActivity.this.tag, "surfaceChanged");
                TestDeviceActivity.this.startCameraPreview(TestDeviceActivity.this.camera, surfaceHolder);
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Logger.info(TestDeviceActivity.this.tag, "surfaceCreated");
                TestDeviceActivity.this.camera = TestDeviceActivity.this.openCamera();
                try {
                    // If openCamera returned null, getParameters throws here and only "Exception"
                    // is logged.
                    Camera.Size previewSize = TestDeviceActivity.this.camera.getParameters().getPreviewSize();
                    Log.d(TestDeviceActivity.this.tag, "previewSize.height:" + previewSize.height + ",previewSize.width:" + previewSize.width);
                } catch (Exception e) {
                    Log.d(TestDeviceActivity.this.tag, "Exception");
                }
                // errorCallback is attached only to a camera that opened.
                if (TestDeviceActivity.this.camera != null) {
                    TestDeviceActivity.this.camera.setErrorCallback(TestDeviceActivity.this.errorCallback);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Logger.info(TestDeviceActivity.this.tag, "surfaceDestroyed");
                TestDeviceActivity.this.releaseCamera();
            }
        });
    }

    /**
     * The preview callback is cleared before stopping and releasing. The field is set to null so
     * later calls, and pausePreview and resumePreview, skip the released camera.
     */
    private void releaseCamera() {
        if (this.camera != null) {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Opens the camera id stored under "camera_id", with 0 as the default. On any failure it shows
     * a no-camera toast and returns null, which every caller checks.
     */
    private Camera openCamera() {
        int cameraId = PrefUtils.getInt(this, "camera_id", 0);
        try {
            Camera cameraTmp = Camera.open(cameraId);
            Logger.error(this.tag + "cameraId", "cameraId:" + cameraId);
            return cameraTmp;
        } catch (Exception e) {
            Logger.error(this.tag, "Camera init Exception:" + e);
            TipToast.getInstance(this).show(R.string.no_camera);
            return null;
        }
    }

    public void resumePreview() {
        if (this.camera != null) {
            this.camera.startPreview();
        }
    }

    public void pausePreview() {
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_device_layout);
        this.speakerImage = (GifImageView) findViewById(R.id.img_loundspeaker);
        this.startButton = (Button) findViewById(R.id.btn_start_test);
        this.volumeBar = (ProgressBar) findViewById(R.id.progress);
        // The maximum of 100 matches the dB cap applied in AudioLevelMonitor.
        this.volumeBar.setMax(100);
        initSurface();
        this.audioMonitor = new AudioLevelMonitor();
        this.audioMonitor.start();
        findViewById(R.id.btn_start_test).setOnClickListener((View v) -> {
            int strId;
            Button button;
            if (this.mediaPlayer == null) {
                // A one-element array holds the descriptor because a local assigned inside try is
                // not effectively final and could not be read in the Runnable.
                final AssetFileDescriptor[] assetFileDescriptor = new AssetFileDescriptor[]{null};
                try {
                    assetFileDescriptor[0] = getAssets().openFd("test_music48k.mp3");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If the asset cannot be opened, the press changes neither the image nor the
                // button text.
                if (assetFileDescriptor[0] == null) {
                    Logger.error(this.tag, "media file test_music.mp3 open failed ");
                    return;
                }
                // prepare() blocks until the file is ready, so creating, preparing and starting
                // the player happen off the main thread. The icon and text change right away.
                new Thread(new Runnable() {
                    public void run() {
                        TestDeviceActivity.this.mediaPlayer = new MediaPlayer();
                        TestDeviceActivity.this.mediaPlayer.setLooping(true);
                        try {
                            TestDeviceActivity.this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            TestDeviceActivity.this.mediaPlayer.setDataSource(assetFileDescriptor[0].getFileDescriptor(), assetFileDescriptor[0].getStartOffset(), assetFileDescriptor[0].getLength());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            TestDeviceActivity.this.mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        TestDeviceActivity.this.mediaPlayer.start();
                    }
                }).start();
                this.speakerImage.setImageResource(R.drawable.volume_up);
                button = this.startButton;
                strId = R.string.stop_test;
            } else if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                this.speakerImage.setImageResource(R.drawable.ic_loudspeaker);
                button = this.startButton;
                strId = R.string.start_test;
            } else {
                this.mediaPlayer.start();
                this.speakerImage.setImageResource(R.drawable.volume_up);
                button = this.startButton;
                strId = R.string.stop_test;
            }
            button.setText(strId);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This only signals the recording thread, which stops and releases the AudioRecord itself.
        this.audioMonitor.stop();
        // The player is stopped and released off the main thread, whether it is playing or was
        // paused by onPause.
        if (this.mediaPlayer != null) {
            new Thread(new Runnable() {
                public void run() {
                    TestDeviceActivity.this.mediaPlayer.stop();
                    TestDeviceActivity.this.mediaPlayer.release();
                }
            }).start();
        }
        this.surfaceHolder.removeCallback(null);
    }

    @Override
    protected void onPause() {
        // Pausing playback here also resets the icon and text, so after returning the next press
        // resumes.
        try {
            super.onPause();
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                this.speakerImage.setImageResource(R.drawable.ic_loudspeaker);
                this.startButton.setText(R.string.start_test);
            }
            pausePreview();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts preview only if the camera is still open. If the surface was destroyed in the
        // meantime, the surface callbacks open a new camera and start preview instead.
        resumePreview();
    }
}
