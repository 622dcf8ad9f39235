/*
 * Runs the call screen for one video meeting. In normal mode, onCreate reads the room, the pins
 * and the media settings from the launching intent. It then builds a PeerConnectionClient and a
 * video capturer and creates an offer. When ICE gathering reports, the local SDP is rewritten and
 * sent through ApiClient; a room token is requested first unless a stored pre-meeting token pair
 * exists. Media is then started, token refresh and the meeting and chat event streams begin, and
 * the server's answer is set as the remote description. Screen sharing uses up to three
 * MediaSession fields, which presentation and share events close and replace, shown on page 0 of a
 * two-page ViewPager whose page 1 holds the call; with the share_screen extra, the activity only
 * receives a share. Flags such as activityRunning, iceConnected and mediaStarted gate the
 * asynchronous callbacks, and releaseAndFinish tears down sessions, renderers, clients and
 * listeners before finish.
 */
package com.calvovex.videoconference;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.net.NetworkUtils;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.widget.DialogUtil;
import com.mobile.widget.TipToast;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.bean.AttendeeBean;
import com.calvovex.videoconference.bean.CameraBean;
import com.calvovex.videoconference.bean.ChatTipBean;
import com.calvovex.videoconference.bean.DeviceList;
import com.calvovex.videoconference.bean.DismissPinDialogMsg;
import com.calvovex.videoconference.bean.MeetInfo;
import com.calvovex.videoconference.bean.NetworkMsg;
import com.calvovex.videoconference.bean.NewToken;
import com.calvovex.videoconference.bean.PassCodeMsg;
import com.calvovex.videoconference.bean.Presenter;
import com.calvovex.videoconference.bean.RemoteSdpResult;
import com.calvovex.videoconference.bean.SendMessagesBean;
import com.calvovex.videoconference.bean.TokenResult;
import com.calvovex.videoconference.call.CallManager;
import com.calvovex.videoconference.chat.ChatFragment;
import com.calvovex.videoconference.events.ChatEventSource;
import com.calvovex.videoconference.events.MeetEventSource;
import com.calvovex.videoconference.executor.ThreadPool;
import com.calvovex.videoconference.session.MediaSession;
import com.calvovex.videoconference.session.SessionEvents;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.NetworkUtils2;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.ProcessUtils;
import com.calvovex.videoconference.view.CustomViewPager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Implements the listener interfaces of the signalling client, peer connection client, control and
 * chat fragments, meeting and chat event sources, media sessions and call manager. Several of
 * these callbacks can arrive off the UI thread, so most handlers below move their work onto it
 * with runOnUiThread or the main-looper handler before touching views or shared fields.
 */
public class CallActivity extends BaseActivity implements SignalingClient.SignalingEvents, CallFragment.OnCallEvents,
        PeerConnectionClient.PeerConnectionEvents, ChatFragment.ChatEvents, MeetEventSource.Listener,
        ChatEventSource.Listener, SessionEvents, CallManager.Listener {
    /**
     * Log tag used by every log call in this class, including the nested ProxyVideoSink.
     */
    private static final String TAG = "CallRTCClient";
    /**
     * Large renderer on the meeting page. It is found and initialised only when the pager
     * instantiates page 1, so it is null before then, and releaseAndFinish releases it and sets it
     * back to null.
     */
    SurfaceViewRenderer fullscreenRenderer;
    /**
     * The stored result of the screen-capture permission request. onActivityResult writes these
     * and createScreenCapturer reads them. Because they are static, every instance of this
     * activity shares the same values.
     */
    private static Intent screenCaptureIntent;
    private static int screenCaptureResultCode;
    private static int screenCaptureRequestCode;
    /**
     * Each of these permissions is checked in normal mode before the room is read; if any one is
     * missing, the activity finishes with RESULT_CANCELED.
     */
    private static final String[] REQUIRED_RUNTIME_PERMISSIONS = {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};

    /**
     * Small picture-in-picture renderer on the meeting page. setSwappedFeeds chooses whether it
     * shows local or remote video and whether it is mirrored.
     */
    private SurfaceViewRenderer pipRenderer;
    /**
     * Renderer on the share page (index 0). It stays null until the pager instantiates that page,
     * which is why every use is null-checked.
     */
    private SurfaceViewRenderer shareScreenRenderer;
    private WebView helpWebView = null;
    /**
     * Exists only when the SAVE_REMOTE_VIDEO_TO_FILE extra is present; it is then added to
     * remoteSinks so remote frames are also written to that file.
     */
    private VideoFileRenderer videoFileRenderer;
    /**
     * Sinks handed to createPeerConnection for remote video. In normal mode remoteProxyRenderer is
     * always first, followed by videoFileRenderer when present.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();
    /**
     * Set true in onStart and false at the very start of releaseAndFinish. Network callbacks, the
     * token refresh loop and the join timeout check it, so results that arrive after teardown are
     * ignored.
     */
    private boolean activityRunning;
    private SignalingClient.RoomConnectionParameters roomConnectionParameters;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    /**
     * True between onIceConnected and the next ICE disconnect. It decides the activity result and
     * whether the 40-second join timeout gives up.
     */
    private boolean iceConnected;
    /**
     * Set only by reportError. Together with iceConnected it decides the result code in
     * releaseAndFinish.
     */
    private boolean isError;
    /**
     * Starts false and is applied in onCreate, so the microphone begins muted. onIceConnected
     * applies it again to a connection rebuilt by reconnectMeet.
     */
    private boolean micEnabled = false;
    /**
     * Stream kept from onStreamAdded; its first audio track is enabled or disabled to mute remote
     * playback.
     */
    private MediaStream remoteStream;
    private boolean swappedFeeds;
    private boolean meetingStarted = false;
    private boolean sharingDisabled = false;
    /**
     * These four flags hold the last meeting state that was announced. The event handlers flip
     * them, and show a toast, only when an event reports a change.
     */
    boolean allMuted = false;
    boolean meetLocked = false;
    private boolean isHost;
    boolean selfMuted = false;
    boolean spotlighted = false;
    boolean broadcasting = false;
    /**
     * The first spotlight event is used only to record this device's participant id in
     * selfParticipantId. Later events are compared against that id.
     */
    boolean firstSpotlightEvent = true;
    private String selfParticipantId;

    /**
     * Fixed sinks handed to the peer connection. Changing their target with setTarget moves video
     * between renderers, or stops it, without rebuilding the connection.
     */
    private final CallActivity.ProxyVideoSink remoteProxyRenderer = new CallActivity.ProxyVideoSink();
    private final CallActivity.ProxyVideoSink localProxyVideoSink = new CallActivity.ProxyVideoSink();
    /**
     * Shared EGL context for every renderer and the file renderer. The pager's instantiateItem
     * reads it, so it has to exist before the pager creates its pages. onDestroy releases it.
     */
    EglBase eglBase;
    /**
     * Both fragments are created inside instantiateItem for page 1, so they are null until the
     * meeting page exists.
     */
    private CallFragment controlFragment;
    private ChatFragment chatFragment;

    /**
     * Created only when NetMonitor.isSupported() returns true; releaseAndFinish stops it.
     */
    private NetMonitor networkMonitor;

    /**
     * Camera or file capturer. onResume starts capture at videoWidth x videoHeight and 30 fps;
     * reconnectMeet replaces it. It stays null in share-only mode.
     */
    private VideoCapturer videoCapturer;
    /**
     * Spinner on the meeting page, shown while the page is set up and hidden once ICE connects.
     */
    private View loadingView;
    /**
     * The reconnect tip dialog. It is dismissed when ICE connects again, when a new reconnect
     * starts, and in releaseAndFinish.
     */
    private Dialog disconnectDialog;

    private String roomId;
    private String roomPin;
    /**
     * Comes from requestToken, or from the stored pre-meeting token, and refreshRoomToken replaces
     * it later. API calls read the field at call time, so they always get the latest value.
     */
    private String roomToken;

    /**
     * Signalling parameters of the current peer connection. startCallWithCapturer sets initiator
     * to true, which makes onRemoteDescription skip creating an answer.
     */
    private SignalingClient.SignalingParameters connectionParams;
    /**
     * Token and participant id read from preferences in onCreate. onIceGatheringChange uses them
     * once in place of requestToken, then clears them.
     */
    private String beforeMeetingToken, participantId;
    private String beforeMeetParticipantId;
    /**
     * Only matters for guests: when true, the guest sends roomPin to requestToken; when false, it
     * sends "none".
     */
    private boolean pinRequired;
    /**
     * Call id returned by sendSdp. onCallFinished compares it with the finished call's id, and it
     * is passed to disconnectCall.
     */
    private String callUuid;
    private String deviceUuid;
    /**
     * hostPin decides isHost and is the key for getMeetInfo. guestPin and pinCode are only
     * displayed in the meeting info panel.
     */
    private String hostPin, guestPin, pinCode;

    private Intent callIntent;
    private SignalingClient signalingClient;
    private PeerConnectionClient peerConnectionClient;
    private MediaSession sendToMeetSession;// meet 连接到的session(remote --> meet)
    private MediaSession recvSession;// 电脑共享连接过来的session remote --> android
    private MediaSession sendShareSession;// android --> meet
    /**
     * Started after startMedia succeeds. reconnectMeet and releaseAndFinish stop them;
     * startMeetEvents and startChatEvents stop any previous instance before starting a new one.
     */
    private MeetEventSource meetEventsSource;
    private ChatEventSource chatingEventsSource;
    /**
     * Null until fetchMeetInfo succeeds. Both panel toggles start a fetch only while it is still
     * null.
     */
    private MeetInfo meetInfo;
    /**
     * The unmodified local description; the copy actually sent is the output of mungeSdp.
     */
    String localSdp;
    private VideoLayout layoutMode = VideoLayout.local_small;
    /**
     * Set only in normal mode. In share-only mode it stays null, so onResume returns before
     * routing audio and no Bluetooth receiver is registered.
     */
    private AudioManager audioManager;
    /**
     * Local camera state. It only changes after mediaStarted, and onIceConnected applies it again.
     */
    private boolean cameraEnabled = true;
    private boolean cmdLineMode;
    /**
     * Starts true because the control fragment is added visible. Each toggle flips it.
     */
    private boolean controlFragmentVisible = true;
    /**
     * Starts false, to match the hide applied to the chat fragment when the meeting page is built.
     */
    private boolean chatFragmentVisible = false;
    /**
     * Delay, in milliseconds, before toggleControlsRunnable runs after the last interaction.
     */
    private final int controlsHideDelayMs = 10*1000;
    /**
     * Flipped on every camera switch. When it is false at ICE connect, the camera is switched
     * again, because a capturer rebuilt by reconnectMeet starts on a front-facing camera when
     * there is one.
     */
    private boolean mirrorPip = true;
    /**
     * Whether remote audio plays. onAudioTrackToggle flips it and onIceConnected applies it again.
     */
    private boolean audioTrackEnabled = true;
    /**
     * Passed to PeerConnectionParameters and also chooses which codec branch mungeSdp takes.
     */
    private String preferredCodec = "VP8";
    /**
     * Previous cumulative byte counts for each direction and media. A value of 0 means no earlier
     * sample, so the first speed shown is "0kbps".
     */
    private long audioSendBytes= 0;
    private long videoSendBytes= 0;
    private long audioRecvBytes= 0;
    private long videoRecvBytes= 0;
    /**
     * Wall-clock time of the previous stats sample, used to turn byte differences into a rate.
     */
    private long lastStatsTime = 0;
    private ImageView pipImageView;
    /**
     * Two-page pager: index 0 is the share view, index 1 the meeting view. setPagerScrollAndPage
     * locks or unlocks swiping.
     */
    private CustomViewPager viewPager;
    /**
     * Camera controls on the meeting page. turn and gone are shown while the preview is visible;
     * small is shown while it is hidden.
     */
    private ImageView turnCameraButton, goneCameraButton, smallCameraButton;
    private RelativeLayout callContainer;
    private RelativeLayout indicatorLayout;
    private ImageView indicatorOne, indicatorTwo;
    private LayoutInflater layoutInflater;
    /**
     * Page views inflated once in onCreate. The adapter adds and removes these same instances and
     * never inflates again.
     */
    private ArrayList<View> pageViews;
    /**
     * From the share_screen extra. When true the activity never starts a call and only receives a
     * share, and several exit paths behave differently.
     */
    private boolean shareScreenMode = false;
    /**
     * Makes onIceGatheringChange act once per peer connection. reconnectMeet clears it so the
     * rebuilt connection joins again.
     */
    private boolean gatheringHandled = false;
    /**
     * Set when startMedia succeeds. Camera, microphone and remote audio toggles do nothing before
     * then.
     */
    private boolean mediaStarted = false;
    /**
     * Set by reconnectMeet and passed as the last argument to requestToken, sendSdp and
     * startMedia.
     */
    private boolean reconnecting = false;
    /**
     * Set when the server ends this device's call. reconnectMeet checks it and stops.
     */
    private boolean kickedOut = false;
    /**
     * 640x480 when the chosen definition is 480, otherwise 1280x720. onResume uses these to start
     * capture.
     */
    private int videoWidth;
    private int videoHeight;

    /*********** onLine showInfoPanel **********/
    private View signalView, meetInfoView;
    private ImageView signalCloseView;
    /**
     * Stats views on the signal panel. They stay null until inflateSignalView runs, and
     * updateStatsDisplay runs only while that panel is visible.
     */
    private TextView audioSendPackageView, audioSendDropPackageView, audioSendDropRateView, audioSendSpeedView, audioSendEncodeView;
    private TextView videoSendPackageView, videoSendDropPackageView, videoSendDropRateView, videoSendSpeedView, sendVideoEncodeView, videoSendDefinitionView, sendVideoConfigSpeedView;
    private TextView audioRecvPackageView, audioRecvDropPackageView, audioRecvDropRateView, audioRecvSpeedView, audioRecvDecodeView;
    private TextView videoRecvPackageView, videoRecvDropPackageView, videoRecvDropRateView, videoRecvSpeedView, recvVideoDecodeView, videoRecvDefinitionView,
            recvVideoDecodeDelayView;
    /*********** meet info **************/
    private TextView meetTopicView, meetStartTimeView, meetDurationView, meetIdView, meetHostPwdView, meetParticipantPwdView, accessNumberView,
            ipAddressView, pinPwdView;
    /**
     * Created with the activity on the main thread, so both its messages and the runnables posted
     * to it run on the UI thread. Those runnables are the token refresh, the controls hide, the
     * meet info retry, the reconnect delay, the join timeout and the remote stream forwarding.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what 1 repeats the screen-share start that onActivityResult performs, using the
                // permission result already stored in the static fields.
                case 1:
                    VideoCapturer capturer = createScreenCapturer();
                    sendShareSession = new MediaSession(CallActivity.this, CallActivity.this, buildIceServers(), MediaSession.Type.send_share_to_meet, capturer);
                    sendShareSession.start();
                    // Launching the home screen puts this activity in the background once the
                    // send-share session has started.
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    startActivity(home);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Looks up the media server's pid through ProcessUtils and kills that process. A null or empty
     * pid means no process was found, and nothing is done.
     */
    private Runnable restartMediaServerRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "mediaserver not exit , kill and restart");
            String pid = ProcessUtils.getMediaServerPid();
            if (!TextUtils.isEmpty(pid)) {
                ProcessUtils.killProcess(pid);
            }
        }
    };

    /**
     * Returns a new empty list on every call, so neither the call started by startCallWithCapturer
     * nor any MediaSession gets ICE servers from this activity.
     */
    private List<PeerConnection.IceServer> buildIceServers() {
        return new ArrayList<>();
    }

    /**
     * Resizes fullscreenRenderer to a 16:9 box on the UI thread, first clearing its right and top
     * margins. A display narrower than 16:9 keeps the full width and gets height width*9/16 (real
     * size 1280x800 gives height 720). Otherwise the renderer takes the full real size (1920x1080
     * stays 1920x1080, because the float ratio 1.7777778 is not below the double limit).
     */
    private void setFullscreenLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) CallActivity.this.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fullscreenRenderer.getLayoutParams();
                int layoutSize = 0;
                layoutParams.rightMargin = 0;
                layoutParams.topMargin = 0;
                double whLimit = 16d / 9d;
                // Integer arithmetic: 1280 * 9 / 16 = 720. In this branch the width is taken from
                // the resource display metrics, not from the real metrics read above.
                if (((float) dm.widthPixels / dm.heightPixels) < whLimit) {
                    layoutSize = dm.widthPixels * 9 / 16;
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                } else {
                    layoutParams.width = dm.widthPixels;
                    layoutSize = dm.heightPixels;
                }
                layoutParams.height = layoutSize;
                fullscreenRenderer.setLayoutParams(layoutParams);
                fullscreenRenderer.setEnableHardwareScaler(true);
                fullscreenRenderer.requestLayout();
                // Drops the last shared frame so it does not stay on the share page after the
                // share has ended.
                if(shareScreenRenderer != null) shareScreenRenderer.clearImage();
            }
        });

    }
    /**
     * Called when a screen share drops. In share-only mode there is no call to go back to, so the
     * global flags are cleared, the share renderer is released and the activity finishes.
     * Otherwise the call renderers come back, all three sessions are closed and set to null, and
     * the layout mode returns to local_small.
     */
    private void resetAfterScreenShare(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TipToast.getInstance(CallActivity.this).show(R.string.screen_share_disconnected);
                if(shareScreenMode) {
                    MeetApplication.isRecording = false;
                    MeetApplication.isInCall = false;
                    Logger.info(TAG,"finish activity when screen share is disconnected,only in the isShreadScreenMode");
                    if(shareScreenRenderer != null) {
                        shareScreenRenderer.setVisibility(View.GONE);
                        shareScreenRenderer.clearImage();
                        shareScreenRenderer.release();
                    }
                    releaseAndFinish();
                }else {
                    if(pipRenderer!=null) pipRenderer.setVisibility(View.VISIBLE);
                    if(fullscreenRenderer!= null) fullscreenRenderer.setVisibility(View.VISIBLE);
                    setFullscreenLayout();
                    if(sendToMeetSession != null) {
                        sendToMeetSession.close();
                        sendToMeetSession = null;
                    }
                    if(recvSession != null) {
                        recvSession.close();
                        recvSession = null;
                    }
                    if(sendShareSession != null) {
                        sendShareSession.close();
                        sendShareSession = null;
                    }
                    if(shareScreenRenderer != null) {
                        shareScreenRenderer.setVisibility(View.GONE);
                        shareScreenRenderer.clearImage();
                    }
                    layoutMode = VideoLayout.local_small;
                }
                // Both branches end on the meeting page with swiping locked, the same state
                // onCreate sets up.
                setPagerScrollAndPage(false, 1);
            }
        });
    }
    /**
     * Routes call audio as Bluetooth state changes. Registered only in normal mode, once
     * audioManager exists. SCO changes are posted 2 s later on the main looper (onReceive runs on
     * the main thread, so the new Handler binds to it); the speakerphone changes at once.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE reads as 0, which matches neither case below, so the
                    // event is ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "BLUETOOTH IS OPEN");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "BLUETOOTH IS CLOSED");
                            // Turning Bluetooth off moves audio back to normal mode without SCO
                            // after 2 s, and turns the speakerphone on immediately.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                    audioManager.setBluetoothScoOn(false);
                                    audioManager.stopBluetoothSco();
                                }
                            }, 2000);
                            audioManager.setSpeakerphoneOn(true);
                            break;
                    }
                    break;
                // Any ACL link, not only a headset, starts SCO in communication mode after the
                // same 2 s delay.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    //蓝牙连接
                    Log.d(TAG, "BLUETOOTH DEVICE IS CONNECTED");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audioManager.setBluetoothScoOn(true);
                            audioManager.startBluetoothSco();
                        }
                    }, 2000);
                    break;
                // Same handling as Bluetooth being switched off.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    //蓝牙连接断开
                    Log.d(TAG, "BLUETOOTH DEVICE IS DISCONNECT");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setBluetoothScoOn(false);
                            audioManager.stopBluetoothSco();
                        }
                    }, 2000);
                    audioManager.setSpeakerphoneOn(true);
                    break;
            }
        }
    };

    /**
     * Reads a boolean intent extra that defaults to false; createVideoCapturer passes it to
     * Camera1Enumerator.
     */
    private boolean shouldCaptureToTexture() {
        return getIntent().getBooleanExtra("org.appspot.apprtc.CAPTURETOTEXTURE", false);
    }

    /**
     * Wraps the stored projection permission Intent in a ScreenCapturerAndroid. Without RESULT_OK
     * it returns null after reportError, which only marks isError, so callers get null rather than
     * an exception. The callback calls reportError again if the projection stops later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VideoCapturer createScreenCapturer() {
        if (screenCaptureResultCode != RESULT_OK) {
            reportError("User didn't give permission to capture the screen.");
            return null;
        }
        return new ScreenCapturerAndroid(
                screenCaptureIntent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                reportError("User revoked permission to capture the screen.");
            }
        });
    }
    /**
     * Sizes a renderer to 16:9 inside the current resource display metrics. A narrow screen keeps
     * its width: 1280x800 gives 1280x720. A wide screen keeps its height: 2400x1080 gives
     * 1080*16/9 = 1920 by 1080.
     */
    private void adjustRendererLayout(SurfaceViewRenderer renderer){
        // The literal is 16/9 as a double, the same limit setFullscreenLayout uses.
        if ((float)getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().heightPixels < 1.7777777777777777D) {
            int size = getResources().getDisplayMetrics().widthPixels * 9 / 16;
            ViewGroup.LayoutParams layoutParams = renderer.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            layoutParams.height = size;
            renderer.setLayoutParams(layoutParams);
        } else {
            int size = getResources().getDisplayMetrics().heightPixels * 16 / 9;
            ViewGroup.LayoutParams layoutParams = renderer.getLayoutParams();
            layoutParams.height = getResources().getDisplayMetrics().heightPixels;
            layoutParams.width = size;
            renderer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Does nothing until media has started. Otherwise it flips cameraEnabled, enables or disables
     * the video track, and makes the preview and the three camera buttons follow the new state.
     */
    private void toggleCamera() {

        if (peerConnectionClient != null && mediaStarted) {
            cameraEnabled = !cameraEnabled;
            peerConnectionClient.setVideoEnabled(cameraEnabled);
            pipRenderer.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
            turnCameraButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
            goneCameraButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
            smallCameraButton.setVisibility(cameraEnabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Requests meeting details with hostPin. On success it stores the result and fills the panel.
     * On error it retries every 15 s while retryCount is at most 10, then hides the loading
     * markers.
     */
    private void fetchMeetInfo() {
        ApiClient.getInstance(CallActivity.this).getMeetInfo(hostPin, new ApiCallback<MeetInfo>() {

            @Override
            public void onSuccess(MeetInfo meetInfo) {
                // Stored on the activity so that a panel inflated later can fill itself at once.
                CallActivity.this.meetInfo = meetInfo;
                showMeetInfo();
            }

            @Override
            public void onError(String e) {
                // retryCount goes from 0 to 11 before this test fails, so one request plus 11
                // retries are made, 12 in all, before loading stops. The panel toggles reset the
                // count.
                if (retryCount <= 10) {
                    retryCount++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchMeetInfo();
                        }
                    }, 15000);
                } else {
                    hideMeetInfoLoading();
                }
            }
        });
    }

    /** Hides the loading marker of each panel that is inflated. */
    private void hideMeetInfoLoading() {
        if (signalView != null) {
            signalView.findViewById(R.id.meet_info_load).setVisibility(View.GONE);
        }
        if (meetInfoView != null) {
            meetInfoView.findViewById(R.id.meet_info_loading).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the shared meeting fields from meetInfo and hides the loading markers. The label rows
     * are looked up from the top, like the fields.
     */
    private void showMeetInfo() {
        hideMeetInfoLoading();
        meetTopicView.setText(meetInfo.getData().getSummary());
        meetStartTimeView.setText(meetInfo.getData().getStartTime());
        // Concatenation with "" turns the duration into text, so setText does not read an int as a
        // string resource id.
        meetDurationView.setText(meetInfo.getData().getDuration() + "");
        meetIdView.setText(roomId);

        // The PIN row is hidden when no pin_code extra was given.
        if(!TextUtils.isEmpty(pinCode)){
            pinPwdView.setText(pinCode);
        }else {
            findViewById(R.id.meet_pin_pwd).setVisibility(View.GONE);
        }
        // Only the host sees the host password; guests have both its value and its label row
        // hidden.
        if(isHost){
            meetHostPwdView.setText(hostPin);
        }else {
            meetHostPwdView.setVisibility(View.GONE);
            findViewById(R.id.meet_host_pw).setVisibility(View.GONE);
        }
        meetParticipantPwdView.setText(guestPin);

        // Access numbers are joined one per line with CRLF, so two numbers show as first, line
        // break, second; an empty or null list hides the row and its label.
        if(meetInfo.getData().getAccessNumbers()!=null && meetInfo.getData().getAccessNumbers().size()>0) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < meetInfo.getData().getAccessNumbers().size(); i++) {
                if (i > 0) {
                    stringBuffer.append("\r\n");
                }
                stringBuffer.append(meetInfo.getData().getAccessNumbers().get(i));
            }
            accessNumberView.setText(stringBuffer);
        }else {
            accessNumberView.setVisibility(View.GONE);
            findViewById(R.id.meet_access_number).setVisibility(View.GONE);
        }
    }

    /**
     * A ViewStub can be inflated only once, so callers inflate only while signalView is null. The
     * meet-info TextView fields are shared with inflateMeetInfoView, so whichever panel was
     * inflated last is the one showMeetInfo fills.
     */
    private void inflateSignalView() {
        signalView = ((ViewStub) findViewById(R.id.view_signal)).inflate();
        signalCloseView = (ImageView) findViewById(R.id.iv_singial_close);
        signalCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button only hides the panel. The views stay inflated, so
                // toggleStatsView can show the panel again.
                if (signalView.getVisibility() == View.VISIBLE) {
                    signalView.setVisibility(View.GONE);
                }
            }
        });
        audioSendPackageView = (TextView) findViewById(R.id.txt_audio_send_package);
        audioSendDropPackageView = (TextView) findViewById(R.id.txt_audio_drop_package);
        audioSendDropRateView = (TextView) findViewById(R.id.txt_audio_drop_rate);
        audioSendSpeedView = (TextView) findViewById(R.id.txt_audio_send_speed);
        audioSendEncodeView = (TextView) findViewById(R.id.txt_audio_send_encode);
        videoSendPackageView = (TextView) findViewById(R.id.txt_video_send_package);
        videoSendDropPackageView = (TextView) findViewById(R.id.txt_video_send_drop_package);
        videoSendDropRateView = (TextView) findViewById(R.id.txt_video_send_drop_rate);
        videoSendSpeedView = (TextView) findViewById(R.id.txt_video_send_speed);
        videoSendDefinitionView = (TextView) findViewById(R.id.txt_video_send_definition);
        sendVideoEncodeView = (TextView) findViewById(R.id.txt_send_video_encode);
        sendVideoConfigSpeedView = (TextView) findViewById(R.id.txt_send_video_config_speed);
        audioRecvPackageView = (TextView) findViewById(R.id.txt_audio_recv_package);
        audioRecvDropPackageView = (TextView) findViewById(R.id.txt_audio_recv_drop_package);
        audioRecvDropRateView = (TextView) findViewById(R.id.txt_audio_recv_drop_rate);
        audioRecvSpeedView = (TextView) findViewById(R.id.txt_audio_recv_speed);
        audioRecvDecodeView = (TextView) findViewById(R.id.txt_audio_recv_decode);
        videoRecvPackageView = (TextView) findViewById(R.id.txt_video_recv_package);
        videoRecvDropPackageView = (TextView) findViewById(R.id.txt_video_recv_drop_package);
        videoRecvDropRateView = (TextView) findViewById(R.id.txt_video_recv_drop_rate);
        videoRecvSpeedView = (TextView) findViewById(R.id.txt_video_recv_speed);
        videoRecvDefinitionView = (TextView) findViewById(R.id.txt_video_recv_definition);
        recvVideoDecodeView = (TextView) findViewById(R.id.txt_recv_video_decode);
        recvVideoDecodeDelayView = (TextView) findViewById(R.id.txt_recv_video_decode_delay);
        meetTopicView = (TextView) findViewById(R.id.txt_meet_topic);
        meetStartTimeView = (TextView) findViewById(R.id.txt_meet_start_time);
        meetDurationView = (TextView) findViewById(R.id.txt_meet_durition);
        meetIdView = (TextView) findViewById(R.id.txt_meet_id);
        meetHostPwdView = (TextView) findViewById(R.id.txt_meet_host_pw);
        meetParticipantPwdView = (TextView) findViewById(R.id.txt_meet_participaint_pwd);
        accessNumberView = (TextView) findViewById(R.id.txt_accecc_num);
        ipAddressView = (TextView) findViewById(R.id.txt_ip_addr);
        pinPwdView = (TextView) findViewById(R.id.txt_pin_pwd);
        // The shared key listener handles back and swallows D-pad and enter keys while the panel
        // has focus.
        signalView.setOnKeyListener(onKeyListener);
        signalView.requestFocus();
    }

    /**
     * Inflates the meeting info panel once and points the shared meeting TextView fields at its
     * views. It fills them at once if meetInfo is already loaded, shows the Wi-Fi IPv4 address
     * when on Wi-Fi, and takes focus so the key listener receives keys.
     */
    private void inflateMeetInfoView() {
        meetInfoView = ((ViewStub) findViewById(R.id.view_meet_info)).inflate();
        meetTopicView = (TextView) findViewById(R.id.txt_meet_topic);
        meetStartTimeView = (TextView) findViewById(R.id.txt_meet_start_time);
        meetDurationView = (TextView) findViewById(R.id.txt_meet_durition);
        meetIdView = (TextView) findViewById(R.id.txt_meet_id);
        meetHostPwdView = (TextView) findViewById(R.id.txt_meet_host_pwd);
        meetParticipantPwdView = (TextView) findViewById(R.id.txt_meet_participaint_pwd);
        accessNumberView = (TextView) findViewById(R.id.txt_accecc_num);
        ipAddressView = (TextView) findViewById(R.id.txt_ip_addr);
        pinPwdView = (TextView)findViewById(R.id.txt_pin_pwd);
        if (meetInfo != null) {
            showMeetInfo();
        }
        // On mobile data or with no network, the address view keeps its layout text.
        if(NetworkUtils2.isWifiConnected(CallActivity.this)) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo returns the address packed into an int; intToInetAddress unpacks it so
            // getHostAddress can produce dotted text.
            int ipAddress = wifiInfo.getIpAddress();
            InetAddress inetAddress = NetworkUtils.intToInetAddress(ipAddress);
            String strIp = inetAddress.getHostAddress();
            ipAddressView.setText(strIp);
        }
        meetInfoView.setOnKeyListener(onKeyListener);
        meetInfoView.requestFocus();
    }

    /**
     * Flips the control fragment between shown and hidden with a fade, but only once the fragment
     * exists and is added. Exceptions from the transaction, for example a commit after the state
     * has been saved, are caught and printed.
     */
    private void toggleControlsFragment() {
        if(controlFragment != null) {
            if(controlFragment == null  || (controlFragment != null && controlFragment.isAdded())) {
                try {
                    controlFragmentVisible = !controlFragmentVisible;
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (controlFragmentVisible) {
                        fragmentTransaction.show(controlFragment);
                    } else {
                        fragmentTransaction.hide(controlFragment);
                    }
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Same toggle for the chat fragment, driven by chatFragmentVisible.
     */
    private void toggleChatFragment(){
        if(chatFragment != null) {
            if(chatFragment == null  || (chatFragment != null && chatFragment.isAdded())) {
                try {
                    chatFragmentVisible = !chatFragmentVisible;
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (chatFragmentVisible) {
                        fragmentTransaction.show(chatFragment);
                    } else {
                        fragmentTransaction.hide(chatFragment);
                    }
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    // Should be called from UI thread
    private void enableConnectedCall() {
        // Asks for stats every 1000 ms. onIceConnected calls this before it sets iceConnected to
        // true, so the check passes on each new connection.
        if (peerConnectionClient != null && !iceConnected) {
            peerConnectionClient.enableStatsEvents(true, 1000);
        } else {
            Logger.warn(TAG, "Call is connected in closed or error state");
        }
    }

    // Disconnect from remote resources, dispose of local resources, and exit.
    private void releaseAndFinish() {
        // Cleared first so that network callbacks still in flight see the activity as stopped and
        // return early.
        activityRunning = false;
        if (disconnectDialog != null) disconnectDialog.dismiss();
        if (meetEventsSource != null) {
            meetEventsSource.stop();
            meetEventsSource = null;
        }
        if(chatingEventsSource != null){
            chatingEventsSource.stop();
            chatingEventsSource = null;
        }
        // Targets are cleared before the renderers are released below, so no frame reaches a
        // released renderer.
        if (remoteProxyRenderer != null) {
            remoteProxyRenderer.setTarget(null);
        }
        if (localProxyVideoSink != null) {
            localProxyVideoSink.setTarget(null);
        }
        if (signalingClient != null) {
            signalingClient.disconnectFromRoom();
            signalingClient = null;
        }
        if (videoFileRenderer != null) {
            videoFileRenderer.release();
            videoFileRenderer = null;
        }
        // RESULT_OK only when ICE is connected at this moment and no error was reported.
        setResult(iceConnected && !isError ? RESULT_OK : RESULT_CANCELED);
        if (sendToMeetSession != null) {
            sendToMeetSession.close();
            sendToMeetSession = null;
        }
        if (recvSession != null) {
            recvSession.close();
            recvSession = null;
        }
        if(shareScreenRenderer != null) {
            shareScreenRenderer.release();
            shareScreenRenderer = null;
        }
        if (sendShareSession != null) {
            sendShareSession.close();
            sendShareSession = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }
        if (networkMonitor != null) {
            networkMonitor.stop();
        }
        CallManager.getInstance(this).removeListener(this);
        EventBus.getDefault().unregister(this);
        // Removing these runnables stops the token refresh loop and the controls toggle from
        // firing after finish.
        handler.removeCallbacks(refreshTokenRunnable);
        handler.removeCallbacks(toggleControlsRunnable);
        finish();
    }

    /**
     * Logs the description and marks isError on the UI thread. It does not end or change the call;
     * the result code and the callers handle that.
     */
    private void reportError(final String description) {
        Logger.error(TAG,"reportError : "+description);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                }
            }
        });
    }

    /**
     * Uses the file named by the VIDEO_FILE_AS_CAMERA extra when given, otherwise a Camera1
     * capturer from createCameraCapturer. Returns null if the file cannot be opened or no camera
     * works, and callers pass that null on to the peer connection.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        String videoFileAsCamera = getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
        if (videoFileAsCamera != null) {
            try {
                videoCapturer = new FileVideoCapturer(videoFileAsCamera);
            } catch (IOException e) {
                reportError("Failed to open video file for emulated camera");
                return null;
            }
        } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(shouldCaptureToTexture()));
        }

        if (videoCapturer == null) {
            Logger.error(TAG,"Failed to open camera");

            return null;
        }
        return videoCapturer;
    }
    /**
     * Flattens a legacy stats report into name-to-value strings. If a name appears twice, the
     * later value wins.
     */
    private Map<String,String> statsReportToMap(StatsReport statsReport){
        Map<String,String> map = new HashMap<>();
        for(StatsReport.Value value : statsReport.values){
            map.put(value.name,value.value);
        }
        return map;
    }

    /**
     * Number of stats samples shown so far. It only advances while the signal panel is visible,
     * because onStatsReport skips updateStatsDisplay otherwise.
     */
    private int statsSampleCount = 0;
    private static final int STATS_HISTORY_SIZE = 60;
    
    /**
     * Ring buffers of the last 60 cumulative packet counts for each stream, used to work out the
     * recent drop rate.
     */
    private long[] audioSendLostHistory = new long[STATS_HISTORY_SIZE];
    private long[] audioSendSentHistory = new long[STATS_HISTORY_SIZE];
    private long[] videoSendLostHistory = new long[STATS_HISTORY_SIZE];
    private long[] videoSendSentHistory = new long[STATS_HISTORY_SIZE];
    private long[] audioRecvLostHistory = new long[STATS_HISTORY_SIZE];
    private long[] audioRecvReceivedHistory = new long[STATS_HISTORY_SIZE];
    private long[] videoRecvLostHistory = new long[STATS_HISTORY_SIZE];
    private long[] videoRecvReceivedHistory = new long[STATS_HISTORY_SIZE];
    
    /**
     * Fills the signal panel from one set of legacy stats reports. It shows packet counts, drop
     * rates, codecs, resolutions and speeds, and updates the per-stream history and previous byte
     * counts used by the next call.
     */
    private void updateStatsDisplay(StatsReport[] reports) {
        // idx walks a 60-slot ring: sample 0 and sample 60 share slot 0, and sample 61 reads slot
        // 1.
        int idx = statsSampleCount % STATS_HISTORY_SIZE;
        long now = System.currentTimeMillis();
        // seconds since the previous report
        long timeDiff = (now - lastStatsTime) / 1000;
        // Gaps shorter than a second truncate to 0 and count as one second. The first sample, with
        // lastStatsTime still 0, gets a huge value, but the byte counters are 0 then, so only
        // "0kbps" is shown.
        if (timeDiff == 0) timeDiff = 1;
        
        for (StatsReport report : reports) {
            // Legacy reports with type ssrc carry one stream each; the id tells send from receive,
            // and mediaType chooses the audio or video views.
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                Map<String,String> map = statsReportToMap(report);
                String mediaType = map.get("mediaType");
                if (mediaType != null && mediaType.equals("video")) {
                    String packetsSent = map.get("packetsSent");
                    String packetsLost = map.get("packetsLost");
                    videoSendPackageView.setText(packetsSent);
                    videoSendDropPackageView.setText(packetsLost);

                    // Counts arrive as decimal strings. If either is missing, the drop rate is
                    // skipped and the history slot is left unchanged.
                    if(packetsSent != null && packetsLost != null) {
                        long sent = Long.valueOf(packetsSent);
                        long lost = Long.valueOf(packetsLost);
                        // Until sample 60 the rate covers the whole call. 10 lost against 990 sent
                        // gives 100*10/1000 = 1%; 5 lost gives 500/995, which truncates to 0%.
                        if (statsSampleCount <= STATS_HISTORY_SIZE) {
                            // Not enough samples yet
                            if (sent != 0) {
                                videoSendDropRateView.setText(Math.abs(100 * lost / (sent + lost)) + "%");
                            }
                        } else {
                            // After 60 samples, slot idx still holds the totals from 60 samples
                            // earlier, so the differences cover only that window. Totals of 10000
                            // sent and 200 lost against a slot of 7000 and 150 give 50*100/3050 =
                            // 1%.
                            long lastSent = sent - videoSendSentHistory[idx];
                            long lastLost = lost - videoSendLostHistory[idx];
                            long total = lastSent + lastLost;
                            if (total != 0) {
                                videoSendDropRateView.setText(Math.abs(lastLost * 100 / total) + "%");
                            }
                        }
                        // The current totals overwrite the slot after it has been read, ready for
                        // the sample 60 steps later.
                        videoSendSentHistory[idx] = sent;
                        videoSendLostHistory[idx] = lost;
                    }
                    videoSendDefinitionView.setText(map.get("googFrameWidthSent") + "x" + map.get("googFrameHeightSent"));
                    sendVideoEncodeView.setText(map.get("googCodecName"));
                    // speed
                    if (map.get("bytesSent") != null) {
                        long tmp = Long.valueOf(map.get("bytesSent"));
                        // A previous count of 0 means there is no base yet, so this sample only
                        // stores one and shows 0kbps.
                        if (videoSendBytes != 0) {
                            // Bits over timeDiff seconds, divided by 1024: 125000 more bytes in 1
                            // s gives 125000*8/1/1024 = 976 kbps. A result of 0 leaves the
                            // previous text in place.
                            long velocity = (tmp - videoSendBytes) * 8 / timeDiff / 1024;
                            if (velocity != 0) {
                                videoSendSpeedView.setText(velocity + "kbps");
                            }

                        } else {
                            videoSendSpeedView.setText("0kbps");
                        }
                        videoSendBytes = tmp;
                    }
                } else if (mediaType != null && mediaType.equals("audio")) {
                    String packetsSent = map.get("packetsSent");
                    String packetsLost = map.get("packetsLost");
                    audioSendPackageView.setText(packetsSent);
                    audioSendDropPackageView.setText(packetsLost);

                    if(packetsSent != null && packetsLost != null) {
                        long sent = Long.valueOf(packetsSent);
                        long lost = Long.valueOf(packetsLost);
                        if (statsSampleCount <= STATS_HISTORY_SIZE) {
                            // Not enough samples yet
                            if (sent != 0) {
                                audioSendDropRateView.setText(Math.abs(100 * lost / (sent + lost)) + "%");
                            }
                        } else {
                            long lastSent = sent - audioSendSentHistory[idx];
                            long lastLost = lost - audioSendLostHistory[idx];
                            long total = lastSent + lastLost;
                            if (total != 0) {
                                audioSendDropRateView.setText(Math.abs(lastLost * 100 / total) + "%");
                            }
                        }
                        audioSendSentHistory[idx] = sent;
                        audioSendLostHistory[idx] = lost;
                    }
                    audioSendEncodeView.setText(map.get("googCodecName"));
                    if (map.get("bytesSent") != null) {
                        long tmp = Long.valueOf(map.get("bytesSent"));
                        if (audioSendBytes != 0) {
                            long velocity = (tmp - audioSendBytes) * 8 / timeDiff / 1024;
                            if (velocity != 0) {
                                audioSendSpeedView.setText(velocity + "kbps");
                            }
                        } else {
                            audioSendSpeedView.setText("0kbps");
                        }
                        audioSendBytes = tmp;
                    }
                }
            } else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                Map<String,String> map = statsReportToMap(report);
                String mediaType = map.get("mediaType");
                if (mediaType != null && mediaType.equals("video")) {
                    String packetReceived = map.get("packetsReceived");
                    String packetsLost = map.get("packetsLost");
                    videoRecvPackageView.setText(packetReceived);
                    videoRecvDropPackageView.setText(packetsLost);

                    if(packetReceived != null && packetsLost != null) {
                        long received = Long.valueOf(packetReceived);
                        long lost = Long.valueOf(packetsLost);
                        if (statsSampleCount <= STATS_HISTORY_SIZE) {
                            // Not enough samples yet
                            if (received != 0) {
                                videoRecvDropRateView.setText(Math.abs(100 * lost / (received + lost)) + "%");
                            }
                        } else {
                            long lastReceived = received - videoRecvReceivedHistory[idx];
                            long lastLost = lost - videoRecvLostHistory[idx];
                            long total = lastReceived + lastLost;
                            if (total != 0) {
                                videoRecvDropRateView.setText(Math.abs(lastLost * 100 / total) + "%");
                            }
                        }
                        videoRecvReceivedHistory[idx] = received;
                        videoRecvLostHistory[idx] = lost;
                    }
                    recvVideoDecodeView.setText(map.get("googCodecName"));
                    videoRecvDefinitionView.setText(map.get("googFrameWidthReceived") + "x" + map.get("googFrameHeightReceived"));
                    // Current decode delay in milliseconds, shown as reported.
                    recvVideoDecodeDelayView.setText(map.get("googCurrentDelayMs"));
                    if (map.get("bytesReceived") != null) {
                        long tmp = Long.valueOf(map.get("bytesReceived"));
                        if (videoRecvBytes != 0) {
                            long velocity = (tmp - videoRecvBytes) * 8 / timeDiff / 1024;
                            if (velocity != 0) {
                                videoRecvSpeedView.setText(velocity + "kbps");
                            }
                        } else {
                            videoRecvSpeedView.setText("0kbps");
                        }
                        videoRecvBytes = tmp;
                    }
                } else if (mediaType != null && mediaType.equals("audio")) {
                    String packetReceived = map.get("packetsReceived");
                    String packetsLost = map.get("packetsLost");
                    audioRecvPackageView.setText(packetReceived);
                    audioRecvDropPackageView.setText(packetsLost);

                    if(packetReceived != null && packetsLost != null) {
                        long received = Long.valueOf(packetReceived);
                        long lost = Long.valueOf(packetsLost);
                        if (statsSampleCount <= STATS_HISTORY_SIZE) {
                            // Not enough samples yet
                            if (received != 0) {
                                audioRecvDropRateView.setText(Math.abs(100 * lost / (received + lost)) + "%");
                            }
                        } else {
                            long lastReceived = received - audioRecvReceivedHistory[idx];
                            long lastLost = lost - audioRecvLostHistory[idx];
                            long total = lastReceived + lastLost;
                            if (total != 0) {
                                audioRecvDropRateView.setText(Math.abs(lastLost * 100 / total) + "%");
                            }
                        }
                        audioRecvReceivedHistory[idx] = received;
                        audioRecvLostHistory[idx] = lost;
                    }
                    audioRecvDecodeView.setText(map.get("googCodecName"));
                    if (map.get("bytesReceived") != null) {
                        long tmp = Long.valueOf(map.get("bytesReceived"));
                        if (audioRecvBytes != 0) {
                            long velocity = (tmp - audioRecvBytes) * 8 / timeDiff / 1024;
                            if (velocity != 0) {
                                audioRecvSpeedView.setText(velocity + "kbps");
                            }
                        } else {
                            audioRecvSpeedView.setText("0kbps");
                        }
                        audioRecvBytes = tmp;
                    }
                }
            } else if (report.id.equals("bweforvideo")) {
                Map<String,String> map = statsReportToMap(report);
                // The target is in bits per second; dividing by 1000 (not 1024 as for speeds)
                // gives kbps, so 1500000 shows as 1500kbps.
                sendVideoConfigSpeedView.setText(Integer.parseInt(map.get("googTargetEncBitrate")) / 1000 + "kbps");
            }
        }
        // Counter and timestamp advance once per set of reports, after every stream has used the
        // same idx and timeDiff.
        statsSampleCount++;
        lastStatsTime = now;
    }

    /**
     * Creates the first working capturer. Front-facing cameras are tried first, then the others,
     * with no events handler. Returns null when the list is empty or every creation fails.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        Logging.d(TAG,"camera name length: "+"isFrontFacing :" + deviceNames.length);
        for(int i=0;i<deviceNames.length;i++){
            Logging.d(TAG, deviceNames[i]+",camera name:" + deviceNames[i]);
        }

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "camera number:" + deviceName);
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Starts this device as the offering side. Local signalling parameters are built with
     * initiator true and no ICE servers, the peer connection is created with the given capturer
     * (which may be null), and an offer is made. The offer's SDP leaves through
     * onIceGatheringChange, not onLocalDescription.
     */
    private void startCallWithCapturer(VideoCapturer capturer) {
        Logger.info(TAG, "startCallCustom");
        connectionParams = new SignalingClient.SignalingParameters(buildIceServers(), true, null, null, null, null, null);
        peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteSinks, capturer, connectionParams);
        Logger.info(TAG, "start call create offer");
        peerConnectionClient.createOffer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the screen capture permission request
        if (requestCode == 1 &&  resultCode == RESULT_OK) {
            Log.d("requestCode", "requestCode:" + requestCode +"resultCode:" + resultCode );
            // The stored code and Intent are what createScreenCapturer and handler message 1 read.
            screenCaptureResultCode = resultCode;
            screenCaptureIntent =  data;
            VideoCapturer capturer = createScreenCapturer();
            sendShareSession = new MediaSession(this, this, buildIceServers(), MediaSession.Type.send_share_to_meet, capturer);
            sendShareSession.start();
            // goto home
            Intent home = new Intent(Intent.ACTION_MAIN);
            // Going to the home screen leaves the share running while this activity is in the
            // background.
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } else {
            Log.d("requestCode", "requestCode:" + requestCode +"resultCode:" + resultCode);
        }
    }

    /**
     * No-op before the pager exists. The second argument is a page index: 0 is the share page, 1
     * the meeting page.
     */
    private void setPagerScrollAndPage(boolean isCanScroll, int currentItemIndex) {
        if(viewPager != null) {
            viewPager.setIsCanScroll(isCanScroll);
            viewPager.setCurrentItem(currentItemIndex);
        }
    }
    /**
     * Posted by refreshRoomToken for the next refresh. reconnectMeet and releaseAndFinish remove
     * it.
     */
    private Runnable refreshTokenRunnable = () -> {
        refreshRoomToken();
    };
    /**
     * Rebuilds the whole call after a disconnect. It returns early when the activity is stopping
     * or the call was ended by the server. Otherwise it shows the reconnect dialog, closes every
     * session, tells the server to drop the old call and token, stops the event sources and
     * signalling, disposes of the peer connection, then creates a new factory and capturer and
     * makes a fresh offer.
     */
    private void reconnectMeet() {
        // The stack trace logs which path asked for the reconnect.
        Logger.info(TAG, "" + Log.getStackTraceString(new Throwable()));
        Logger.info(TAG, "meet disconnected then to reconnect");
        if(!activityRunning){
            Logger.error(TAG,"activity is not running , cancel reconnect meet");
            return;
        }
        if (kickedOut) {
            Logger.error(TAG, "kicked out by other host , cancel reconnect meet");
            return;
        }
        // From now on, requestToken, sendSdp and startMedia are told that this join is a
        // reconnect.
        reconnecting = true;
        if(disconnectDialog!=null){
            disconnectDialog.dismiss();
        }

        // The dialog's button ends the call. onIceConnected dismisses the dialog once the new
        // connection is up.
        disconnectDialog =  DialogUtil.showTipDialog(CallActivity.this, getString(R.string.network_unsmooth), false, true,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               releaseAndFinish();
            }
        });

        if(sendToMeetSession!=null) {
            sendToMeetSession.close();
            sendToMeetSession = null;
        }

        if(recvSession != null) {
            recvSession.close();
            recvSession = null;
        }

        if(sendShareSession != null) {
            sendShareSession.close();
            sendShareSession = null;
        }
        // The old roomToken and callUuid are still in the fields here, so the server releases the
        // previous call before startCallWithSdp requests a new token.
        ApiClient.getInstance(getApplicationContext()).disconnectCall(roomToken, participantId, callUuid,roomId);
        ApiClient.getInstance(getApplicationContext()).releaseToken(roomToken,roomId);
        if(meetEventsSource!=null){
            meetEventsSource.stop();
            meetEventsSource =null;
        }
        if(chatingEventsSource!=null){
            chatingEventsSource.stop();
            chatingEventsSource =null;
        }
        if(signalingClient != null){
            signalingClient.disconnectFromRoom();
            signalingClient = null;
        }

        if(peerConnectionClient != null){
            peerConnectionClient.dispose();
            peerConnectionClient = null;
        }

        // Removing the refresh runnable keeps the old token's refresh loop from running alongside
        // the new one that startMedia starts.
        handler.removeCallbacks(refreshTokenRunnable);
        // Cleared so the rebuilt connection's gathering callback runs the join again.
        gatheringHandled = false;
        peerConnectionClient = new PeerConnectionClient(getApplicationContext(), eglBase, peerConnectionParameters, CallActivity.this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionClient.createPeerConnectionFactory(options);
        // The new capturer replaces the field, so onResume starts this one from now on.
        videoCapturer = createVideoCapturer();
        startCallWithCapturer(videoCapturer);
    }

    /**
     * Keeps the room token alive. Each success stores the new token and schedules the next refresh
     * at one third of its lifetime. A 403 error stops the loop, and other errors retry every 5 s.
     * Both paths stop once the activity is no longer running.
     */
    private void refreshRoomToken() {
        ApiClient.getInstance(getApplicationContext()).refreshToken(roomId, roomToken, new ApiCallback<NewToken>() {
            @Override
            public void onSuccess(NewToken newToken) {
                // API calls read roomToken at call time, so later calls use the new token.
                roomToken = newToken.getResult().getToken();
                Logger.info(TAG, " mRoomToken refreshToken onSuccess");
                Logger.info(TAG, "onSuccess: refresh token success");
                if(activityRunning) {
                    // If expires is 3600 seconds, the next refresh runs after 1200 * 1000 ms,
                    // which is 20 minutes. If the value is integral, the division truncates, so
                    // 100 gives 33000 ms.
                    handler.postDelayed(refreshTokenRunnable, (newToken.getResult().getExpires() / 3) * 1000);
                }else {
                    Logger.error(TAG,"activityRunning false stop refresh token ");
                }
            }

            @Override
            public void onError(String e) {
                Logger.error(TAG, "onError: " + e);
                // status code 403 will forbidden 
                if(e != null && e.contains("403")) {
                    // Nothing is rescheduled, which ends the refresh loop.
                    Logger.info(TAG, "refresh token forbidden, exit call");
                }else {
                    if(activityRunning) {
                        Logger.error(TAG, "refresh token error retry to refresh");
                        handler.postDelayed(refreshTokenRunnable, 5000);
                    }else{
                        Logger.error(TAG,"activityRunning stop refresh token");
                    }
                }
            }
        });
    }

    /**
     * Shows or hides the signal panel. The first call inflates it, and inflating makes it visible.
     * The meeting info panel is hidden so only one panel shows, and the controls timer is
     * restarted. A meeting info fetch starts only when none is loaded and the loading marker is
     * hidden, since a visible marker means a fetch is already in progress.
     */
    private void toggleStatsView() {
        if (signalView == null) {
            inflateSignalView();
        } else if (signalView.getVisibility() == View.GONE) {
            signalView.setVisibility(View.VISIBLE);
            signalView.requestFocus();
        } else {
            signalView.setVisibility(View.GONE);
        }
        if (meetInfoView != null && meetInfoView.getVisibility() == View.VISIBLE) {
            meetInfoView.setVisibility(View.GONE);
        }
        scheduleControlsHide();
        // The retry count starts over for each new fetch started from a panel.
        if (meetInfo == null) {
            if (signalView.findViewById(R.id.meet_info_load).getVisibility() == View.GONE) {
                retryCount = 0;
                signalView.findViewById(R.id.meet_info_load).setVisibility(View.VISIBLE);
                fetchMeetInfo();
            }
        }
    }

    /**
     * Counts meet info retries. The panel toggles reset it to 0 before starting a fetch.
     */
    private int retryCount = 0;

    /**
     * Same as toggleStatsView for the meeting info panel, which is also brought to the front when
     * shown again.
     */
    private void toggleMeetInfoView() {
        if (meetInfoView == null) {
            inflateMeetInfoView();
        } else if (meetInfoView.getVisibility() == View.GONE) {
            meetInfoView.bringToFront();
            meetInfoView.setVisibility(View.VISIBLE);
            meetInfoView.requestFocus();
        } else {
            meetInfoView.setVisibility(View.GONE);
        }
        if (signalView != null && signalView.getVisibility() == View.VISIBLE) {
            signalView.setVisibility(View.GONE);
        }
        scheduleControlsHide();
        if (meetInfo == null) {
            if (meetInfoView.findViewById(R.id.meet_info_loading).getVisibility() == View.GONE) {
                retryCount = 0;
                meetInfoView.findViewById(R.id.meet_info_loading).setVisibility(View.VISIBLE);
                fetchMeetInfo();
            }
        }
    }


    /**
     * Joins by token: picks the pin and display name, requests a room token, then hands the SDP to
     * sendLocalSdp. A token error shows a toast and ends the call. The activityRunning checks drop
     * the work if the activity is tearing down.
     */
    private void startCallWithSdp(SessionDescription sdp) {
        if (!activityRunning) {
            Logger.info(TAG, "activityRunning not running cancel startCall");
            return;
        }
        // A host always sends roomPin. A guest sends roomPin only when a pin is required, so a
        // guest without pinRequired sends "none".
        String pin = isHost ? roomPin : (pinRequired ? roomPin: "none");

        Logger.info(TAG, "start call");
        // The first name key wins when set; otherwise device_name is used, with "" as the
        // fallback.
        String displayName = PrefUtils.getString(CallActivity.this, "vcsmeeting263_name");
        displayName = TextUtils.isEmpty(displayName) ? PrefUtils.getString(CallActivity.this, "device_name","") : displayName;
        // Clearing the stored name after reading it means later joins, including a reconnect, fall
        // back to device_name.
        PrefUtils.putString(CallActivity.this, "vcsmeeting263_name","");
        ApiClient.getInstance(getApplicationContext()).requestToken(displayName, roomId, pin, new ApiCallback<TokenResult>() {
                    @Override
                    public void onSuccess(TokenResult roomTokenResult) {
                        Logger.info(TAG, "onSuccess: requestToken");
                        if (!activityRunning) {
                            Logger.info(TAG, "activityRunning not running cancel sendLocalSDP");
                            return;
                        }
                        roomToken = roomTokenResult.getResult().getToken();
                        Logger.info(TAG, "mRoomToken requestToken onSuccess");
                        participantId = roomTokenResult.getResult().getParticipant_uuid();
                        // send SDP
                        sendLocalSdp(sdp);
                    }

                    @Override
                    public void onError(String e) {
                        Logger.error(TAG, "onError: requestToken " + e);
                        TipToast.getInstance(CallActivity.this).show(getString(R.string.join_meet_failed));
                        releaseAndFinish();
                    }
                },
                reconnecting);
    }

    /**
     * Stops any running meeting event source before replacing it, so only one stream delivers
     * events.
     */
    private void startMeetEvents(String url) {
        if(meetEventsSource!=null) {
            meetEventsSource.stop();
        }
        meetEventsSource = new MeetEventSource(url, this);
        meetEventsSource.start();
    }
    /**
     * Same replacement rule for the chat event source.
     */
    private void startChatEvents(String url){
        if(chatingEventsSource != null){
            chatingEventsSource.stop();
        }
        chatingEventsSource = new ChatEventSource(url,this);
        chatingEventsSource.start();
    }
    /**
     * Rewrites the local SDP line by line before sending. It adds bandwidth and codec limits for
     * the chosen definition and, when VP8 is preferred, removes H264. Returns null for an empty
     * input. Every output line ends in CRLF.
     */
    private String mungeSdp(String sdp) {
        if (TextUtils.isEmpty(sdp)) {
            return null;
        }

        // Models listed in DeviceList.DEVICE720 skip every rewrite, including the H264 removal.
        if (DeviceList.DEVICE720.contains(Build.MODEL)) {
            return sdp;
        }
        String[] lines = sdp.split("\r\n");
        StringBuffer newSB = new StringBuffer();
        // Same choice as in onCreate: the Wi-Fi key on Wi-Fi, the mobile key on mobile data,
        // otherwise meet_definition, each defaulting to DeviceList.getDefaultDefinitionH(). Only
        // 1080, 720 and 480 change any line.
        int def  = NetworkUtils2.isWifiConnected(CallActivity.this) ? PrefUtils.getInt(CallActivity.this,"video_definition_wifi", DeviceList.getDefaultDefinitionH()):(NetworkUtils2.isMobileConnected(CallActivity.this)
        ? PrefUtils.getInt(CallActivity.this,"video_definition_net", DeviceList.getDefaultDefinitionH()) : PrefUtils.getInt(CallActivity.this,"meet_definition", DeviceList.getDefaultDefinitionH()));
        String h264PayloadType = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean isMcuCode = false;
            if(def == 1080){
                // At 1080 with H264 preferred, the fmtp line that carries all three H264 keys is
                // written with extra limit parameters appended.
                if(preferredCodec.equals("H264") && line.startsWith("a=fmtp") && line.contains("level-asymmetry-allowed") && line.contains("packetization-mode") && line.contains("profile-level-id")){
                    newSB.append(line);
                    newSB.append(";max-br=3732");
                    newSB.append(";max-mbps=245760");
                    newSB.append(";max-fs=8192");
                    newSB.append(";max-smbps=245760");
                    newSB.append(";max-fps=3000");
                    newSB.append(";max-fr=30");
                    newSB.append("\r\n");
                    isMcuCode = true;
                }else if(preferredCodec.equals("VP8") && line.startsWith("a=rtpmap") && line.contains("VP8")){
                    newSB.append(line);
                    newSB.append("\r\n");
                    // The id is the text between the colon and the first space, so "a=rtpmap:96
                    // VP8/90000" gives 96 and adds "a=fmtp:96 max-fs=8160;max-fr=30".
                    String id = line.substring(line.indexOf(":") + 1, line.indexOf(" "));
                    newSB.append("a=fmtp:").append(id).append(" max-fs=8160;max-fr=30").append("\r\n");
                    isMcuCode = true;
                }

                // The bandwidth line goes right after the connection line that directly follows
                // m=video. 1080 adds b=AS:2400, 720 adds 1200 and 480 adds 512, in kbps.
                if (line.startsWith("c=IN IP4") && lines[i - 1].startsWith("m=video")) {
                    newSB.append(line).append("\r\n").append("b=AS:2400").append("\r\n");
                    isMcuCode = true;
                }
            }else if(def == 720){
                if (line.startsWith("c=IN IP4") && lines[i - 1].startsWith("m=video")) {
                    newSB.append(line).append("\r\n").append("b=AS:1200").append("\r\n");
                    isMcuCode = true;
                }
            }else if(def == 480){
                if (line.startsWith("c=IN IP4") && lines[i - 1].startsWith("m=video")) {
                    newSB.append(line).append("\r\n").append("b=AS:512").append("\r\n");
                    isMcuCode = true;
                }
            }
            // The c= line has already been written together with its b= line, or the codec line
            // with its limits, so normal copying must skip it.
            if (isMcuCode) {
                continue;
            }
            // With VP8 preferred, the H264 rtpmap line is dropped after its payload number is
            // recorded. That number is the text between the colon and the last space, so
            // "a=rtpmap:100 H264/90000" gives 100. Later lines containing ":100", such as
            // "a=rtcp-fb:100 nack", are dropped too.
            if (preferredCodec.equals("VP8")) {
                if (line.startsWith("a=rtpmap") && line.contains("H264")) {
                    h264PayloadType = line.substring(line.indexOf(":") + 1, line.lastIndexOf(" "));
                    continue;
                } else if (line.contains(":" + h264PayloadType)) {
                    continue;
                }
            }
            newSB.append(line);
            newSB.append("\r\n");
        }

        // A second pass removes that payload number from the m=video format list, so the list no
        // longer names the dropped codec.
        if (preferredCodec.equals("VP8") && h264PayloadType != null) {
            String[] finalSdpLines = newSB.toString().split("\r\n");
            newSB = new StringBuffer();
            for (int i = 0; i < finalSdpLines.length; i++) {
                String line = finalSdpLines[i];
                if (line.startsWith("m=video") && line.contains(h264PayloadType)) {
                    line = line.replace(h264PayloadType, "");
                }
                newSB.append(line).append("\r\n");
            }
        }
        return newSB.toString();
    }

    /**
     * Sends the rewritten offer with the current token and participant. On success it stores
     * callUuid and calls startMedia. When media starts, it begins token refresh and both event
     * streams, sets the returned SDP as the answer on the UI thread, and posts the room pin. Any
     * error while the activity runs ends the call with a toast.
     */
    private void sendLocalSdp(SessionDescription sdp) {
        localSdp = sdp.description;
        String finalSdp = mungeSdp(sdp.description);
        Logger.info(TAG, "meet local sdp : " + finalSdp);
        ApiClient.getInstance(getApplicationContext()).sendSdp(false, false, roomToken, participantId, finalSdp, new ApiCallback<RemoteSdpResult.SDPResultBean>() {

            @Override
            public void onSuccess(RemoteSdpResult.SDPResultBean sdpResultBean) {
                Logger.info(TAG, "onSuccess: sendLocalSDP");
                if (!activityRunning) {
                    Logger.info(TAG, "activityRunning not running cancel startMedia");
                    return;
                }
                callUuid = sdpResultBean.getCall_uuid();
                ApiClient.getInstance(getApplicationContext()).startMedia(roomToken, participantId, callUuid, roomId, new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.info(TAG, "onSuccess: startMedia");
                        if (!activityRunning) {
                            Logger.info(TAG, "activityRunning not running cancel setRemoteDescription");
                            return;
                        }
                        // From here on, the camera, microphone and remote audio toggles take
                        // effect.
                        mediaStarted = true;

                        // Refreshes at once; each success then schedules the next refresh.
                        refreshRoomToken();

                        // The meeting event URL carries the room token as a query parameter, while
                        // the chat URL is built from the room id alone.
                        String url = ApiClient.conferenceUrl + "/api/client/v2/conferences/" + roomId + "/events?token=" + roomToken;
                        startMeetEvents(url);
                        String urlTip = ApiClient.chatUrl + "app/telconf/"+roomId+"/events";
                        Log.d("eventSourceUriTip", urlTip);
                        startChatEvents(urlTip);
                        // The peer connection is touched on the UI thread, like the other peer
                        // connection calls in this class.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdpResultBean.getSdp());
                                peerConnectionClient.setRemoteDescription(sessionDescription);

                            }
                        });

                        // Posts the room pin on the event bus for any subscriber.
                        PassCodeMsg passCodeMsg = new PassCodeMsg();
                        passCodeMsg.setPwd(roomPin);
                        EventBus.getDefault().post(passCodeMsg);
                    }

                    @Override
                    public void onError(String e) {
                        Logger.error(TAG, "onError: startMedia " + e);
                        if (activityRunning) {
                            TipToast.getInstance(CallActivity.this).show(getString(R.string.join_meet_failed));
                            releaseAndFinish();
                        }
                    }
                }, reconnecting);
            }

            @Override
            public void onError(String e) {
                Logger.error(TAG, "onError: sendLocalSDP " + e);
                if (activityRunning) {
                    TipToast.getInstance(CallActivity.this).show(getString(R.string.join_meet_failed));
                    releaseAndFinish();
                }

            }
        }, reconnecting);
    }
    /**
     * Local candidates are only logged; nothing is sent for each candidate.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Logger.error(TAG,"onIceCandidate: "+candidate.sdp);
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }

    /**
     * Candidates from signalling are applied on the UI thread and dropped when no peer connection
     * exists.
     */
    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Logger.error(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Logger.error(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    /**
     * Applies a remote description from signalling. An answer is created only when this side is
     * not the initiator, and startCallWithCapturer always sets initiator to true.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Logger.error(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                if (!connectionParams.initiator) {
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    /**
     * Waits 2 s, then forwards the stream to the meeting, but only outside share-only mode and
     * only while a receive session exists at that moment.
     */
    @Override
    public void onRemoteStream(final MediaStream stream) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!shareScreenMode && recvSession != null) {
                    startSendingStream(stream);
                }
            }
        },2000);
    }

    /**
     * Kept so the remote audio toggles can reach its first audio track.
     */
    @Override
    public void onStreamAdded(MediaStream stream) {
        remoteStream = stream;
    }

    /**
     * Replaces any previous send-to-meeting session with a new one carrying the given stream.
     */
    private void startSendingStream(MediaStream stream) {
        if (sendToMeetSession != null) {
            sendToMeetSession.close();
        }
        sendToMeetSession = new MediaSession(this, this, buildIceServers(), MediaSession.Type.send_to_meet, null);
        sendToMeetSession.setStream(stream);
        sendToMeetSession.start();
    }

    /**
     * First gathering callback of each peer connection joins the meeting with the given SDP.
     * gatheringHandled blocks any later callback until reconnectMeet clears it.
     */
    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState state, final SessionDescription sdp) {
        Logger.info(TAG, "onIceGatheringChange state : " + state);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!gatheringHandled) {
                    gatheringHandled = true;
                    String message;
                    // a token obtained before the meeting is used once, then cleared
                    if (!TextUtils.isEmpty(beforeMeetingToken) && !TextUtils.isEmpty(beforeMeetParticipantId)) {
                        roomToken = beforeMeetingToken;
                        Logger.info(TAG, "mRoomToken CallActivity onIceGatheringChange");
                        participantId = beforeMeetParticipantId;
                        // Both stored values and their fields are cleared so a reconnect cannot
                        // reuse them.
                        PrefUtils.putString(getApplicationContext(), "before_meeting_token", "");
                        PrefUtils.putString(getApplicationContext(), "before_meeting_paraticipant", "");
                        beforeMeetingToken = null;
                        beforeMeetParticipantId = null;
                        sendLocalSdp(sdp);
                        Logger.info(TAG, "onIceGatheringChange state : " + state);
                        message = "startCall before_meeting_token";
                    } else {
                        // Without a stored token pair, a token is requested first, and that
                        // request then sends the SDP.
                        startCallWithSdp(sdp);
                        message = "startCall after_meeting_token";
                    }
                    Logger.info(TAG, message);
                }
            }
        });
    }

    /**
     * With false, local video goes to the small view and remote video to the large view, and only
     * the local view is mirrored; true swaps both targets and the mirroring.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        Logging.d(TAG, "setSwappedFeeds: " + isSwappedFeeds);
        swappedFeeds = isSwappedFeeds;
        localProxyVideoSink.setTarget(isSwappedFeeds ? fullscreenRenderer : pipRenderer);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? pipRenderer : fullscreenRenderer);
        fullscreenRenderer.setMirror(isSwappedFeeds);
        pipRenderer.setMirror(!isSwappedFeeds);
    }

    /**
     * Signalling delivers its parameters off the UI thread; they are handled on it.
     */
    @Override
    public void onConnectionParamsReady(final SignalingClient.SignalingParameters sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleConnectionParams(sdp);
            }
        });

    }

    /**
     * Sets up the peer connection from signalling parameters. A capturer is built only for video
     * calls. The initiator makes an offer; otherwise any offer is applied, an answer is created
     * and the listed candidates are added.
     */
    private void handleConnectionParams(SignalingClient.SignalingParameters params) {
        connectionParams = params;
        VideoCapturer capturer = peerConnectionParameters.videoCallEnabled ? createVideoCapturer() : null;
        peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteSinks, capturer, connectionParams);
        if (connectionParams.initiator) {
            peerConnectionClient.createOffer();
        } else {
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                peerConnectionClient.createAnswer();
            }
            if (params.iceCandidates != null) {
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    /**
     * Stats are drawn only while the signal panel is visible, so the drop-rate history advances
     * only while it is shown.
     */
    @Override
    public void onStatsReport(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reports!=null&&signalView != null && signalView.getVisibility() == View.VISIBLE) {
                    updateStatsDisplay(reports);
                }
            }
        });
    }

    /**
     * Nothing is done here; the local SDP is sent from onIceGatheringChange.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
    }

    /**
     * On the UI thread: hides the spinner and the reconnect dialog, starts stats, then applies the
     * user's mute, camera, remote audio and camera-facing choices again. This matters after
     * reconnectMeet, which builds a new peer connection.
     */
    @Override
    public void onIceConnected() {
        Logger.info(TAG, "call onIceConnected");
        runOnUiThread(() -> {
            if(loadingView != null) loadingView.setVisibility(View.GONE);
            if(disconnectDialog != null) disconnectDialog.dismiss();
            enableConnectedCall();
            // Set after enableConnectedCall, whose check needs the old false value.
            iceConnected = true;
            if(!micEnabled) {
                peerConnectionClient.setAudioEnabled(false);
            }
            if(!cameraEnabled) {
                peerConnectionClient.setVideoEnabled(false);
            }

            if(!audioTrackEnabled) {
                if (remoteStream != null) {
                    remoteStream.audioTracks.get(0).setEnabled(audioTrackEnabled);
                }
            }
            // An odd number of earlier switches leaves mirrorPip false, so the new capturer is
            // switched once more to match.
            if(!mirrorPip) peerConnectionClient.switchCamera();
        });
    }

    /**
     * Clears iceConnected and, while the activity runs, waits 10 s before acting. With a network
     * it rebuilds the call through reconnectMeet; without one it shows a toast and ends the call.
     * The error callbacks also call this method.
     */
    @Override
    public void onIceDisconnected() {
        Logger.info(TAG, "call onIceDisconnected");
        runOnUiThread(()-> iceConnected = false);
        if(activityRunning) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(NetworkUtils2.isNetworkAvailable(CallActivity.this)){
                        reconnectMeet();
                    }else {
                        Logger.info(TAG, "internet disconnected ");
                        showToast(R.string.meet_disconnected_error);
                        releaseAndFinish();
                    }
                    
                }
            }, 10000);
        }
    }

    /**
     * Chooses the exit dialog. A host can end the meeting for everyone (endConference) or leave it
     * (disconnectCall and releaseToken). A guest can only leave; the first button has no text and
     * no action. In share-only mode a confirm dialog just releases and finishes.
     */
    public void showDisconnectDialog(){
        Logger.info(TAG,"showDisconnectDialog isShreadScreenMode " + shareScreenMode+ " , isHost "+ isHost);
        if(!shareScreenMode) {
            if(isHost) {
                DialogUtil.showChoiceDialog(CallActivity.this, getString(R.string.confirm_exit_meet), getString(R.string.finish_meet), getString(R.string.quit_meet), getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sendToMeetSession != null) {
                                    sendToMeetSession.close();
                                    sendToMeetSession = null;
                                }
                                if (recvSession != null) {
                                    recvSession.close();
                                    recvSession = null;
                                }
                                if (sendShareSession != null) {
                                    sendShareSession.close();
                                    sendShareSession = null;
                                }
                                // Ending the conference uses only the room token and id; this path
                                // does not call disconnectCall or releaseToken.
                                ApiClient.getInstance(getApplicationContext()).endConference(roomToken, roomId);
                                releaseAndFinish();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sendToMeetSession != null) {
                                    sendToMeetSession.close();
                                    sendToMeetSession = null;
                                }
                                if (recvSession != null) {
                                    recvSession.close();
                                    recvSession = null;
                                }
                                if (sendShareSession != null) {
                                    sendShareSession.close();
                                    sendShareSession = null;
                                }
                                ApiClient.getInstance(getApplicationContext()).disconnectCall(roomToken, participantId, callUuid, roomId);
                                ApiClient.getInstance(getApplicationContext()).releaseToken(roomToken, roomId);
                                releaseAndFinish();
                            }
                        }, null);
            }else {
                DialogUtil.showChoiceDialog(CallActivity.this, getString(R.string.confirm_exit_meet), "", getString(R.string.quit_meet), getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sendToMeetSession != null) {
                                    sendToMeetSession.close();
                                    sendToMeetSession = null;
                                }
                                if (recvSession != null) {
                                    recvSession.close();
                                    recvSession = null;
                                }
                                if (sendShareSession != null) {
                                    sendShareSession.close();
                                    sendShareSession = null;
                                }
                                ApiClient.getInstance(getApplicationContext()).disconnectCall(roomToken, participantId, callUuid, roomId);
                                ApiClient.getInstance(getApplicationContext()).releaseToken(roomToken, roomId);
                                releaseAndFinish();
                            }
                        }, null);
            }
        }else {
            DialogUtil.showConfirmDialog(CallActivity.this, getString(R.string.exit_share), null, getString(R.string.ok), getString(R.string.cancel), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    releaseAndFinish();
                }
            },null);
        }
    }

    @Override
    public void onIceCompleted() {
    }


    /**
     * Peer connection errors take the same disconnect path, so they lead to a reconnect or an exit
     * after 10 s.
     */
    @Override
    public void onPeerConnectionError(String description) {
        reportError(description);
        onIceDisconnected();
    }

    /**
     * Channel errors are handled the same way.
     */
    @Override
    public void onChannelError(final String description) {
        reportError(description);
        onIceDisconnected();
    }

    /**
     * Acts only when the finished call is this device's current call. kickedOut then stops any
     * reconnect. The two known reason strings each choose a toast, and any reason ends the call.
     */
    @Override
    public void onCallFinished(String callUuid, String reason) {
        Logger.error(TAG, "oncallFinished : "+reason+" disconnect call_uuid : "+callUuid +", current meet call_uuid : "+ this.callUuid);
        if(callUuid != null && callUuid.equals(this.callUuid)) {
            kickedOut = true;
            runOnUiThread(() -> {
                if("Disconnected by another participant".equals(reason)){
                    TipToast.getInstance(CallActivity.this).show(R.string.kick_out);
                }else if("Conference terminated by another participant".equals(reason)){
                    TipToast.getInstance(CallActivity.this).show(R.string.meet_finish);
                }
                releaseAndFinish();
            });
        }
    }

    /**
     * Only logs.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: onChannelClose");
            }
        });
    }

    //===================share screen==================
    @Override
    public void onScreenShareDisconnected() {
        // Restores the call view, or exits in share-only mode.
        resetAfterScreenShare();
    }
    /**
     * Someone in the meeting started presenting. Any share from a PC is told to stop, and then, on
     * the UI thread, every session is closed and a session that receives the meeting's
     * presentation is started. The share page is shown and swiping is unlocked on it.
     */
    @Override
    public void onPresentationStart(Presenter presenter) {
        Logger.info(TAG,"onPresentationStart : name " + presenter.getPresenter_name());
        // Called before the sessions are closed, because it reads recvSession's type and id.
        notifyPcDisconnect();
        runOnUiThread(() -> {
            if(indicatorLayout!=null && indicatorLayout.getVisibility()==View.GONE){
                indicatorLayout.setVisibility(View.VISIBLE);
            }

            TipToast.getInstance(CallActivity.this).show(String.format(getString(R.string.somebody_shared), presenter.getPresenter_name()));
            if(sendToMeetSession != null) {
                sendToMeetSession.close();
                sendToMeetSession = null;
            }
            if(recvSession != null) {
                recvSession.close();
                recvSession = null;
            }
            if(sendShareSession != null) {
                sendShareSession.close();
                sendShareSession = null;
            }
            if(shareScreenRenderer != null) {
                shareScreenRenderer.clearImage();
            }
            recvSession = new MediaSession(CallActivity.this,CallActivity.this,buildIceServers(), MediaSession.Type.recv_meet,null);
            recvSession.start();
            pipRenderer.setVisibility(View.VISIBLE);
            fullscreenRenderer.setVisibility(View.VISIBLE);
            if(shareScreenRenderer != null && shareScreenRenderer.getVisibility() == View.GONE) {
                shareScreenRenderer.setVisibility(View.VISIBLE);
            }
            layoutMode = VideoLayout.local_small;
            // Unlocks swiping and shows the share page.
            setPagerScrollAndPage(true, 0);
        });
    }
    /**
     * Closes the receive session only when it is the meeting presentation, so a share received
     * from a PC keeps running. The call view and the meeting page come back.
     */
    @Override
    public void onPresentationStop() {
        Logger.info(TAG, "onPresentationStop");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (indicatorLayout != null && indicatorLayout.getVisibility() == View.VISIBLE) {
                    indicatorLayout.setVisibility(View.GONE);
                }
                if (recvSession != null && recvSession.getType() == MediaSession.Type.recv_meet) {
                    Logger.info(TAG, "onPresentationStop");
                    recvSession.close();
                    recvSession = null;
                    pipRenderer.setVisibility(View.VISIBLE);
                    fullscreenRenderer.setVisibility(View.VISIBLE);
                    layoutMode = VideoLayout.local_small;
                    setPagerScrollAndPage(false, 1);
                }
            }
        });
    }
    /**
     * Compares each flag with its string: "true" or "false" flips it and shows a toast only when
     * it differs from the stored state. A repeated "true", or any other string, changes nothing.
     */
    @Override
    public void onMuteAndLockChanged(String isAllMute, String isRoomLock) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //处理全体静音
                if(allMuted) {
                    if("false".equals(isAllMute)) {
                        allMuted = !allMuted;
                        TipToast.getInstance(CallActivity.this).show(R.string.is_all_unmute);//会议室已解除全体静音
                        Log.d("isMuted","会议室已解除全体静音");
                    }
                }
                else if("true".equals(isAllMute)) {
                    allMuted = !allMuted;
                    Log.d("isMuted","会议室已被全体静音");
                    TipToast.getInstance(CallActivity.this).showLong(R.string.is_all_mute);
                }
                // 房间锁定解锁处理
                if(meetLocked) {
                    if("false".equals(isRoomLock)) {
                        meetLocked = !meetLocked;
                        TipToast.getInstance(CallActivity.this).show(R.string.is_unlock);//会议已解锁
                    }
                } else if("true".equals(isRoomLock)) {
                    meetLocked= !meetLocked;
                    TipToast.getInstance(CallActivity.this).show(R.string.is_lock);//会议室已锁定
                }
            }
        });

    }

    /**
     * Tells the CallManager to drop a share received from a PC. It does this only when recvSession
     * is one of the two PC receive types. The session id is read on the caller's thread, so
     * nulling recvSession afterwards does not affect the pooled task.
     */
    public void notifyPcDisconnect() {
        Logger.info(TAG, "notifyPCDisconnect: ");
        if(recvSession != null && (recvSession.getType() == MediaSession.Type.recv_pc || recvSession.getType() == MediaSession.Type.recv_pc_only)) {
            final String sessionId = recvSession.getSessionId();
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    CallManager.getInstance(CallActivity.this).notifyPcDisconnect(sessionId);
                }
            });
        }
    }

    /**
     * Runs toggleControlsFragment, so it hides the controls only if they are visible when it
     * fires.
     */
    private Runnable toggleControlsRunnable = () -> toggleControlsFragment();

    // Schedule a callback to hide controls fragment after a fixed delay.
    private void scheduleControlsHide() {
        // Removing first restarts the countdown, so only the last interaction within 10 s counts.
        handler.removeCallbacks(toggleControlsRunnable);
        handler.postDelayed(toggleControlsRunnable, controlsHideDelayMs);
    }

    // Hide all system UI.
    private void hideSystemUi() {
        // Above HONEYCOMB and below KITKAT, a fixed flag value is set as it stands. From KITKAT
        // on, sticky immersive mode hides both the navigation and status bars.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(8);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            View decorView = getWindow().getDecorView();
            int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ;
            decorView.setSystemUiVisibility(uiOption);
        }

    }
    /**
     * Key listener shared by both panels. Back lets the control fragment handle it, then hides
     * whichever panel is visible. D-pad and enter are consumed, so they do not move focus out of
     * the panel.
     */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    controlFragment.onBackKey();
                   if(signalView!=null && signalView.getVisibility() == View.VISIBLE){
                       signalView.setVisibility(View.GONE);
                   }else if(meetInfoView!=null && meetInfoView.getVisibility() == View.VISIBLE){
                       meetInfoView.setVisibility(View.GONE);
                   }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_ENTER:
                    return  true ;
            }
            return false;
        }
    };
    //----------------------------- chat message type -------------------------------------
    @Override
    public String getRoomId() {
        // Accessors for the chat side. roomToken changes with each refresh, so callers should read
        // it each time they need it.
        return roomId;
    }

    @Override
    public String getRoomToken(){
        Log.d(TAG,"mRoomToken getRoomToken");
        return roomToken;
    }

    @Override
    public String getParticipantId() {
        return participantId;
    }

    /**
     * Adds the message to the chat fragment. When the message has a payload and an origin and the
     * chat panel is hidden, it posts a new-message marker on the event bus.
     */
    @Override
    public void onChatMessage(AttendeeBean attendeeBean) {
       chatFragment.addMessage(attendeeBean);
        // 用于接收到信息时候，更新红点标识
        Log.d(TAG, "onMessage new message received");
        if (!TextUtils.isEmpty(attendeeBean.getPayload()) && !TextUtils.isEmpty(attendeeBean.getOrigin())) {
            if (chatFragmentVisible) {
                // 如果是在聊天界面收到消息，会不显示小红点
                Log.d("FragmentVisible:", "chatControlFragmentVisible");

            } else {
                ChatTipBean chatTipBean = new ChatTipBean();
                chatTipBean.setNewMsg(true);
                EventBus.getDefault().post(chatTipBean);
            }
        }
    }

    /**
     * Sends with the current token; the result is only logged.
     */
    @Override
    public void sendChatMessage(String msg) {
        ApiClient.getInstance(CallActivity.this).sendChatMessage(roomToken, roomId, msg, new ApiCallback<SendMessagesBean>() {
            @Override
            public void onSuccess(SendMessagesBean sendMessagesBean) {
                Logger.info("CallRTCClient","chat send message success");
            }

            @Override
            public void onError(String error) {
                Logger.info("CallRTCClient","chat send message failed:"+error);
            }
        });
    }

    /**
     * Only the video_mode key is handled; status "0" and "1" choose the close and open toasts, and
     * any other status or key shows nothing.
     */
    @Override
    public void onVideoModeChanged(String mode, String status) {
        runOnUiThread(() -> {
            switch (mode) {
                case "video_mode":
                    if ("0".equals(status)) {
                        TipToast.getInstance(this).show(R.string.yyjl_close);
                    } else if ("1".equals(status)) {
                        TipToast.getInstance(this).show(R.string.yyjl_open);
                    }
                    break;
            }
        });
    }

    /**
     * On the UI thread, the first event only records who this device is. Later events change the
     * mute, spotlight and broadcast flags only when the state differs, and show a toast. Events
     * about this device toggle the mute flag, and its toasts speak to the user; events about
     * others name them. The spotlight and broadcast flags are shared by all participants. Example:
     * spotlighted is false and a conference event for another user has isOnSpotlight "1";
     * spotlighted becomes true and a toast names that user.
     */
    @Override
    public void onSpotlightChanged(String meetType, String isOnSpotlight, String userName, String isMuted, String participantId) {
        Log.d(TAG, "onSpotlight:" + participantId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the first event only records which participant this device is
                if(firstSpotlightEvent){
                    firstSpotlightEvent = false;
                    selfParticipantId = participantId;
                    Log.d("isSaved","isSaved:" + participantId);
                    return ;
                }
                // Compares the event's participant with the id recorded from the first event.
                boolean isSelf = selfParticipantId.equals(participantId);
                if(isSelf) {
                    if (selfMuted) {
                        if ("NO".equals(isMuted)) {
                            selfMuted = !selfMuted;
                            TipToast.getInstance(CallActivity.this).showLong(R.string.is_unmute);
                        }
                    }
                    else {
                        if ("YES".equals(isMuted)) {
                            selfMuted = !selfMuted;
                            TipToast.getInstance(CallActivity.this).showLong(R.string.is_mute);
                        }
                    }

                    PrefUtils.getString(CallActivity.this, "device_name", "");
                    // "conference" changes the spotlight state and "lecture" the broadcast state.
                    // In both, any value other than "0" means on.
                    switch (meetType) {
                        case "conference":
                            if (spotlighted) {
                                if ("0".equals(isOnSpotlight)) {
                                    spotlighted = !spotlighted;
                                    TipToast.getInstance(CallActivity.this).show(R.string.is_you_unspotlight);
                                }
                            } else {
                                if (!"0".equals(isOnSpotlight)) {
                                    spotlighted = !spotlighted;
                                    TipToast.getInstance(CallActivity.this).show(R.string.is_you_spotlight);
                                }
                            }
                            break;
                        case "lecture": // 广播
                            if (broadcasting) {
                                if ("0".equals(isOnSpotlight)) {
                                    broadcasting = !broadcasting;
                                    TipToast.getInstance(CallActivity.this).show(R.string.is_you_unbroadcast);
                                }
                            } else {
                                if (!"0".equals(isOnSpotlight)) {
                                    broadcasting = !broadcasting;
                                    TipToast.getInstance(CallActivity.this).show(R.string.is_you_broadcast);
                                }
                            }
                            break;
                    }
                }else {
                    switch (meetType) {
                        case "conference":
                            if (spotlighted) {
                                if ("0".equals(isOnSpotlight)) {
                                    spotlighted = !spotlighted;
                                    TipToast.getInstance(CallActivity.this).show(String.format(getString(R.string.is_other_unspotlight), userName));
                                }
                            } else {
                                if (!"0".equals(isOnSpotlight)) {
                                    spotlighted = !spotlighted;
                                    TipToast.getInstance(CallActivity.this).show(String.format(getString(R.string.is_other_spotlight), userName));
                                }
                            }
                            break;
                        case "lecture":
                            if (broadcasting) {
                                if ("0".equals(isOnSpotlight)) {
                                    broadcasting = !broadcasting;
                                    TipToast.getInstance(CallActivity.this).show(String.format(getString(R.string.is_other_unbroadcast), userName));
                                }
                            } else {
                                if (!"0".equals(isOnSpotlight)) {
                                    broadcasting = !broadcasting;
                                    TipToast.getInstance(CallActivity.this).show(String.format(getString(R.string.is_other_broadcast), userName));
                                }
                            }
                            break;
                    }
                }
            }
        });
    }
    /**
     * Starts receiving a share sent from a PC. All sessions are closed first, and the new receive
     * session gets the remote SDP and session id before start. In share-only mode it is the
     * recv_pc_only type and isInCall stays false; otherwise it is recv_pc and isInCall is set.
     */
    private void startShareReceive(String sdp,String sessionID){
        TipToast.getInstance(this).show(getString(R.string.recv_pc_share));
        MeetApplication.isRecording = true;
        if(sendToMeetSession != null) {
            sendToMeetSession.close();
            sendToMeetSession = null;
        }

        if(sendShareSession != null) {
            sendShareSession.close();
            sendShareSession = null;
        }

        if(recvSession != null) {
            recvSession.close();
            recvSession = null;
        }
        // shareScreenRenderer is still null when onCreate calls this in share-only mode, because
        // the pages are built later; hence the null checks.
        if(shareScreenRenderer != null) shareScreenRenderer.clearImage();
        if(shareScreenMode) {
            MeetApplication.isInCall = false;
            recvSession = new MediaSession(CallActivity.this,CallActivity.this,buildIceServers(), MediaSession.Type.recv_pc_only,null);
        }else {
            MeetApplication.isInCall = true;
            recvSession = new MediaSession(CallActivity.this,CallActivity.this,buildIceServers(), MediaSession.Type.recv_pc,null);
        }
        if(shareScreenRenderer!=null && shareScreenRenderer.getVisibility() == View.GONE) {
            shareScreenRenderer.setVisibility(View.VISIBLE);
        }
        recvSession.setRemoteSdp(sdp);
        recvSession.setSessionId(sessionID);
        recvSession.start();
        // Unlocks swiping and shows the share page.
        setPagerScrollAndPage(true, 0);
    }
    //-------------------------------------
    @Override
    public void onHangUp() {
        // Shows the exit dialog and restarts the controls timer.
        showDisconnectDialog();
        scheduleControlsHide();
    }

    /**
     * Returns the resulting camera state, which stays unchanged before media starts.
     */
    @Override
    public boolean onCameraToggle() {
        toggleCamera();
        scheduleControlsHide();
        return cameraEnabled;
    }

    /**
     * Flips the microphone only after media has started; either way it returns the current state
     * for the button.
     */
    @Override
    public boolean onMicToggle() {
        if (peerConnectionClient != null && mediaStarted) {
            micEnabled = !micEnabled;
            peerConnectionClient.setAudioEnabled(micEnabled);
        }
        scheduleControlsHide();
        return micEnabled;
    }

    /**
     * Mutes or unmutes the first remote audio track, which affects playback only, not what is
     * sent.
     */
    @Override
    public boolean onAudioTrackToggle() {
        if(peerConnectionClient != null && mediaStarted) {
            audioTrackEnabled = !audioTrackEnabled;
            if (remoteStream != null) {
                remoteStream.audioTracks.get(0).setEnabled(audioTrackEnabled);
            }
        }
        scheduleControlsHide();
        return audioTrackEnabled;
    }

    @Override
    public void onSignalInfoToggle() {
        toggleStatsView();
    }

    @Override
    public void onMeetInfoToggle() {
        toggleMeetInfoView();
    }

    @Override
    public void onChatToggle() {
        toggleChatFragment();
    }

    @Override
    public void onChatPanelToggle() {
        toggleChatFragment();
    }

    /**
     * Returns the share page's renderer, or null before the pager has built that page.
     */
    @Override
    public SurfaceViewRenderer getShareScreenRenderer(EglBase mEglBase) {
        if(shareScreenRenderer == null && shareScreenRenderer!=null && shareScreenRenderer.getVisibility() == View.GONE) {
            shareScreenRenderer.setVisibility(View.VISIBLE);
        }
        return shareScreenRenderer;
    }

    /**
     * Sets up the full-screen window and the two-page pager, then either receives a share
     * (share-only mode) or starts the call. In normal mode it checks permissions and required
     * extras, chooses video size and signalling client, builds the peer connection and capturer,
     * makes an offer and arms a 40 s join timeout. Any failed check finishes before the call
     * starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
        setContentView(R.layout.activity_call);
        // The pager and both page views are built here. The renderers inside them are created only
        // when the adapter instantiates each page.
        viewPager = (CustomViewPager) findViewById(R.id.call_viewpager);
        indicatorLayout = (RelativeLayout)findViewById(R.id.rl_indicator);
        indicatorOne = (ImageView)findViewById(R.id.iv_indicator_one);
        indicatorTwo = (ImageView)findViewById(R.id.iv_indicator_two);
        pageViews = new ArrayList<>();
        layoutInflater = getLayoutInflater();
        pageViews.add(layoutInflater.inflate(R.layout.view_sharing, null, false));// add share screen
        pageViews.add(layoutInflater.inflate(R.layout.view_meeting, null, false));// add meeting screen
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Page 1 builds the call renderers, the camera buttons and both fragments. Page 0
            // builds the share renderer. Each view is added to the container and returned as its
            // own key object.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = pageViews.get(position);
                if(1 == position) {
                    controlFragment = new CallFragment();
                    chatFragment = new ChatFragment();
                    turnCameraButton = (ImageView)view.findViewById(R.id.iv_turn_camera);
                    goneCameraButton = (ImageView)view.findViewById(R.id.iv_gone_camera);
                    smallCameraButton = (ImageView)view.findViewById(R.id.iv_small_camera);
                    pipRenderer = (SurfaceViewRenderer) view.findViewById(R.id.pip_video_view);
                    // A renderer must be initialised with the EGL context before setSwappedFeeds
                    // points video at it.
                    pipRenderer.init(eglBase.getEglBaseContext(), null);
                    pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    pipRenderer.getHolder().setFormat(PixelFormat.RGBA_8888);
                    pipRenderer.setEnableHardwareScaler(false);

                    fullscreenRenderer = (SurfaceViewRenderer) view.findViewById(R.id.fullscreen_video_view);
                    fullscreenRenderer.setEnableHardwareScaler(false);
                    fullscreenRenderer.init(eglBase.getEglBaseContext(), null);
                    fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    pipImageView = (ImageView) view.findViewById(R.id.pip_video_imageview);
                    callContainer = (RelativeLayout)view.findViewById(R.id.fl_call);
                    loadingView = view.findViewById(R.id.loading);
                    adjustRendererLayout(fullscreenRenderer);
                    setSwappedFeeds(false);
                    loadingView.setVisibility(View.VISIBLE);
                    // A tap toggles the controls and restarts the hide timer when they end up
                    // visible. Returning false lets the touch carry on to other handlers.
                    callContainer.setOnTouchListener((v, motionEvent) -> {
                        toggleControlsFragment();
                        if(controlFragmentVisible)
                            scheduleControlsHide();
                        return false;
                    });

                    // Hiding or showing the preview here does not touch the video track; only
                    // toggleCamera stops sending.
                    goneCameraButton.setOnClickListener(v -> {
                        pipRenderer.setVisibility(View.GONE);
                        smallCameraButton.setVisibility(View.VISIBLE);
                        goneCameraButton.setVisibility(View.GONE);
                        turnCameraButton.setVisibility(View.GONE);
                    });
                    smallCameraButton.setOnClickListener(v -> {
                        pipRenderer.setVisibility(View.VISIBLE);
                        smallCameraButton.setVisibility(View.GONE);
                        goneCameraButton.setVisibility(View.VISIBLE);
                        turnCameraButton.setVisibility(View.VISIBLE);
                    });
                    // Switches camera and flips the preview's mirroring. If the camera had been
                    // turned off after media started, switching also turns it back on and posts a
                    // camera-enabled event.
                    turnCameraButton.setOnClickListener(v -> {
                        peerConnectionClient.switchCamera();
                        mirrorPip = !mirrorPip;
                        if (mirrorPip) {
                            pipRenderer.setMirror(true);
                        } else {
                            pipRenderer.setMirror(false);
                        }

                        if (peerConnectionClient != null && mediaStarted && !cameraEnabled) {
                            cameraEnabled = !cameraEnabled;
                            peerConnectionClient.setVideoEnabled(cameraEnabled);
                            pipRenderer.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
                            turnCameraButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
                            goneCameraButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
                            smallCameraButton.setVisibility(cameraEnabled ? View.GONE : View.VISIBLE);
                            CameraBean cameraBean = new CameraBean();
                            cameraBean.setCameraEnable(true);
                            EventBus.getDefault().post(cameraBean);
                        }
                    });
                    // The control fragment receives the launching intent's extras as its
                    // arguments.
                    controlFragment.setArguments(callIntent.getExtras());
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.call_fragment_container, controlFragment);
                    fragmentTransaction.add(R.id.fl_call,chatFragment);
                    fragmentTransaction.commit();
                    // The chat panel starts hidden, matching chatFragmentVisible false.
                    fragmentTransaction.hide(chatFragment);
                    scheduleControlsHide();
                }else if(position == 0){
                    shareScreenRenderer = (SurfaceViewRenderer) view.findViewById(R.id.share_screen_view);
                    shareScreenRenderer.setMirror(false);
                    shareScreenRenderer.init(eglBase.getEglBaseContext(), null);
                    shareScreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    shareScreenRenderer.setZOrderMediaOverlay(false);
                    adjustRendererLayout(shareScreenRenderer);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }
        };
        // A limit of 2 keeps both pages instantiated, so their renderers are not destroyed when
        // the user swipes.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the meeting page with swiping locked until a share begins.
        setPagerScrollAndPage(false, 1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // set indicator
                if(position == 0){
                    indicatorOne.setBackground(getDrawable(R.drawable.indictor_shape_focus));
                    indicatorTwo.setBackground(getDrawable(R.drawable.indictor_shape_normal));
                }else {
                    indicatorOne.setBackground(getDrawable(R.drawable.indictor_shape_normal));
                    indicatorTwo.setBackground(getDrawable(R.drawable.indictor_shape_focus));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Created after setAdapter but before the pager lays out its pages, which is when
        // instantiateItem reads it.
        eglBase = EglBase.create();
        // releaseAndFinish removes this listener again.
        CallManager.getInstance(this).addListener(this);
        callIntent = getIntent();

        shareScreenMode = callIntent.getBooleanExtra("share_screen", false); // for share receive break the intent offer process
        if(shareScreenMode){
            String sdp = callIntent.getStringExtra("share_screen_remote_sdp");
            String sessionID = callIntent.getStringExtra("share_screen_SESSION_ID");
            // Share-only mode opens on the share page with swiping locked.
            setPagerScrollAndPage(false, 0);
            startShareReceive(sdp, sessionID);
        }else {
            iceConnected = false;
            connectionParams = null;

            // Remote video always goes through the proxy first, so setSwappedFeeds and
            // releaseAndFinish can retarget it.
            remoteSinks.add(remoteProxyRenderer);
            String saveRemoteVideoToFile = callIntent.getStringExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE");

            // Create video renderer for saving remote video to a file.
            if (saveRemoteVideoToFile != null) {
                // Width and height extras default to 0 when absent.
                int videoOutWidth = callIntent.getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 0);
                int videoOutHeight = callIntent.getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 0);
                try {
                    videoFileRenderer = new VideoFileRenderer(saveRemoteVideoToFile, videoOutWidth, videoOutHeight, eglBase.getEglBaseContext());
                    remoteSinks.add(videoFileRenderer);
                } catch (IOException e) {
                    // An output file that cannot be opened ends onCreate with an unchecked
                    // exception.
                    throw new RuntimeException("Failed to open video file for output: " + saveRemoteVideoToFile, e);
                }
            }

            for (String permission : REQUIRED_RUNTIME_PERMISSIONS) {
                if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "Permission " + permission + " is not granted");
                    setResult(RESULT_CANCELED);
                    releaseAndFinish();
                    return;
                }
            }

            roomId = callIntent.getStringExtra("org.appspot.apprtc.ROOMID");
            roomPin = callIntent.getStringExtra("org.appspot.apprtc.ROOMPIN");
            //处理主持人密码
            hostPin = callIntent.getStringExtra("host_pin");
            //处理与会者密码
            guestPin = callIntent.getStringExtra("guest_pin");
            // A host is whoever joins with the host pin; a null roomPin is never a host.
            isHost = roomPin != null && roomPin.equals(hostPin);
            pinCode = callIntent.getStringExtra("pin_code");
            pinRequired = callIntent.getBooleanExtra("org.appspot.apprtc.IF_NEED_PIN", false);
            Logger.info(TAG, "Room ID: " + roomId);
            // Both a room id and a pin are required; without either the activity finishes with
            // RESULT_CANCELED.
            if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(roomPin)) {
                Logger.error(TAG, "Incorrect room ID in intent!");
                setResult(RESULT_CANCELED);
                releaseAndFinish();
                return;
            }

            boolean loopback = callIntent.getBooleanExtra("org.appspot.apprtc.LOOPBACK", false);
            boolean tracing = callIntent.getBooleanExtra("org.appspot.apprtc.TRACING", false);
            // video define
            int defaultDefinition = NetworkUtils2.isWifiConnected(CallActivity.this) ? PrefUtils.getInt(CallActivity.this, "video_definition_wifi", DeviceList.getDefaultDefinitionH()) : (NetworkUtils2.isMobileConnected(CallActivity.this)
            ? PrefUtils.getInt(CallActivity.this, "video_definition_net", DeviceList.getDefaultDefinitionH()) : PrefUtils.getInt(CallActivity.this, "meet_definition", DeviceList.getDefaultDefinitionH()));
            // Only a stored 480 gives 640x480; every other value, 1080 included, captures at
            // 1280x720.
            if(defaultDefinition == 480){
                videoHeight = 480;
                videoWidth = 640;
            }else {
                videoHeight = 720;
                videoWidth = 1280;
            }

            // Data channel settings exist only when the DATA_CHANNEL_ENABLED extra is set; the
            // integer extras default to -1.
            PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
            if (callIntent.getBooleanExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", false)) {
                dataChannelParameters = new PeerConnectionClient.DataChannelParameters(callIntent.getBooleanExtra("org.appspot.apprtc.ORDERED", true), callIntent.getIntExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", -1), callIntent.getIntExtra("org.appspot.apprtc.MAX_RETRANSMITS", -1), callIntent.getStringExtra("org.appspot.apprtc.PROTOCOL"), callIntent.getBooleanExtra("org.appspot.apprtc.NEGOTIATED", false), callIntent.getIntExtra("org.appspot.apprtc.ID", -1));
            }
            // Width and height come from the definition chosen above, and preferredCodec is passed
            // in too; the other settings are intent extras with the defaults shown.
            peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(callIntent.getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", true), loopback, tracing, videoWidth, videoHeight, 30, 4194304, preferredCodec, true, true, callIntent.getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0), callIntent.getStringExtra("org.appspot.apprtc.AUDIOCODEC"), callIntent.getBooleanExtra("org.appspot.apprtc.NOAUDIOPROCESSING", false), callIntent.getBooleanExtra("org.appspot.apprtc.AECDUMP", false), callIntent.getBooleanExtra("org.appspot.apprtc.SAVE_INPUT_AUDIO_TO_FILE", false), callIntent.getBooleanExtra("org.appspot.apprtc.OPENSLES", false), callIntent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", false), callIntent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", false), callIntent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", false), callIntent.getBooleanExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false), callIntent.getBooleanExtra("org.appspot.apprtc.ENABLE_RTCEVENTLOG", false), callIntent.getBooleanExtra("org.appspot.apprtc.USE_LEGACY_AUDIO_DEVICE", false), dataChannelParameters);
            cmdLineMode = callIntent.getBooleanExtra("org.appspot.apprtc.CMDLINE", false);
            SignalingClient client = null;
            // A room id matching DirectRtcClient.IP_PATTERN, outside loopback, uses
            // DirectRtcClient; any other id uses WebSocketRtcClient.
            if ((!loopback && DirectRtcClient.IP_PATTERN.matcher(roomId).matches())) {
                Logger.debug(TAG, "Using DirectRTCClient because room name looks like an IP.");
                client = new DirectRtcClient(this);
            } else {
                client = new WebSocketRtcClient(this);
            }
            signalingClient = client;
            String urlParameters = callIntent.getStringExtra("org.appspot.apprtc.URLPARAMETERS");
            roomConnectionParameters = new SignalingClient.RoomConnectionParameters(null, roomId, loopback, urlParameters);

            if (NetMonitor.isSupported()) {
                networkMonitor = new NetMonitor(this);
            }

            // Create peer connection client.
            peerConnectionClient = new PeerConnectionClient(getApplicationContext(), eglBase, peerConnectionParameters, CallActivity.this);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // In loopback no network adapter type is ignored.
            if (loopback) {
                options.networkIgnoreMask = 0;
            }
            peerConnectionClient.createPeerConnectionFactory(options);
            // The call starts here in onCreate; frames begin when onResume starts the capturer.
            videoCapturer = createVideoCapturer();
            startCallWithCapturer(videoCapturer);

            // Set only in this branch, so the Bluetooth receiver and the onResume audio routing
            // exist only in normal mode.
            audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            // Registered only in normal mode.
            EventBus.getDefault().register(this);
            // give up joining when ICE is still not connected after 40 s
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activityRunning && !iceConnected) {
                        TipToast.getInstance(CallActivity.this).show(getString(R.string.join_meet_failed));
                        releaseAndFinish();
                    }
                }
            }, 40*1000);
        }

        deviceUuid = PrefUtils.getString(this, "uuid");

        String beforeToken = PrefUtils.getString(CallActivity.this, "before_meeting_token", "");
        String beforeParti = PrefUtils.getString(CallActivity.this, "before_meeting_paraticipant", "");
        // The pre-meeting pair is used only when both values are non-empty; otherwise both fields
        // stay null and onIceGatheringChange requests a token.
        if (!TextUtils.isEmpty(beforeToken) && !TextUtils.isEmpty(beforeParti)) {
            beforeMeetingToken = beforeToken;
            beforeMeetParticipantId = beforeParti;
        }
        Log.d(TAG,"mBeforeMeetingToken set:" + (beforeMeetingToken != null) + "mBeforeMeetParticipaintID:"+ beforeMeetParticipantId);
        // Applies micEnabled, which starts false, so the microphone begins muted.
        if (peerConnectionClient != null) {
            peerConnectionClient.setAudioEnabled(micEnabled);
        }
        // Only normal mode sets up audioManager, which the receiver routes.
        if (audioManager != null) {
            registerBluetoothReceiver();
        }
    }

    /**
     * Listens for adapter on/off and for ACL connect and disconnect. onDestroy unregisters the
     * receiver.
     */
    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Unregisters the Bluetooth receiver and gives up audio focus, then releases the EGL context.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        if (helpWebView != null) {
            helpWebView.clearHistory();
            helpWebView.clearCache(true);
            helpWebView.freeMemory();
            helpWebView.pauseTimers();
            helpWebView = null;
        }
        // The receiver is registered only in normal mode, and unregistering one that was never
        // registered throws IllegalArgumentException, which the catch absorbs.
        if (bluetoothReceiver != null) {
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (audioManager != null) {
            // The same listener instance that requested focus in onResume is passed here, so the
            // request it made is the one given up.
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        eglBase.release();
    }

    /**
     * Network change events from the event bus are only logged here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkMsg netWorkMsg) {
        Logger.info(TAG, "onEvent NetworkMsg isNetConnected " + netWorkMsg.isNetConnected() + " ice " + iceConnected);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // In share-only mode back asks to exit. Otherwise back first closes a visible signal
        // panel, else toggles the controls and restarts their timer while they are visible.
        if(keyCode == KeyEvent.KEYCODE_BACK){ //4
            if(shareScreenMode) {
                showDisconnectDialog();
            }else {
                if (signalView != null && signalView.getVisibility() == View.VISIBLE) {
                    signalView.setVisibility(View.GONE);
                } else {
                    toggleControlsFragment();
                    if (controlFragmentVisible)
                        scheduleControlsHide();
                }
            }
            return true;
        }
        // Home asks to exit unless ignoreHomeKey is set.
        if(keyCode == KeyEvent.KEYCODE_HOME && !ignoreHomeKey){
            Logger.info(TAG,"key press home , exit call");
            showDisconnectDialog();
            return true;
        }

        // F8 and soft-sleep are remote-control keys that press the control fragment's button
        if (keyCode == KeyEvent.KEYCODE_F8 || keyCode == KeyEvent.KEYCODE_SOFT_SLEEP) {
            if (controlFragment != null) {
                controlFragment.muteButton.performClick();
            }
        }
        // A long press on power finishes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            if (event.isLongPress()) {
                finish();
            }
        }

        // While a panel is visible, these keys go straight to the default handling without
        // toggling the controls.
        if (keyCode == KeyEvent.KEYCODE_F8 || keyCode == KeyEvent.KEYCODE_SOFT_SLEEP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_MENU) {
            if ((meetInfoView != null && meetInfoView.getVisibility() == View.VISIBLE) || (signalView != null && signalView.getVisibility() == View.VISIBLE)) {
                return super.onKeyDown(keyCode, event);
            }
        }
        // Any other key brings hidden controls back and restarts the hide timer.
        if (!controlFragmentVisible) {
            toggleControlsFragment();
        }
        scheduleControlsHide();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes any pin dialog through the event bus and starts capture at the chosen size and 30
     * fps, logging failures. In normal mode it then requests transient call audio focus and routes
     * audio to a wired headset, Bluetooth SCO or the speaker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().post(new DismissPinDialogMsg());
        try {
            if(videoCapturer != null) videoCapturer.startCapture(videoWidth, videoHeight, 30);
        }catch (Exception e){
            Log.d(TAG,"Exception:" + e);
        }

        if (audioManager == null) {
            return;
        }
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Case 1 (wired headset) changes nothing, so audio keeps its current route. Case 2 starts
        // SCO after 2 s. Every other value leaves SCO after 2 s and turns the speaker on at once.
        switch (getAudioDeviceType()) {
            case 1: { // 连接有线耳机
            }
            break;
            case 2: { // 连接蓝牙
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setBluetoothScoOn(true);
                        audioManager.startBluetoothSco();
                    }
                }, 2000);
            }
            break;
            default: { // 设备不支持蓝牙或未连接蓝牙
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                    }
                }, 2000);
                audioManager.setSpeakerphoneOn(true);
            }
            break;
        }
    }

    /**
     * Marks the activity running; the async guards check this flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        activityRunning = true;
    }

    /**
     * Only logs; capture and the call keep running while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.error(TAG,"---------------------------");
    }

    /************** audio choose ************/
    public int getAudioDeviceType() {
        // Returns 1 for a wired headset and 2 when Bluetooth has an A2DP, headset or health
        // profile connected. Returns -1 when the device has no Bluetooth adapter, and -2 when
        // Bluetooth is off or nothing is connected. onResume handles the negative values the same
        // way.
        int type = 0;
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am.isWiredHeadsetOn()) {
            //是否有线耳机
            type = 1;
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                type = -1;//不支持蓝牙
            } else {
                if (adapter.isEnabled()) {
                    int a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP); //可操控蓝牙设备，如带播放暂停功能的蓝牙耳机
                    int headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET); //蓝牙头戴式耳机，支持语音输入输出
                    int health = adapter.getProfileConnectionState(BluetoothProfile.HEALTH); //蓝牙穿戴式设备
                    //查看是否蓝牙是否连接到三种设备的一种，以此来判定是否处于连接状态还是打开并没有连接的状态
                    int flag;
                    if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                        flag = a2dp;
                    } else if (headset == BluetoothProfile.STATE_CONNECTED) {
                        flag = headset;
                    } else if (health == BluetoothProfile.STATE_CONNECTED) {
                        flag = health;
                    } else {
                        flag = -1;
                    }
                    if (flag != -1) {
                        type = 2;//蓝牙已连接处于可用状态
                    } else {
                        type = -2;//蓝牙已打开但是未连接
                    }
                } else {
                    //支持蓝牙，但是并没有打开蓝牙
                    type = -2;
                }
            }
        }
        return type;
    }


    /**
     * Focus changes are ignored; the listener exists so the focus request and its release use the
     * same instance.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {};

    /************** audio choose ************/
    private static class ProxyVideoSink implements VideoSink {
        /**
         * Forwards frames to a target that can be changed at run time; with no target, frames are
         * logged and dropped. onFrame and setTarget synchronize on the sink, so once
         * setTarget(null) returns, no frame reaches the old target.
         */
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame videoFrame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }
            target.onFrame(videoFrame);
        }

        /**
         * Called on the UI thread while frames may arrive on another thread.
         */
        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }
    /**
     * Layout states stored in layoutMode; the share transitions in this class reset it to
     * local_small.
     */
    private enum VideoLayout{
        local_small,mcu_small,local_gone,share_big,mcu_gone
    }

}
