/*
 * Runs the device settings screen: it reads stored preferences through PrefUtils and shows them as
 * row labels, opens sub-screens for some rows, and for others shows a single-choice dialog whose
 * pick is written back and then redrawn by the matching refresh method. A user-started update
 * check goes through UpdateManager, whose callbacks (`onUpdateAvailable`, `onNoUpdate`,
 * `onCheckFinished`, `onApkPathReady`, `onDownload*`) drive the loading dialog, the download
 * overlay and the APK install. The flags `checkingUpdate` and `updateCancelled` and the visibility
 * of `downloadView` are shared by `onClick`, `onKeyDown` and these callbacks. `onCreate` must bind
 * the views, create `updateManager` and register with EventBus before any click or event arrives,
 * and `onDestroy` unregisters.
 */
package com.calvovex.videoconference.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.util.DensityUtil;
import com.mobile.widget.DialogUtil;
import com.mobile.widget.TipToast;
import com.calvovex.videoconference.AudioSettings;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.DeviceList;
import com.calvovex.videoconference.bean.NetworkMsg;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.update.UpdateManager;
import com.calvovex.videoconference.util.DefinitionHelper;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.NetworkUtils2;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.ShellUtil;
import com.calvovex.videoconference.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener, UpdateManager.UpdateListener {
	private final String TAG = "SettingActivity";
	private LinearLayout nameSettingLayout;
	private LinearLayout domainLayout;
	private LinearLayout wifiSettingLayout;
	private LinearLayout netDefinitionLayout;
	private LinearLayout aboutLayout;
	private RelativeLayout titleBackView;
	private TextView titleText;
	private TextView deviceNameSummary;
	private TextView domainSummary;
	private TextView wifiDefinitionText;
	private TextView netDefinitionText;
	private TextView screenDefinitionText;
	private TextView meetDefinitionText;
	private TextView locationText;
	private TextView deviceNameText;
	private TextView audioOutputText;
	private TextView audioInputText;
	private TextView timeText;
	private ProgressBar updateProgress;
	private WindowManager.LayoutParams windowParams;
	private Window dialogWindow;
	private Dialog progressDialog;
	private View dialogContentView;
	private Button actionButton;
	private Dialog loadingDialog;
	private TextView lanStatusText;
	private TextView wifiStatusText;
	private TextView answerModeText;
	private Dialog blockingDialog;
	private LinearLayout contactLayout;
	private TextView cameraStatusText;
	private UpdateManager updateManager;
	private Dialog checkUpdateDialog;
	private TextView updateText;
	private View downloadView;
	private int apiLevel = android.os.Build.VERSION_CODES.LOLLIPOP;   //Android 21 == 5.0
	/**
	 * Set only when the user presses update; the update callbacks show dialogs and toasts only
	 * while it is true, so a check started elsewhere only changes the update row's icon.
	 */
	private boolean checkingUpdate = false;
	/**
	 * Set when Back dismisses the checking dialog, and reset on each new check; the callbacks then
	 * return before showing any result.
	 */
	private boolean updateCancelled = false;
	private TextView loginStatusText;
	private TextView deviceNameLabel;


	/**
	 * Returns this package's versionName, or an empty string when the package manager reports the
	 * package as not found. `onCreate` uses it to build the update row text.
	 */
	public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息  
        PackageInfo packInfo = null;
        try {
        	packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
       return packInfo.versionName;
    }
	
	/**
	 * Caps a label at a measured width of 18 as reported by TextUtil.getTextWidth. For a longer
	 * text it tries prefixes from the longest (one char shorter) downwards and keeps the first
	 * that fits, plus "...". If the width were one per char, a 20-char name would try 19 chars,
	 * then take the first 18 plus "...". A text that already fits is set unchanged.
	 */
	private void setEllipsizedText(TextView textView,String str){
		int length = TextUtil.getTextWidth(str);
		StringBuffer buffer = new StringBuffer();
		if(length>18)
		{
			for(int x=str.length()-1;x>=0;x--)
			{
				String prefix = str.substring(0, x);
				int size = TextUtil.getTextWidth(prefix);
				if(size<=18)
				{
					buffer.append(prefix).append("...");
					break;
				}
			}
			// 没有找到合适的截断位置时不修改文本
			if(buffer.length() == 0)
			{
				return;
			}
		}else{
			buffer.append(str);
		}
		textView.setText(buffer.toString());
	}
	
	private String appDirPath = "/vcs-touch/";
	private long shortDelayDays = 1;
	private long mediumDelayDays = 7;
	private long longDelayDays = 14;
	
	//安装应用程序
	private void installApk(String apkPath) {
		// Hands the APK to the system installer as a file URI with the package-archive MIME type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkPath),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(0);
		// Request code 200 is matched in onActivityResult, which clears
		// ApiClient.isDownloading when the installer returns.
		startActivityForResult(intent,200);
		Log.d("install","install");
	}
	
	/**
	 * Redraws the WLAN, 4G and meeting quality labels from preferences, defaulting to
	 * DeviceList.getDefaultDefinitionH(). A stored WLAN or 4G value other than 480, 720 or 1080
	 * leaves that label as it was. Called from `onCreate`, `onResume` and after a meeting-quality
	 * pick.
	 */
	private void refreshDefinitionLabels(){
		//更新WLAN下的参数
		int definition = PrefUtils.getInt(this, "video_definition_wifi", DeviceList.getDefaultDefinitionH());
		if(definition == 480){
			wifiDefinitionText.setText(R.string.definition_480);
		} else if(definition == 720){
			wifiDefinitionText.setText(R.string.definition_720);
		} else if(definition == 1080){
			wifiDefinitionText.setText(R.string.definition_1080);
		}
		//更新4G下的参数
		definition = PrefUtils.getInt(this, "video_definition_net", DeviceList.getDefaultDefinitionH());
		if(definition == 480){
			netDefinitionText.setText(R.string.definition_480);
		} else if(definition == 720){
			netDefinitionText.setText(R.string.definition_720);
		} else if(definition == 1080){
			netDefinitionText.setText(R.string.definition_1080);
		}
		// The meeting definition, shown as its labels are, e.g. "720P".
		meetDefinitionText.setText(PrefUtils.getInt(this, "meet_definition", DeviceList.getDefaultDefinitionH()) + "P");
	}
	
	/**
	 * Maps the stored output type (default 1) to a label: 1 HDMI, 2 USB, 3 line. Any other value
	 * keeps the old text.
	 */
	private void refreshAudioOutputLabel(){
		int type = PrefUtils.getInt(this, "audio_output", 1);
		if(type == 1){
			audioOutputText.setText(R.string.hdmi_audio_output);
		} else if(type == 2){
			audioOutputText.setText(R.string.usb_audio_output);
		} else if(type == 3){
			audioOutputText.setText(R.string.line_audio_output);
		} 
	}
	
	/**
	 * Same mapping for input (default 1): 1 internal mic, 2 USB, 3 line. Any other value keeps the
	 * old text.
	 */
	private void refreshAudioInputLabel(){
		int type = PrefUtils.getInt(this, "audio_input", 1);
		if(type == 1){
			audioInputText.setText(R.string.internal_mic_audio_input);
		} else if(type == 2){
			audioInputText.setText(R.string.usb_audio_input);
		} else if(type == 3){
			audioInputText.setText(R.string.line_audio_input);
		} 
	}
	
	/**
	 * Maps the stored answer mode (default 1) to the hand, auto or refuse answer label. Any other
	 * value keeps the old text.
	 */
	private void refreshAnswerModeLabel(){
		int mode = PrefUtils.getInt(this, "answer_mode", 1);
		if(mode == 1){
			answerModeText.setText(R.string.hand_answer_mode);
		} else if(mode == 2){
			answerModeText.setText(R.string.auto_answer_mode);
		} else if(mode == 3){
			answerModeText.setText(R.string.refuse_answer_mode);
		}
	}
	
	/**
	 * Counts video nodes by listing /dev through the shell. A failed command (code -1) or empty
	 * output shows no_camera. Otherwise the output is split on whitespace; with exactly one node,
	 * camera_id is forced to 0 so it cannot point past the only device. The stored id is then
	 * shown, e.g. two nodes and camera_id 1 give "Camera1".
	 */
	private void refreshCameraLabel(){
		ShellUtil.CommandResult commandResult =  ShellUtil.execute("ls /dev/ |grep video", false);
		Log.e("SettingActivity", "commandResult result:" + commandResult.code + ",commandResult.successMsg:"+ commandResult.successMsg);
		if (commandResult.code != -1 && commandResult.successMsg != null && commandResult.successMsg.length() != 0) {
			String[] cameraDevs = commandResult.successMsg.split("\\s+");
			if(cameraDevs != null && cameraDevs.length >0) {
				if(cameraDevs.length == 1) {
					PrefUtils.putInt(SettingActivity.this, "camera_id", 0);
				}
			}
			int cameraId = PrefUtils.getInt(this,"camera_id", 0);
			cameraStatusText.setText("Camera" + cameraId);
		} else {
			cameraStatusText.setText(R.string.no_camera);
		}
	}

	/**
	 * Only two rows exist, so any connection that is not Wi-Fi is shown as LAN. With no connection
	 * at all, both rows show disconnected.
	 */
	private void refreshNetworkStatus() {
		if(NetworkUtils2.isNetworkConnected(this)){
			if(!NetworkUtils2.isWifiConnected(this))
			{
				wifiStatusText.setText(R.string.status_disconnect);
				lanStatusText.setText(R.string.status_connected);
			} else {
				wifiStatusText.setText(R.string.status_connected);
				lanStatusText.setText(R.string.status_disconnect);
			}
			
		} else {
			wifiStatusText.setText(R.string.status_disconnect);
			lanStatusText.setText(R.string.status_disconnect);
		}
	}
	
	/**
	 * Each dialog is dismissed only if it exists and is showing, so this tolerates either dialog
	 * never having been created.
	 */
	private void dismissDialogs() {
		if(null != loadingDialog && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		if(null != progressDialog && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Built during field setup, so it uses the looper of the thread that constructs the activity,
	 * normally the main thread, and may touch views. Message 1 is an upload failure, 2 resizes and
	 * shows the dialog content, and 3 is a weak network.
	 */
	private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                TipToast.make(SettingActivity.this).show(R.string.upload_fail_tip);
                dismissDialogs();
                break;
                
            case 2:
                // Case 2 needs `windowParams`, `dialogWindow` and `dialogContentView` set
                // beforehand. It sizes the window to 440x276 dp, then reveals and focuses the
                // action button and lets the dialog be cancelled.
                windowParams.width = DensityUtil.dp2px(SettingActivity.this, 440.0F);
                windowParams.height = DensityUtil.dp2px(SettingActivity.this, 276.0F);
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setAttributes(windowParams);
                dialogWindow.setContentView(dialogContentView);
                if(actionButton != null) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.requestFocus();
                }
                if (progressDialog != null) {
                    progressDialog.setCancelable(true);
                }           
                break;
            case 3:
            	TipToast.make(SettingActivity.this).show(R.string.net_is_weak);
            	dismissDialogs();
            	break;
            }
        }
    };
    
    @Override
    public void onApkPathReady(String apkPath) {
    	// A null or empty path from UpdateManager is ignored, so no installer is started.
    	if(!TextUtils.isEmpty(apkPath)) {
			installApk(apkPath);
		}
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	ev.getAction();
    	return super.dispatchTouchEvent(ev);
    }

	/**
	 * Called by UpdateManager when a newer version exists. Only during a user-started check does
	 * it close the checking dialog and offer the download. A cancelled check returns before the
	 * ic_new marker is drawn on the update row.
	 */
	@Override
	public void onUpdateAvailable() {
		// 检查更新过程中的处理
		if (checkingUpdate) {
			if (checkUpdateDialog != null && checkUpdateDialog.isShowing()) {
				checkUpdateDialog.dismiss();
			}
			if (updateCancelled) {
				return;
			}
			DialogUtil.showMessageDialog(this, getString(R.string.update_tips), null, getString(R.string.cancel),
					getString(R.string.update_now), view -> {
					}, null, view -> {
						downloadView = findViewById(R.id.view_download);
						downloadView.setVisibility(View.VISIBLE);
						updateManager.downloadUpdate();
						ApiClient.isDownloading = true;
					});
		}
		updateText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_new), null);
    }

	@Override
	public void onNoUpdate() {
		// Same dialog handling as `onUpdateAvailable`, but it reports no update. Unless cancelled,
		// it also clears any marker drawable from the update row.
		if (checkingUpdate) {
			if (checkUpdateDialog != null && checkUpdateDialog.isShowing()) {
				checkUpdateDialog.dismiss();
			}
			if (updateCancelled) {
				return;
			}
            TipToast.make(this).show(R.string.no_update);
        }
		updateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

	@Override
	public void onCheckFinished() {
		// Always closes the checking dialog if it is showing. The no-update toast appears only for
		// a user-started, uncancelled check.
		if (checkUpdateDialog != null && checkUpdateDialog.isShowing()) {
			checkUpdateDialog.dismiss();
		}
		if (updateCancelled) {
			return;
		}
		if (checkingUpdate) {
            TipToast.make(this).show(R.string.no_update);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 200 is the request code used by `installApk`, so the download flag is cleared whenever
		// the installer returns, whatever its result.
		if(requestCode == 200) {
			ApiClient.isDownloading = false;
			Log.d("onActivityResult","onActivityResult");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// While the download overlay is visible every click is swallowed, so no screen or dialog
		// can open mid-download.
		if (downloadView != null && downloadView.getVisibility() == View.VISIBLE) {
			return;
		}

		Intent intent;
		switch (v.getId()) {
			case R.id.iv_title_back:
				finish();
				break;
			case R.id.ll_name_setting:
				intent = new Intent(this, DeviceNameSetting.class);
				intent.putExtra("from_setting", true);
				startActivity(intent);
				break;
			case R.id.ll_ym_setting:
				intent = new Intent(this, DomainNameActivity.class);
				intent.putExtra("from_setting", true);
				startActivity(intent);
				break;
			case R.id.ll_wifi_setting:
				intent = new Intent(this, VideoQualityActivity.class);
				intent.putExtra("video_quality", "wifi");
				intent.putExtra("from_setting", true);
				startActivity(intent);
				break;
			case R.id.ll_4G_setting:
				intent = new Intent(this, VideoQualityActivity.class);
				intent.putExtra("video_quality", "netWork");
				intent.putExtra("from_setting", true);
				startActivity(intent);
				break;
			case R.id.ll_about_setting:
				intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_contact:
				intent = new Intent(this, ContactUsActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_wlan:
				intent = new Intent(this, LanSettingActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_wifi:
				intent = new Intent(this, WifiSettingActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_device_name:
				intent = new Intent(this, DeviceNameSetting.class);
				intent.putExtra("from_setting", true);
				startActivity(intent);
				break;
			case R.id.btn_meet_definition:
				// `definitions` holds the labels and `values` the matching heights at the same
				// positions. Models listed in DeviceList.DEVICE720 are not offered 1080.
				final int defaultDefinition = PrefUtils.getInt(this, "meet_definition", DeviceList.getDefaultDefinitionH());
				final List<String> definitions = new ArrayList<>();
				final List<String> values = new ArrayList<>();
				if(DeviceList.DEVICE720.contains(Build.MODEL)) {
					definitions.add(getString(R.string.definition_480));
					definitions.add(getString(R.string.definition_720));
					values.add("480");
					values.add("720");
				} else {
					definitions.add(getString(R.string.definition_480));
					definitions.add(getString(R.string.definition_720));
					definitions.add(getString(R.string.definition_1080));
					values.add("480");
					values.add("720");
					values.add("1080");
				}
				// The index is -1 when the stored height is not offered, e.g. 1080 stored on a
				// DEVICE720 model, and the dialog then opens with nothing checked.
				int checkedIndex = values.indexOf(String.valueOf(defaultDefinition));
				DialogUtil.showSingleChoiceDialog(this, getString(R.string.meet_definition), definitions, checkedIndex, new DialogUtil.ItemClickListener() {
					@Override
					public void onItemClick(int index) {
                        // Picking position 1 stores 720, and the refresh shows "720P".
                        PrefUtils.putInt(SettingActivity.this, "meet_definition", Integer.parseInt(values.get(index)));
						refreshDefinitionLabels();
					}
				});
				break;
			case R.id.btn_meet_location:
				break;
			case R.id.btn_test:
				intent = new Intent(this, TestDeviceActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_audio_output:
				// Only the HDMI and line labels are offered. A picked position is mapped through
				// R.array.audio_out_type by the same index, so that array's order must match these
				// labels.
				final List<String> audioOutputTypes = new ArrayList<>();
				audioOutputTypes.add(getString(R.string.hdmi_audio_output));
				audioOutputTypes.add(getString(R.string.line_audio_output));
				final int[] audioOutTypes = getResources().getIntArray(R.array.audio_out_type);
				final List<Integer> audioOutTypeList = new ArrayList<>();
				for(int type : audioOutTypes){
					audioOutTypeList.add(type);
				}
				// The check mark is the position of the stored type in the resource array, -1 if
				// absent.
				int checkedAudioOutputIndex = audioOutTypeList.indexOf(PrefUtils.getInt(this, "audio_output", 1));
				DialogUtil.showSingleChoiceDialog(this, getString(R.string.audio_output), audioOutputTypes, checkedAudioOutputIndex, new DialogUtil.ItemClickListener() {
					@Override
					public void onItemClick(int index) {
						AudioSettings.setOutputType(SettingActivity.this, audioOutTypes[index]);
						refreshAudioOutputLabel();
					}
				});
				break;
			case R.id.btn_audio_input:
				// Same scheme as output: two labels, mapped by position through
				// R.array.audio_input_type.
				final List<String> audioInputTypes = new ArrayList<>();
				audioInputTypes.add(getString(R.string.internal_mic_audio_input));
				audioInputTypes.add(getString(R.string.line_audio_input));
				int[] audioInTypes = getResources().getIntArray(R.array.audio_input_type);
				List<Integer> audioInTypeList = new ArrayList<Integer>();
				for(int type : audioInTypes){
					audioInTypeList.add(type);
				}
				int checkedAudioIndex = audioInTypeList.indexOf(PrefUtils.getInt(this, "audio_input", 1));
				DialogUtil.showSingleChoiceDialog(this, getString(R.string.audio_input), audioInputTypes, checkedAudioIndex, new DialogUtil.ItemClickListener() {
					@Override
					public void onItemClick(int index) {
						AudioSettings.setInputType(SettingActivity.this, audioInTypes[index]);
						refreshAudioInputLabel();
					}
				});
				break;
			case R.id.btn_video_input:
				// One "CameraN" entry is listed per /dev video node, numbered from 0. Any shell
				// error is printed and leaves the list empty.
				final List<String> cameraList = new ArrayList<>();
				try {
					ShellUtil.CommandResult commandResult =  ShellUtil.execute("ls /dev/ |grep video", false);
					if (commandResult.code != -1 && commandResult.successMsg != null && commandResult.successMsg.length() != 0) {
						String[] cameraDevs = commandResult.successMsg.split("\\s+");
						for(int i = 0; i < cameraDevs.length; i++) {
							cameraList.add("Camera" + i);
						}
						if(cameraList != null && cameraList.size() >0) {
							if(cameraList.size() == 1) {
								PrefUtils.putInt(SettingActivity.this, "camera_id", 0);
							}
						}
					} else {
						Logger.d("SettingActivity", "cameraList size is 0");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A picked list position is translated to an id through R.array.camera_id, so that
				// array needs at least as many entries as there are detected nodes.
				int[] cameraIDTypes = getResources().getIntArray(R.array.camera_id);
				List<Integer> cameraIDList = new ArrayList<Integer>();
				for(int id : cameraIDTypes){
					cameraIDList.add(id);
				}

				// With no detected device, no dialog is shown and the tap does nothing.
				if(cameraList.size() > 0) {
					int checkIndex = cameraIDList.indexOf(PrefUtils.getInt(this, "camera_id", 0));
					DialogUtil.showSingleChoiceDialog(this, getString(R.string.video_input), cameraList, checkIndex, new DialogUtil.ItemClickListener() {
						@Override
						public void onItemClick(int position) {
							//更新SharePreference中camera_id值
							PrefUtils.putInt(SettingActivity.this, "camera_id", cameraIDList.get(position));
							//更新camera显示设备状态
							refreshCameraLabel();
						}
					});
				}
				break;
			case R.id.btn_answer_mode:
				// Three labels mapped by position to R.array.answer_mode ids, which are what
				// `refreshAnswerModeLabel` decodes.
				List<String> answerModes = new ArrayList<>();
				answerModes.add(getString(R.string.hand_answer_mode));
				answerModes.add(getString(R.string.auto_answer_mode));
				answerModes.add(getString(R.string.refuse_answer_mode));

				int[] answerModeId = getResources().getIntArray(R.array.answer_mode);
				List<Integer> answerIdList = new ArrayList<Integer>();
				for(int id : answerModeId){
					answerIdList.add(id);
				}
				int checkedAnswerIndex = answerIdList.indexOf(PrefUtils.getInt(this, "answer_mode", 1));
				DialogUtil.showSingleChoiceDialog(this, getString(R.string.answer_mode), answerModes, checkedAnswerIndex, new DialogUtil.ItemClickListener() {
					@Override
					public void onItemClick(int index) {
						PrefUtils.putInt(SettingActivity.this, "answer_mode", answerIdList.get(index));
						refreshAnswerModeLabel();
					}
				});
				break;
			case R.id.btn_screen_output:
				Logger.d("SettingActivity", "definition "+getResources().getDisplayMetrics().widthPixels+" x " + getResources().getDisplayMetrics().heightPixels);
				List<String> definitionsList = new ArrayList<>();
				definitionsList.add("1920x1080");
				definitionsList.add("1280x720");
				definitionsList.add("1024x768");
				// The current choice comes from the display height: 720 gives index 1, 768 gives
				// index 2, and any other height falls back to index 0 (1920x1080).
				int checkedDefinitionIndex = 0;
				int height = getResources().getDisplayMetrics().heightPixels;
				if(height == 720)
				{
					checkedDefinitionIndex = 1;
				} else if(height == 768)
				{
					checkedDefinitionIndex = 2;
				}
				final int currentIndex = checkedDefinitionIndex;
				DialogUtil.showSingleChoiceDialog(this, getString(R.string.setting_display_definition), definitionsList, checkedDefinitionIndex, new DialogUtil.ItemClickListener() {
					@Override
					public void onItemClick(int index) {
						// Re-picking the current resolution does nothing. Otherwise the label is
						// updated and the new height is passed to DefinitionHelper. For example,
						// on a 720 display picking index 0 shows "< 1080 >" and sets 1080.
						if(currentIndex != index)
						{
							int screenHeight = 1080;
							if(index == 0)
							{
								screenDefinitionText.setText("< 1080 >");
								screenHeight = 1080;
							} else if(index == 1)
							{
								screenDefinitionText.setText("< 720 >");
								screenHeight = 720;
							} else if(index == 2)
							{
								screenDefinitionText.setText("< SVGA >");
								screenHeight = 768;
							} else {
								return;
							}
							DefinitionHelper.setScreenHeight(SettingActivity.this, screenHeight);
						}
					}
				});
				break;
			case R.id.btn_screen_zoom:
				try {
					// Opens a screen-scale activity in the system settings package by explicit
					// component. The placeholder action is replaced by MAIN. If the activity is
					// absent, the exception is printed and the tap does nothing.
					Intent appIntent = new Intent("/");
					ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.screen.ScreenScaleActivity");
					appIntent.setComponent(componentName);
					appIntent.setAction("android.intent.action.MAIN");
					startActivity(appIntent);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case R.id.btn_date_time:
				intent = new Intent(this, TimeSettingActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_update:
			case R.id.txt_update:
				// The loading dialog is assigned before `checkUpdate` so that any callback finds
				// it to dismiss. Resetting `updateCancelled` here lets a new check report its
				// result after an earlier cancel. Without a network connection only a toast is
				// shown.
				if(NetworkUtils2.isNetworkAvailable(this)){
					checkingUpdate = true;
					updateCancelled = false;
					checkUpdateDialog = DialogUtil.showLoadingDialog(this, getString(R.string.checking_update),
							true);
					updateManager.checkUpdate();

				} else {
					showToast(R.string.check_network);
				}
				break;
			case R.id.btn_login_sip:
				intent = new Intent(this, LoginSipAccountActivity.class);
				intent.putExtra("from_setting", true);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);

		titleBackView = (RelativeLayout) findViewById(R.id.iv_title_back);
		titleText = (TextView) findViewById(R.id.tv_title_name);
		titleText.setText(R.string.setting);
		nameSettingLayout = (LinearLayout) findViewById(R.id.ll_name_setting);
		domainLayout = (LinearLayout) findViewById(R.id.ll_ym_setting);
		wifiSettingLayout = (LinearLayout) findViewById(R.id.ll_wifi_setting);
		wifiDefinitionText = (TextView) findViewById(R.id.tv_wifi_setting);
		netDefinitionText = (TextView) findViewById(R.id.tv_4G_setting);
		netDefinitionLayout = (LinearLayout) findViewById(R.id.ll_4G_setting);
		aboutLayout = (LinearLayout) findViewById(R.id.ll_about_setting);
		deviceNameSummary = (TextView) findViewById(R.id.tv_name_setting);
		domainSummary = (TextView) findViewById(R.id.tv_ym_setting);
		// Most rows get both listeners. The focus listener turns focus into the selected state so
		// the row can be highlighted under key navigation.
		titleBackView.setOnClickListener(this);
		nameSettingLayout.setOnClickListener(this);
		domainLayout.setOnClickListener(this);
		wifiSettingLayout.setOnClickListener(this);
		netDefinitionLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		findViewById(R.id.btn_wlan).setOnClickListener(this);
		findViewById(R.id.btn_wlan).setOnFocusChangeListener(this);
		findViewById(R.id.btn_wifi).setOnClickListener(this);
		findViewById(R.id.btn_wifi).setOnFocusChangeListener(this);
		findViewById(R.id.btn_device_name).setOnClickListener(this);
		findViewById(R.id.btn_device_name).setOnFocusChangeListener(this);
		findViewById(R.id.btn_meet_definition).setOnClickListener(this);
		findViewById(R.id.btn_meet_definition).setOnFocusChangeListener(this);
		findViewById(R.id.btn_login_sip).setOnFocusChangeListener(this);
		findViewById(R.id.btn_login_sip).setOnClickListener(this);
		loginStatusText = (TextView) findViewById(R.id.tv_login_status);
		findViewById(R.id.btn_answer_mode).setOnFocusChangeListener(this);
		findViewById(R.id.btn_answer_mode).setOnClickListener(this);
		findViewById(R.id.btn_video_input).setOnClickListener(this);
		findViewById(R.id.btn_video_input).setOnFocusChangeListener(this);
		findViewById(R.id.btn_screen_zoom).setOnClickListener(this);
		findViewById(R.id.btn_screen_zoom).setOnFocusChangeListener(this);
		findViewById(R.id.btn_date_time).setOnClickListener(this);
		findViewById(R.id.btn_date_time).setOnFocusChangeListener(this);
		findViewById(R.id.btn_log_download).setOnClickListener(this);
		findViewById(R.id.btn_log_download).setOnFocusChangeListener(this);
		findViewById(R.id.btn_test).setOnClickListener(this);
		findViewById(R.id.btn_test).setOnFocusChangeListener(this);
		findViewById(R.id.btn_update).setOnClickListener(this);
		findViewById(R.id.btn_update).setOnFocusChangeListener(this);
		findViewById(R.id.btn_serial_num).setOnFocusChangeListener(this);
		findViewById(R.id.btn_audio_input).setOnClickListener(this);
		findViewById(R.id.btn_audio_input).setOnFocusChangeListener(this);
		findViewById(R.id.btn_audio_output).setOnClickListener(this);
		findViewById(R.id.btn_audio_output).setOnFocusChangeListener(this);

		findViewById(R.id.btn_screen_output).setOnClickListener(this);
		findViewById(R.id.btn_screen_output).setOnFocusChangeListener(this);
		findViewById(R.id.btn_meet_location).setOnClickListener(this);
		findViewById(R.id.btn_meet_location).setOnFocusChangeListener(this);
		contactLayout = (LinearLayout) findViewById(R.id.ll_contact);
		contactLayout.setOnClickListener(this);
		screenDefinitionText = (TextView) findViewById(R.id.txt_definition);
		lanStatusText = (TextView) findViewById(R.id.txtLanStatus);
		wifiStatusText = (TextView) findViewById(R.id.txtWifiStatus);
		answerModeText = (TextView) findViewById(R.id.tv_answer_status);
		cameraStatusText = (TextView) findViewById(R.id.tv_camera_status);
		meetDefinitionText = (TextView) findViewById(R.id.txtDefinition);
		locationText = (TextView) findViewById(R.id.txt_location);
		deviceNameLabel = (TextView) findViewById(R.id.txtDeviceName);
		deviceNameText = (TextView) findViewById(R.id.txt_device_name);
		audioOutputText = (TextView) findViewById(R.id.txt_audio_output);
		audioInputText = (TextView) findViewById(R.id.txt_audio_input);
		timeText = (TextView) findViewById(R.id.txtTime);

		downloadView = findViewById(R.id.view_download);
		updateText = (TextView) findViewById(R.id.txt_update);
		updateText.setOnClickListener(this);
		// The current version name is inserted into the current_version format string after the
		// update label.
		updateText.setText(getString(R.string.update) + String.format(getString(R.string.current_version), " V " + getVersionName(this)));
		updateProgress = (ProgressBar) findViewById(R.id.update_progress);
		updateProgress.setMax(100);
        ((TextView)findViewById(R.id.txt_serial_num)).setText(Build.SERIAL);
        int height = getResources().getDisplayMetrics().heightPixels;
		// A 768-pixel-high display is labelled SVGA, as in the resolution dialog. Any other height
		// is shown as its raw number.
		if (height == 768) {
			screenDefinitionText.setText("< SVGA >");
		} else {
			screenDefinitionText.setText("< " + height + " >");
		}

		String currentLocation = PrefUtils.getString(this, "current_location", ApiClient.defaultLocation);
		// The stored location code is looked up in ApiClient.locationCodes, and the label at the
		// same position in R.array.meet_locations is shown. An unknown code shows the first label.
		int index = ApiClient.locationCodes.indexOf(currentLocation);
		if(index != -1){
			locationText.setText(getResources().getStringArray(R.array.meet_locations)[index]);
		} else {
			locationText.setText(getResources().getStringArray(R.array.meet_locations)[0]);
		}
		// Must exist before the update row can be clicked, since `onClick` calls it directly. This
		// activity is passed as the listener that receives the update callbacks.
		updateManager = new UpdateManager(this, this);
		// The date is formatted once at creation and is not refreshed while the screen stays open.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		timeText.setText(sdf.format(new Date(System.currentTimeMillis())));

		refreshDefinitionLabels();
		refreshNetworkStatus();
		refreshAudioOutputLabel();
		refreshAudioInputLabel();
		refreshAnswerModeLabel();
		// Paired with the unregister in `onDestroy`. Until then, each NetworkMsg posted redraws
		// the network rows.
		EventBus.getDefault().register(this);

		CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
		try {
			// Camera ids are only logged here. The only visible effect is showing no_camera when
			// the camera service reports none. An access error is printed and the label is left
			// unchanged.
			final String[] strCameraIDs = manager.getCameraIdList();
			for(int j =0; j < strCameraIDs.length;j++) {
				Logger.d("SettingActivity","cameraIdList.length:"+strCameraIDs.length + ",cameraId:" + strCameraIDs[j]);
				Log.d("SettingActivity", "sp:" + PrefUtils.getInt(this, "camera_id", 1));
			}
			if(strCameraIDs.length <= 0) {
				Logger.d("SettingActivity", "cameraIdList size is 0,there is no camera!!!");
				cameraStatusText.setText(R.string.no_camera);
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * Delivered on the main thread, so the handler may update the status views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkMsg networkMsg){
    	refreshNetworkStatus();
    }

	@Override
	public void onFocusChange(View view, boolean focus) {
		view.setSelected(focus);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during a check closes the dialog and marks the check cancelled, so late callbacks
		// stay silent. During a download Back is consumed, so the screen cannot be left.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkUpdateDialog != null && checkUpdateDialog.isShowing()) {
				checkUpdateDialog.dismiss();
				updateCancelled = true;
				return true;
			}
			if (downloadView != null && downloadView.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		// Home is consumed while the download overlay or the blocking dialog is showing. All other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			if ((downloadView != null && downloadView.getVisibility() == View.VISIBLE)
					||(blockingDialog != null && blockingDialog.isShowing())) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Name and domain are re-read on every resume because the sub-screens opened from here
		// change them. An empty value leaves the previous text in place.
		String deviceName = PrefUtils.getString(this, "device_name", "");
		if(!TextUtils.isEmpty(deviceName)){
			setEllipsizedText(deviceNameSummary,deviceName);
		}
		// When logged in, the account name is shown and the device-name rows are greyed. Otherwise
		// the not-logged-in text is shown and the normal colour state list is restored.
		if(ApiClient.loggedIn) {
			loginStatusText.setText(PrefUtils.getString(this, "device_account", ""));
			deviceNameLabel.setTextColor(Color.parseColor("#9e9e9e"));
			deviceNameText.setTextColor(Color.parseColor("#9e9e9e"));
		} else {
			loginStatusText.setText(getString(R.string.un_logining));
			deviceNameText.setTextColor(getResources().getColorStateList(R.color.setting_txt_color));
			deviceNameLabel.setTextColor(getResources().getColorStateList(R.color.setting_txt_color));
		}
		String domain = PrefUtils.getString(this, "new_domain", ApiClient.defaultDomain);
		if(!TextUtils.isEmpty(domain)){
			setEllipsizedText(domainSummary,domain);
		}
		refreshDefinitionLabels();
	}

	@Override
	public View getDownloadView() {
		return downloadView;
	}

	@Override
	public void onDownloadComplete() {
		downloadView.setVisibility(View.GONE);
		findViewById(R.id.btn_update).setEnabled(true);
	}

	@Override
	public void onDownloadFailed() {
		// Hides the overlay and clears the download flag at once, since no installer will be
		// started.
		TipToast.make(this).show(R.string.download_update_failed);
		downloadView.setVisibility(View.GONE);
		ApiClient.isDownloading = false;
	}
}
