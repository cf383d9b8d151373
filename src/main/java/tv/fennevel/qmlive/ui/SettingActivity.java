/*
 * Runs the setup screen shown before a broadcast. It takes the user from the launching intent, or
 * else from shared preferences. It then starts three asynchronous requests, for room info, the
 * avatar image and a push key. The user picks bitrate, resolution and frame rate as indexes into
 * fixed option arrays. Network listeners never touch views directly: they send message codes to
 * the handler built in onCreate, which updates labels, hides the loading overlay, re-enables the
 * start button or opens the streaming screen. The selected indexes, user fields and push URL are
 * written back to one preferences file on stop, on back-exit, on logout and before streaming, and
 * an edited room title is posted to the server at those same points.
 */
package tv.fennevel.qmlive.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fennevel.qmlive.QMApplication;
import tv.fennevel.qmlive.R;
import tv.fennevel.qmlive.dao.HttpRequestHelper;
import tv.fennevel.qmlive.dao.JSONParameterBuilder;
import tv.fennevel.qmlive.dao.RoomInfo;
import tv.fennevel.qmlive.dao.UserInfo;
import tv.fennevel.qmlive.utils.BitmapUtils;
import tv.fennevel.qmlive.utils.InputStreamDecoder;

/**
 * 直播前的设置界面。在此界面进行推流参数设置，填写房间信息(话题)；
 *
 */
public class SettingActivity extends Activity {
	
	
	private static final String TAG = "SettingActivity";
	
	/* UI事件 */
    private static final int UI_EVENT_HIDE_LOADING_ANIMATION = 0;
    private static final int UI_EVENT_SHOW_STREAMING_ACTIVITY = 1;
    private static final int UI_EVENT_REFRESH_AVATAR = 2;
    private static final int UI_EVENT_REFRESH_ROOMINFO = 3;
    /**
     * Sent only when an explicit start attempt got no usable key; the handler then falls back to
     * the push URL last saved in preferences.
     */
    private static final int UI_EVENT_HINT_NO_STREAMING_URL = 4;
    /**
     * Sent when room info cannot be loaded; the handler clears the login state and finishes with
     * has_logout set to true.
     */
    private static final int UI_EVENT_HINT_RELOGIN = 5;
	
	/* UI元素 */
	//左边用户信息布局
	private TextView mRoomDiscriptTV = null;
	private TextView mRoomNumberTV = null;
	/**
	 * Overlay shown while onClickStart waits for a push key; UI_EVENT_HIDE_LOADING_ANIMATION hides
	 * it and re-enables the start button.
	 */
	private LinearLayout mLoadingAnimation = null;
	//右边推流信息布局
	private TextView mBitrateTV = null;
	private TextView mResolutionTV = null;
	private TextView mFramerateTV = null;
	/**
	 * Preset buttons; exactly one gets the selected background, chosen in initUIElements from the
	 * saved resolution index and in onClickSetParams from the pressed button.
	 */
	private Button mSDParamsButton = null;
	private Button mHDParamsButton = null;
	private Button mFHDParamsButton = null;
	// 中间布局
	private ImageView mAvatarIV = null;
	private TextView mNicknameTV = null;
	private Button mStartButton = null;
	
	/* 常量 */
	private static final int INTERVAL_OF_TWO_CLICK_TO_QUIT = 1000;
	
	/* 数据 */
	//已经保存好的配置信息(用于保存，读取一些标志量)
	private SharedPreferences mSharedPreferences = null;
	/* 推流参数（可选择的码率/分辨率/帧率） */
    private String[] mSupportedBitrateNames = { "800" , "1200" , "1500" };
    /**
     * Parallel to the names array, so one dialog index picks both the label and the value.
     */
    private int[] mSupportedBitrateValues = { 800 , 1200 , 1500 };
    /**
     * Default index 1 gives 1200 until fetchStreamParams restores the saved index, which uses the
     * same default.
     */
    private int mSelectedBitrateIndex = 1;
    private String[] mSupportedResolutionNames = { "640x480" , "1280x720" , "1920x1080" };
    /**
     * Flat width/height pairs: resolution index i reads elements 2i and 2i+1, so index 1 gives
     * 1280 and 720. The array must hold twice as many entries as the names array.
     */
    private int[] mSupportedResolutionValues = { 640 , 480 , 1280 , 720 , 1920 , 1080 };
    private int mSelectedResolutionIndex = 1;
    private String[] mSupportedFramerateNames = { "15" , "18" };
    private int[] mSupportedFramerateValues = { 15 , 18 };
    /**
     * Default index 0 gives 15 frames per second.
     */
    private int mSelectedFramerateIndex = 0;
	//直播间信息
	private String mRoomTitle = "";
	/**
	 * Null until the room request succeeds; submitRoomInfo and the start path both check for null,
	 * and the start path asks for the room info again when it is null.
	 */
	private RoomInfo mRoomInfo = null;
	//当前登录的用户信息
	private UserInfo mUserInfo = null;
	/**
	 * Empty means no push key yet; onClickStart and fetchStreamUrl use that emptiness to decide
	 * whether to request one.
	 */
	private String mStreamUrl = "";
	
	private Handler mUIEventHandler = null;
	/**
	 * Milliseconds of the last back press; starting at zero means the first press only shows the
	 * hint.
	 */
	private long mLastPressBackTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Calling onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// One preferences file holds the stream indexes, user fields, push URL and session id.
		mSharedPreferences = this.getApplication().getSharedPreferences(
                "QMLive", Context.MODE_PRIVATE);
		
		//如果全局变量中没有用户信息，则尝试从上个界面获取,或调用getUserInfo()
		if (mUserInfo == null)
			mUserInfo = (UserInfo)getIntent().getSerializableExtra("user_info");
		// getUserInfo always creates a UserInfo, so mUserInfo is non-null from here on; that
		// branch also restores the saved push URL, which the intent branch does not.
		if (mUserInfo == null)
			getUserInfo();
		
        // The handler must exist before the requests below start, because their listeners send to
        // it.
        initUIHandler();
		// Views must be bound before updateRoomInfo disables the start button.
		initUIElements();
		updateRoomInfo();
		updateAvatar();
		// Passing false only caches the URL and never opens the streaming screen; the call returns
		// at once when a saved URL was loaded.
		fetchStreamUrl(false);
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
        // Reports the activity to the analytics agent so its session time is tracked, paired with
        // onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
	@Override
	public void onBackPressed() {
		// A second press within INTERVAL_OF_TWO_CLICK_TO_QUIT (1000 ms) saves state and finishes
		// with has_logout false; otherwise the press only shows a hint and starts the window.
		if (System.currentTimeMillis() - mLastPressBackTime 
				< INTERVAL_OF_TWO_CLICK_TO_QUIT) {
			saveStreamParams();
			saveUserInfo();
			submitRoomInfo();
			Intent intent = new Intent();
			intent.putExtra("has_logout", false);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, "再次按下返回键将退出应用！", Toast.LENGTH_SHORT).show();
			mLastPressBackTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public void onStart() {
		Log.i(TAG, "Calling onStart()");
		super.onStart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result code falls to default, so coming back from the streaming screen changes
		// nothing here.
		switch (resultCode) {
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		saveStreamParams();
		saveUserInfo();
		submitRoomInfo();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Drops queued messages so none are handled after the activity is destroyed.
		mUIEventHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void initUIElements()
    {
		mLoadingAnimation = (LinearLayout) findViewById(R.id.loading_anim);

        mRoomDiscriptTV = (TextView) findViewById(R.id.tv_room_discript);
        mRoomNumberTV = (TextView) findViewById(R.id.tv_roomnumber);
        
        mNicknameTV = (TextView) findViewById(R.id.tv_nickname);
        
		// Must run before the labels and preset highlight below, which read the restored indexes.
		fetchStreamParams();//这里从本地读取推流配置参数
        mSDParamsButton = (Button) findViewById(R.id.btn_resolution_sd);
        mHDParamsButton = (Button) findViewById(R.id.btn_resolution_hd);
        mFHDParamsButton = (Button) findViewById(R.id.btn_resolution_fhd);
        
		mBitrateTV = (TextView) findViewById(R.id.tv_bitrate_value);
		mBitrateTV.setText(String.valueOf(mSupportedBitrateValues[mSelectedBitrateIndex]));
		
		mResolutionTV = (TextView) findViewById(R.id.tv_resolution_value);
		// With the default index 1 this reads elements 2 and 3 and shows "1280x720".
		mResolutionTV.setText(mSupportedResolutionValues[mSelectedResolutionIndex * 2] + "x"
				+ mSupportedResolutionValues[mSelectedResolutionIndex * 2 + 1]);
		
		mFramerateTV = (TextView) findViewById(R.id.tv_framerate_value);
		mFramerateTV.setText(String.valueOf(mSupportedFramerateValues[mSelectedFramerateIndex]));
		
		// The highlight follows the resolution index only, even when the bitrate or frame rate
		// came from a manual choice.
		switch (mSelectedResolutionIndex) {
			case 0:
				mSDParamsButton.setBackgroundResource(R.drawable.bg_rounded_box_selected);
				break;
			case 1:
				mHDParamsButton.setBackgroundResource(R.drawable.bg_rounded_box_selected);
				break;
			case 2:
				mFHDParamsButton.setBackgroundResource(R.drawable.bg_rounded_box_selected);
				break;
		}
		
		mAvatarIV = (ImageView) findViewById(R.id.iv_avatar);
		mStartButton =  (Button) findViewById(R.id.btn_start);
    }
	
	private void initUIHandler() {
        // Created on the thread running onCreate, so handleMessage runs there and may change
        // views.
        mUIEventHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		switch (msg.what) {
        		//隐藏加载动画
            	case UI_EVENT_HIDE_LOADING_ANIMATION:
            		// The avatar and stream-key listeners send this on any response; the room
            		// listener sends it only on HTTP 200.
            		mLoadingAnimation.setVisibility(View.GONE);
            		mStartButton.setEnabled(true);
            		break;
            	//跳转到直播界面，保存一些数据
            	case UI_EVENT_SHOW_STREAMING_ACTIVITY:
            		Intent intent = new Intent(SettingActivity.this, 
							StreamingActivity.class);
    				// Persists the choices and submits an edited title before leaving the screen.
    				saveStreamParams();
    				saveUserInfo();
    				submitRoomInfo();
    				// Without room info no screen opens: the room request is sent again and the
    				// user must press start again.
    				if (mRoomInfo != null) {
    					intent.putExtra("room_id", mRoomInfo.getRid());
    					intent.putExtra("push_url", mStreamUrl);
    					intent.putExtra("res_w", 
    							mSupportedResolutionValues[mSelectedResolutionIndex * 2]);
    					intent.putExtra("res_h", 
    							mSupportedResolutionValues[mSelectedResolutionIndex * 2 + 1]);
    					intent.putExtra("frame_rate", 
    							mSupportedFramerateValues[mSelectedFramerateIndex]);
    					intent.putExtra("bitrate", 
    							mSupportedBitrateValues[mSelectedBitrateIndex]);
    					// Request code 0; onActivityResult ignores whatever comes back.
    					startActivityForResult(intent, 0);
    				} else {
    					Toast.makeText(SettingActivity.this, "正在获取直播房间信息，请稍等！", Toast.LENGTH_SHORT).show();
    					updateRoomInfo();
    				}
            		break;
            	//刷新头像和昵称
            	case UI_EVENT_REFRESH_AVATAR:
                	// The nickname is set only here, after an avatar download, so it stays blank
                	// when there is no downloadable avatar.
                	mNicknameTV.setText(mUserInfo.getNick());
                	Bitmap bm = (Bitmap)msg.obj;
                	mAvatarIV.setBackgroundDrawable(new BitmapDrawable(bm));
            		break;
            		
            	case UI_EVENT_REFRESH_ROOMINFO:
            		// mRoomTitle was already set by the room listener before it sent this message.
            		mRoomDiscriptTV.setText(mRoomTitle);
               		mRoomNumberTV.setText("房间号：" + mRoomInfo.getRid());
            		break;
            	//使用保存的推流地址，前往直播界面；没有保存的地址时只提示
            	case UI_EVENT_HINT_NO_STREAMING_URL:
            		// Reloads the last saved URL; when one exists, it re-enters the start path
            		// through UI_EVENT_SHOW_STREAMING_ACTIVITY.
            		mStreamUrl = mSharedPreferences.getString("stream_url", "");
            		if (TextUtils.isEmpty(mStreamUrl)) {
            			Toast.makeText(SettingActivity.this, "未获取到有效的推流地址！", Toast.LENGTH_SHORT).show();
            			break;
            		}
            		Toast.makeText(SettingActivity.this, "未获取到有效的推流地址，"
            				+ "已使用上次推流的地址！", Toast.LENGTH_SHORT).show();
            		mUIEventHandler.sendEmptyMessage(UI_EVENT_SHOW_STREAMING_ACTIVITY);
            		break;
            		
            	case UI_EVENT_HINT_RELOGIN:
    				Toast.makeText(SettingActivity.this, "获取房间信息失败，"
    						+ "请重新登录！", Toast.LENGTH_SHORT).show();
    				clearLogInfoAndQuit();
            		break;

            	}
            	 super.handleMessage(msg);
        	}
		};
	}
    
    /* 退出按钮回调 */
    public void onClickQuit(View v) {
    	// Saves before the logout request, because its response finishes the activity.
    	saveStreamParams();
		saveUserInfo();
		submitRoomInfo();
    	quitLogin();
    }
    //从本地读取推流信息(用于设置UI)
    private void fetchStreamParams() {
		// These defaults match the field initializers, so a fresh install starts at HD, 15 fps and
		// 1200.
		mSelectedResolutionIndex = mSharedPreferences.getInt("resolution", 1);
		mSelectedFramerateIndex = mSharedPreferences.getInt("frame_rate", 0);
		mSelectedBitrateIndex = mSharedPreferences.getInt("bitrate", 1);
	}
	
    //TODO:注意是什么时候进行保存
	private void saveStreamParams() {
		// commit writes synchronously, so the indexes are stored before any later read of the
		// file.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("resolution", mSelectedResolutionIndex);
		editor.putInt("frame_rate", mSelectedFramerateIndex);
		editor.putInt("bitrate", mSelectedBitrateIndex);
		editor.commit();
	}
	
	/* 获取用户信息(数据来自本地文件） */
	private void getUserInfo()
	{
		if (mUserInfo == null) {
			Log.i(TAG, "Getting user info...");
			// Builds the user from saved preferences; a missing key becomes an empty string, so
			// the uid may be empty.
			mUserInfo = new UserInfo(null);
			mUserInfo.setUid(mSharedPreferences.getString("user_uid", ""));
			mUserInfo.setNick(mSharedPreferences.getString("user_nick", ""));
			mUserInfo.setAvatar(mSharedPreferences.getString("user_avatar", ""));
			mStreamUrl = mSharedPreferences.getString("stream_url", "");
		}
	}
	
	/* 保存用户信息（写入本地文件） */
	private void saveUserInfo() {
		Log.i(TAG, "Saving user info...");
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("user_uid", mUserInfo.getUid());
		editor.putString("user_nick", mUserInfo.getNick());
		editor.putString("user_avatar", mUserInfo.getAvatar());
		// The push URL is stored with the user so that getUserInfo can restore it next time.
		editor.putString("stream_url", mStreamUrl);
		editor.commit();
	}
	
	/* 提交房间话题（仅当用户进行了修改） */
	private void submitRoomInfo() {
		// Uploads only when room info has loaded and the title differs from the server's; intro,
		// slug and category are sent back unchanged. It passes no listener, so the result is not
		// checked.
		if (mRoomInfo != null && ! mRoomInfo.getTitle().equals(mRoomTitle)) {
			HttpRequestHelper.getInstance().makeRequestAsync(
					"http://www.livestream.example/api/v1", HttpRequestHelper.HTTP_REQUEST_TYPE_POST,
					JSONParameterBuilder.makeUpdateRoomInfoRequestParams(
							mRoomTitle,
							mRoomInfo.getIntro(),
							mRoomInfo.getSlug(),
							mRoomInfo.getCategoryId()
					), null);
		}
	}
	//清除登录信息并退出（登出或需要重新登录时调用）
	private void clearLogInfoAndQuit() {
		// Clears cookies, marks the app logged out and blanks the saved session id, then finishes
		// with has_logout true for the caller.
		HttpRequestHelper.getInstance().clearCookies();
		((QMApplication)getApplication()).setLogInState(false);
        mSharedPreferences.edit().putString(
        		"sessionid", "").commit();
        Intent intent = new Intent();
		intent.putExtra("has_logout", true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void quitLogin() {
		HttpRequestHelper.HttpResponseListener listener = new HttpRequestHelper.HttpResponseListener() {
			@Override
			public void onHttpResponse(int status_code, InputStream response) {
				// Any response, whatever its status, logs out locally.
				clearLogInfoAndQuit();
			}
    	};

    	HttpRequestHelper.getInstance().makeRequestAsync(
    			"http://www.livestream.example/api/v1", HttpRequestHelper.HTTP_REQUEST_TYPE_POST, 
    			JSONParameterBuilder.makeLogoutRequestParams(), listener);
	}
	
	private void updateRoomInfo() {
		if (mUserInfo == null) {
			//条件不够，发送消息自动登出
			mUIEventHandler.sendEmptyMessage(UI_EVENT_HINT_RELOGIN);
		} else {
			HttpRequestHelper.HttpResponseListener listener = new HttpRequestHelper.HttpResponseListener() {
				@Override
				public void onHttpResponse(int status_code, InputStream response) {
					// A status other than HTTP 200, or a body that cannot be parsed, sends
					// UI_EVENT_HINT_RELOGIN, which logs the user out.
					if (status_code == HttpURLConnection.HTTP_OK) {
						//访问房间信息请求成功后，发送消息，让按钮重新有效
						mUIEventHandler.sendEmptyMessage(UI_EVENT_HIDE_LOADING_ANIMATION);
						//通过response（输入流）构造为JSONObject对象
						JSONObject json = InputStreamDecoder.getJSONFromStream(response);
						if (json != null) {
							// The server title becomes the baseline, so submitRoomInfo sees no
							// edit until the user changes it.
							mRoomInfo = new RoomInfo(json);
							mRoomTitle = mRoomInfo.getTitle();
							mUIEventHandler.sendEmptyMessage(UI_EVENT_REFRESH_ROOMINFO);
						} else {
							mUIEventHandler.sendEmptyMessage(UI_EVENT_HINT_RELOGIN);
						}
					} else {
						mUIEventHandler.sendEmptyMessage(UI_EVENT_HINT_RELOGIN);
					}
				}
			};
			// Disabled until UI_EVENT_HIDE_LOADING_ANIMATION arrives, so start cannot be pressed
			// before the room request returns successfully.
			mStartButton.setEnabled(false);
			// The room info path is keyed by the user's uid.
			HttpRequestHelper.getInstance().makeRequestAsync(
					"http://www.livestream.example/json/" 
					+ "rooms/" + mUserInfo.getUid() + "/info.json?t=100", 
					HttpRequestHelper.HTTP_REQUEST_TYPE_GET, null, listener);
		}
	}
	
	//注意http请求结果的返回值与结果的使用
	private void updateAvatar() {
		// Requires a non-empty avatar string starting with "http"; otherwise no request is sent
		// and the avatar and nickname are never set.
		if (mUserInfo == null || TextUtils.isEmpty(mUserInfo.getAvatar())
				|| ! mUserInfo.getAvatar().startsWith("http"))
			return;
		
		HttpRequestHelper.HttpResponseListener listener = new HttpRequestHelper.HttpResponseListener() {
			@Override
			public void onHttpResponse(int status_code, InputStream response) {
				mUIEventHandler.sendEmptyMessage(UI_EVENT_HIDE_LOADING_ANIMATION);
				// The status code is ignored; only whether the body decodes to a bitmap decides if
				// the view updates.
				Bitmap avatar = InputStreamDecoder.getBitmapFromStream(response);
				if (avatar != null) {
					// The image is cropped to a circle before being handed to the handler as
					// msg.obj.
					avatar = BitmapUtils.createCircleImage(avatar);
					Message msg = new Message();
					msg.what = UI_EVENT_REFRESH_AVATAR;
					msg.obj = avatar;
					mUIEventHandler.sendMessage(msg);
				}
			}
		};
		HttpRequestHelper.getInstance().makeRequestAsync(mUserInfo.getAvatar(), 
				HttpRequestHelper.HTTP_REQUEST_TYPE_GET, null, listener);
	}
	/* 修改房间话题中间布局中间点击按钮的回调(修改后要记录，以及前往下一界面时，要提交数据到服务端) */
	public void onClickEditRoomInfo(View v) {
		// The dialog starts from the current title and reports the confirmed text through the
		// listener.
		new TextDialogWithTitle(this/* 上下文 */, 
								"编辑房间标题" /* 对话框标题 */,
								mRoomTitle /* 当前房间话题 */,
								/* 如果用户修改确认后，这里的重载函数会被调用，对当前UI显示和房间话题做更新 */
								new DialogReturnListener<String>() {
									@Override
									public void onReceivedReturnValue (String ret) {
										updateRoomDiscript(ret);
									} 
								}).show();
	}
	/**
	 * Changes only the local title and label; the upload happens later in submitRoomInfo.
	 */
	private void updateRoomDiscript(String info) {
		mRoomDiscriptTV.setText(info);
		mRoomTitle = info;
	}

	//右边设置码率按钮的回调，代码与上面修改房间类似
	public void onClickSetBitrate(View v) {
		new ListDialog(this, "请选择码率", mSupportedBitrateNames,
				mSelectedBitrateIndex, new DialogReturnListener<Integer>() {
					@Override
					public void onReceivedReturnValue(Integer index) {
						updateBitrateInfo(index);
					}
				}).show();
	}
	private void updateBitrateInfo(Integer index) {
		// Uses the dialog index directly on the value array and stores it for saveStreamParams.
		mBitrateTV.setText(String.valueOf(mSupportedBitrateValues[index]));
		mSelectedBitrateIndex = index;
	}
	
	//分辨率按钮的回调，代码与上面修改房间类似
	public void onClickSetResolution(View v) {
		new ListDialog(this, "请选择分辨率", mSupportedResolutionNames, 
				mSelectedResolutionIndex, new DialogReturnListener<Integer>() {
					@Override
					public void onReceivedReturnValue(Integer index) {
						updateResolutionInfo(index);
					}
				}).show();
	}
	protected void updateResolutionInfo(Integer index) {
		// Same pair lookup as in initUIElements, for example index 0 shows "640x480".
		mResolutionTV.setText(mSupportedResolutionValues[index * 2] + "x" + mSupportedResolutionValues[index * 2 + 1]);
		mSelectedResolutionIndex = index;
	}
	
	//帧率按钮的回调，代码与上面修改房间类似
	public void onClickSetFrameRate(View v) {
		new ListDialog(this, "请选择帧率", mSupportedFramerateNames, 
				mSelectedFramerateIndex, new DialogReturnListener<Integer>() {
					@Override
					public void onReceivedReturnValue(Integer index) {
						updateFramerateInfo(index);
					}
				}).show();
	}
	private void updateFramerateInfo(Integer index) {
		mFramerateTV.setText(String.valueOf(mSupportedFramerateValues[index]));
		mSelectedFramerateIndex = index;
	}
	
	/**
	 * With a URL it opens streaming at once; otherwise, when a user exists, it shows the overlay
	 * and requests a key with isGoToStreaming set to true. With neither, nothing happens.
	 */
	public void onClickStart(View v) {
		//已有推流地址时直接前往直播界面
		if (! TextUtils.isEmpty(mStreamUrl)) {
			mUIEventHandler.sendEmptyMessage(UI_EVENT_SHOW_STREAMING_ACTIVITY);
		} else if (mUserInfo != null) {
			Toast.makeText(this, "正在获取推流地址", Toast.LENGTH_SHORT).show();
			mLoadingAnimation.setVisibility(View.VISIBLE);
			fetchStreamUrl(true);
		}
	}
	
	private void fetchStreamUrl(final boolean isGoToStreaming) {
		// Returns when there is no user or a URL is already held, so no key is requested while a
		// URL is cached.
		if (mUserInfo == null || ! TextUtils.isEmpty(mStreamUrl))
			return;
		Log.i(TAG, "Fetching streaming url...");

		//监听推流密钥请求，得到反馈的streamkey，保存推流地址
		HttpRequestHelper.HttpResponseListener listener = new HttpRequestHelper.HttpResponseListener() {
			@Override
			public void onHttpResponse(int status_code, InputStream response) {
				//请求返回后，发送消息，隐藏加载动画并让按钮重新有效
				mUIEventHandler.sendEmptyMessage(UI_EVENT_HIDE_LOADING_ANIMATION);
				//将respose转化为(jsonobject)json
				JSONObject json = InputStreamDecoder.getJSONFromStream(response);
				// Expects a body whose data object holds a non-empty secretKey; the push URL is
				// built from the user's uid and that key.
				if (json != null && ! json.isNull("data")) {
					try {
						JSONObject data = json.getJSONObject("data");
						if (data != null && ! data.isNull("secretKey")) {
							String streamKey = data.getString("secretKey");
							if (! TextUtils.isEmpty(streamKey)) {
								mStreamUrl = "rtmp://up.livestream.example/live/" + 
										mUserInfo.getUid() + "?key=" + streamKey;
								//如果是直接修改当前当前界面，就不调到下一界面；如果是要前往下一界面就跳转
								if (isGoToStreaming) {
									mUIEventHandler.sendEmptyMessage(
											UI_EVENT_SHOW_STREAMING_ACTIVITY);
								}
								// Returning here skips the failure logging and fallback below.
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Reached when the body is not JSON, when data or secretKey is missing or empty,
				// or when a JSONException is thrown.
				Log.e(TAG, "Can not find a correct streamkey!");
				// Only an explicit start attempt falls back to the saved URL; the call from
				// onCreate fails without a hint.
				if (isGoToStreaming) {
					mUIEventHandler.sendEmptyMessage(UI_EVENT_HINT_NO_STREAMING_URL);
				}
				
			}
    	};
    	
		// Disabled until the response sends UI_EVENT_HIDE_LOADING_ANIMATION, which prevents a
		// second start press while the key is pending.
		mStartButton.setEnabled(false);
    	HttpRequestHelper.getInstance().makeRequestAsync(
    			"http://www.livestream.example/api/v1", HttpRequestHelper.HTTP_REQUEST_TYPE_POST, 
    			JSONParameterBuilder.makeGetStreamKeyParams(), listener);
	}
	
	//设置参数的按钮的回调
	public void onClickSetParams(View v) {
		//先把所有按钮设置成正常
		mSDParamsButton.setBackgroundResource(R.drawable.bg_rounded_box_normal);
		mHDParamsButton.setBackgroundResource(R.drawable.bg_rounded_box_normal);
		mFHDParamsButton.setBackgroundResource(R.drawable.bg_rounded_box_normal);
		//设置这个选中的按钮
		v.setBackgroundResource(R.drawable.bg_rounded_box_selected);
		//根据选中的按钮记录推流参数
		if (mSDParamsButton == v) {
			updateBitrateInfo(0);
			updateResolutionInfo(0);
			updateFramerateInfo(0);
		} else if (mHDParamsButton == v) {
			updateBitrateInfo(1);
			updateResolutionInfo(1);
			updateFramerateInfo(0);
		} else {
			updateBitrateInfo(2);
			updateResolutionInfo(2);
			updateFramerateInfo(1);
		}
	}
	
	public void onClickHowTo(View v) {
		// Shows fixed usage advice about closing background apps and using the loudspeaker to
		// capture system sound.
		new SimpleHintDialog(SettingActivity.this, "直播期间请关闭后台不必要程序，如需采集系统内声音请将手机设为外放。\n目前已知流畅手机有：MX5，三星S6，华为P8等安卓5.0以上手机。").show();
	}
}
