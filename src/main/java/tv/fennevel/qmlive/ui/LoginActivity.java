/*
 * Runs the login screen, which has placeholder-styled input fields, a captcha image fetched from
 * the server and a login request whose JSON reply is turned into UI events. Network callbacks do
 * not touch views themselves. They post what-coded messages to mUIEventHandler, whose switch
 * updates the fields, shows toasts, refreshes the captcha or opens SettingActivity. On start, the
 * logged-in flag in QMApplication or a stored session id leads straight to SettingActivity. A
 * successful login saves the username and session cookie before doing the same. The screen also
 * offers an update dialog that starts a package download.
 */
package tv.fennevel.qmlive.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.download.DownloadUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fennevel.qmlive.QMApplication;
import tv.fennevel.qmlive.R;
import tv.fennevel.qmlive.dao.HttpRequestHelper;
import tv.fennevel.qmlive.dao.HttpRequestHelper.HttpResponseListener;
import tv.fennevel.qmlive.dao.JSONParameterBuilder;
import tv.fennevel.qmlive.dao.UserInfo;
import tv.fennevel.qmlive.utils.InputStreamDecoder;
import tv.fennevel.qmlive.utils.NetworkUtils;

public class LoginActivity extends Activity {
	protected static final String TAG = "LoginActivity";

	/**
	 * Message codes for mUIEventHandler, each dispatched by the switch in initUIHandler, so the
	 * values must stay distinct.
	 */
	private static final int UI_EVENT_HIDE_LOADING_ANIMATION = 0;
	private static final int UI_EVENT_SHOW_UPDATE_DIALOG = 1;
	private static final int UI_EVENT_SHOW_SETTING_ACTIVITY = 2;
	private static final int UI_EVENT_REFRESH_CAPTCHA = 3;
	private static final int UI_EVENT_HINT_WRONG_CAPTCHA = 4;
	private static final int UI_EVENT_HINT_WRONG_USERNAME = 5;
	private static final int UI_EVENT_HINT_WRONG_PASSWORD = 6;
	private static final int UI_EVENT_HINT_SERVER_ERROR = 7;

	private LinearLayout mLoadingAnimation = null;
	private EditText mUsernameET = null;
	private EditText mPasswordET = null;
	private EditText mCaptchaET = null;
	private ImageView mCaptchaIV = null;
	private Button mLoginBtn = null;
	/**
	 * Created in initUIHandler on the main thread, so messages posted from HTTP callbacks are
	 * handled on the main thread.
	 */
	private Handler mUIEventHandler = null;

	/**
	 * The app's private preferences, holding the stored username and the session id used for
	 * automatic login.
	 */
	private SharedPreferences mSharedPreferences = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mSharedPreferences = getApplication().getSharedPreferences("QMLive", Activity.MODE_PRIVATE);

		// Views and the handler must exist before onStart, which posts a handler message and
		// resets the fields.
		initUIElements();
		initUIHandler();
		checkNetwork();
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Drops queued and delayed messages, such as the delayed update-dialog events, so none of
		// them reaches the views of a destroyed activity.
		mUIEventHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Only warns with a long toast when offline; onCreate ignores the result and nothing is
	 * blocked.
	 */
	private boolean checkNetwork() {
		if (!NetworkUtils.isConnected(this)) {
			Toast.makeText(this, "请检查网络状态！", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// hasLoginInfo also passes the stored session id to HttpRequestHelper.setCookies. The
		// message carries no obj, so on this path SettingActivity gets no user_info extra.
		if (((QMApplication) getApplication()).getLogInState() || hasLoginInfo()) {
			mUIEventHandler.sendEmptyMessage(UI_EVENT_SHOW_SETTING_ACTIVITY);
		}

		clearInputET();

		// A new captcha image is requested on every start, including returns from SettingActivity.
		fetchCaptcha();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view consumed, so a tap on empty
		// space hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the returned data on to this activity's caller before deciding whether to close.
		setResult(requestCode, data);

		switch (resultCode) {
		case RESULT_OK:
			boolean has_logout = data.getBooleanExtra("has_logout", false);
			// A missing has_logout extra counts as false, so this screen closes unless
			// SettingActivity reported a log-out.
			if (!has_logout) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Placeholders are real text in light grey rather than hints. The password field uses
	 * HideReturnsTransformationMethod so its placeholder reads plainly instead of being masked.
	 */
	private void clearInputET() {
		mUsernameET.setText(R.string.input_username);
		mUsernameET.setTextColor(Color.LTGRAY);
		mPasswordET.setText(R.string.input_password);
		mPasswordET.setTextColor(Color.LTGRAY);
		mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		mCaptchaET.setText(R.string.input_captcha);
		mCaptchaET.setTextColor(Color.LTGRAY);

		// Moving focus to the button leaves every field unfocused, so the first tap into a field
		// fires its focus listener and clears the placeholder.
		mLoginBtn.requestFocus();
	}

	private void initUIElements() {
		mLoadingAnimation = (LinearLayout) findViewById(R.id.loading_anim);
		mLoadingAnimation.setVisibility(View.GONE);

		mLoginBtn = (Button) findViewById(R.id.btn_login);

		mUsernameET = (EditText) findViewById(R.id.et_username);
		mUsernameET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mUsernameET.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus, placeholder text is swapped for empty black text. On blur, an empty or
				// blank field gets the placeholder back. Both checks compare trimmed text.
				if (hasFocus) {
					if (TextUtils.equals(mUsernameET.getText().toString().trim(), getString(R.string.input_username))) {
						mUsernameET.setText("");
						mUsernameET.setTextColor(Color.BLACK);
					}
				} else {
					if (TextUtils.isEmpty(mUsernameET.getText().toString().trim())) {
						mUsernameET.setText(R.string.input_username);
						mUsernameET.setTextColor(Color.LTGRAY);
					}
				}
			}
		});

		mPasswordET = (EditText) findViewById(R.id.et_password);
		mPasswordET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mPasswordET.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		mPasswordET.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (TextUtils.equals(mPasswordET.getText().toString().trim(), getString(R.string.input_password))) {
						mPasswordET.setText("");
						mPasswordET.setTextColor(Color.BLACK);
						// Masking starts only when the placeholder is cleared and ends when it
						// returns, so typed text is masked and the placeholder is not.
						mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				} else {
					if (TextUtils.isEmpty(mPasswordET.getText().toString().trim())) {
						mPasswordET.setText(R.string.input_password);
						mPasswordET.setTextColor(Color.LTGRAY);
						mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
				}
				// Redraws the field after any change of transformation or colour.
				mPasswordET.postInvalidate();
			}
		});

		mCaptchaET = (EditText) findViewById(R.id.et_captcha);
		mCaptchaET.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mCaptchaET.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		mCaptchaET.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (TextUtils.equals(mCaptchaET.getText().toString().trim(), getString(R.string.input_captcha))) {
						mCaptchaET.setText("");
						mCaptchaET.setTextColor(Color.BLACK);
					}
				} else {
					if (TextUtils.isEmpty(mCaptchaET.getText().toString().trim())) {
						mCaptchaET.setText(R.string.input_captcha);
						mCaptchaET.setTextColor(Color.LTGRAY);
					}
				}
			}
		});

		mCaptchaIV = (ImageView) findViewById(R.id.iv_captcha);
	}

	@SuppressLint("HandlerLeak")
	private void initUIHandler() {
		mUIEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UI_EVENT_HIDE_LOADING_ANIMATION:
					mLoadingAnimation.setVisibility(View.GONE);
					break;
				case UI_EVENT_SHOW_UPDATE_DIALOG:
					showUpdateDialog();
					break;
				case UI_EVENT_HINT_WRONG_CAPTCHA: {
					// Each rejected attempt clears the captcha field and fetches a new image; the
					// server's error text in msg.obj is not shown.
					mCaptchaET.setText("");
					mCaptchaET.requestFocus();
					fetchCaptcha();

					Toast.makeText(LoginActivity.this, "验证码不正确！", Toast.LENGTH_SHORT).show();
					break;
				}
				case UI_EVENT_HINT_WRONG_USERNAME: {
					mUsernameET.setText("");
					mUsernameET.requestFocus();
					mCaptchaET.setText("");
					// Captcha focus is requested last, so the captcha field ends up focused even
					// though the username field was cleared first.
					mCaptchaET.requestFocus();
					fetchCaptcha();

					Toast.makeText(LoginActivity.this, "该用户不存在！", Toast.LENGTH_SHORT).show();
					break;
				}
				case UI_EVENT_HINT_WRONG_PASSWORD: {
					mPasswordET.setText("");
					mPasswordET.requestFocus();
					mCaptchaET.setText("");
					mCaptchaET.requestFocus();
					fetchCaptcha();

					Toast.makeText(LoginActivity.this, "密码错误！", Toast.LENGTH_SHORT).show();
					break;
				}
				case UI_EVENT_HINT_SERVER_ERROR: {
					// A server error keeps every field and the current captcha image.
					Toast.makeText(LoginActivity.this, "服务器繁忙，请稍候再试!", Toast.LENGTH_SHORT).show();
					break;
				}
				case UI_EVENT_SHOW_SETTING_ACTIVITY: {
					// Closing after the settings screen was left without log-out: onStart queued this.
					if (isFinishing()) {
						break;
					}
					((QMApplication) getApplication()).setLogInState(true);
					saveLoginInfo();
					clearInputET();

					Intent intent = new Intent(LoginActivity.this, SettingActivity.class);

					if (msg.obj != null) {
						// msg.obj is the data object from a successful login reply; on the
						// automatic path from onStart it is null.
						intent.putExtra("user_info", new UserInfo((JSONObject) msg.obj));
					}

					// Request code 0; the result comes back through onActivityResult.
					startActivityForResult(intent, 0);
					break;
				}
				case UI_EVENT_REFRESH_CAPTCHA: {
					Bitmap bm = (Bitmap) msg.obj;
					// msg.obj holds the bitmap decoded by fetchCaptcha.
					mCaptchaIV.setBackgroundDrawable(new BitmapDrawable(bm));
					break;
				}
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	protected boolean hasLoginInfo() {
		boolean result = false;

		// Any non-empty stored session id counts as logged in; the server is not asked here.
		String sessionid = mSharedPreferences.getString("sessionid", null);
		if (!TextUtils.isEmpty(sessionid)) {
			HttpRequestHelper.getInstance().setCookies(sessionid);
			result = true;
		}

		return result;
	}

	protected void saveLoginInfo() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("username", mUsernameET.getText().toString().trim());
		// Only the username and the session cookie are kept, and any stored password entry is
		// removed.
		editor.remove("password");
		editor.putString("sessionid", HttpRequestHelper.getInstance().getCookies());
		editor.commit();
	}

	public void onClickLogin(View v) {
		if (checkNameAndPassword()) {
			// The loading animation stays up until a login response arrives and its callback posts
			// UI_EVENT_HIDE_LOADING_ANIMATION.
			mLoadingAnimation.setVisibility(View.VISIBLE);

			JSONObject json = JSONParameterBuilder.makeLoginRequestParams(mUsernameET.getText().toString().trim(),
					mPasswordET.getText().toString().trim(), mCaptchaET.getText().toString().trim());
			if (null != json) {
				doLoginIn(json);
			}
		}
	}

	public void onClickRefreshCaptcha(View v) {
		fetchCaptcha();

		// The field is left empty in black, not reset to the placeholder, ready for typing.
		mCaptchaET.setText("");
		mCaptchaET.setTextColor(Color.BLACK);
	}

	private void doLoginIn(JSONObject json) {
		if (null != json) {
			HttpResponseListener listener = new HttpResponseListener() {
				@Override
				public void onHttpResponse(int code, InputStream result) {
					// Hidden for every response, before the status code is checked.
					mUIEventHandler.sendEmptyMessage(UI_EVENT_HIDE_LOADING_ANIMATION);

					if (HttpURLConnection.HTTP_OK == code) {
						JSONObject ret = InputStreamDecoder.getJSONFromStream(result);

						try {
							// A reply code other than 200 is a failure. error.name, error.password
							// and error.captcha are checked in that order, and only the first one
							// present is reported, so {"code":401,"error":{"password":...}} leads
							// to UI_EVENT_HINT_WRONG_PASSWORD. With no error object it counts as a
							// server error; an error object with none of the three keys posts
							// nothing.
							if (ret != null && !ret.isNull("code")) {
								int errorCode = ret.getInt("code");
								if (errorCode != 200) {
									if (!ret.isNull("error")) {
										JSONObject error = ret.getJSONObject("error");
										if (!error.isNull("name")) {
											Message msg = new Message();
											msg.what = UI_EVENT_HINT_WRONG_USERNAME;
											msg.obj = error.getString("name");
											mUIEventHandler.sendMessage(msg);
										} else if (!error.isNull("password")) {
											Message msg = new Message();
											msg.what = UI_EVENT_HINT_WRONG_PASSWORD;
											msg.obj = error.getString("password");
											mUIEventHandler.sendMessage(msg);
										} else if (!error.isNull("captcha")) {
											Message msg = new Message();
											msg.what = UI_EVENT_HINT_WRONG_CAPTCHA;
											msg.obj = error.getString("captcha");
											mUIEventHandler.sendMessage(msg);
										}
									} else {
										mUIEventHandler.sendEmptyMessage(UI_EVENT_HINT_SERVER_ERROR);
									}
									return;
								}
							}

							// A missing code, or code 200, counts as success once data is present,
							// and that data object goes to SettingActivity as a UserInfo. Without
							// data nothing is posted.
							if (ret != null && !ret.isNull("data")) {
								Message msg = new Message();
								msg.what = UI_EVENT_SHOW_SETTING_ACTIVITY;
								msg.obj = ret.getJSONObject("data");
								mUIEventHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							// A reply field of the wrong type or missing where it is read is
							// reported as a server error.
							mUIEventHandler.sendEmptyMessage(UI_EVENT_HINT_SERVER_ERROR);
							e.printStackTrace();
						}
					} else {
						// Any HTTP status other than 200 is reported as a server error and logged.
						mUIEventHandler.sendEmptyMessage(UI_EVENT_HINT_SERVER_ERROR);

						Log.i(TAG, "Login failed, code is " + code);
					}
				}
			};

			HttpRequestHelper.getInstance().makeRequestAsync("http://www.livestream.example/api/v1",
					HttpRequestHelper.HTTP_REQUEST_TYPE_POST, json, listener);
		}
	}

	private void fetchCaptcha() {
		HttpResponseListener listener = new HttpResponseListener() {
			@Override
			public void onHttpResponse(int code, InputStream result) {
				mUIEventHandler.sendEmptyMessage(UI_EVENT_HIDE_LOADING_ANIMATION);

				if (HttpURLConnection.HTTP_OK == code) {
					Bitmap ret = InputStreamDecoder.getBitmapFromStream(result);

					Message msg = new Message();
					msg.what = UI_EVENT_REFRESH_CAPTCHA;
					msg.obj = ret;
					mUIEventHandler.sendMessage(msg);
				} else {
					// On failure only a log line is written, and the previous captcha image stays
					// in place.
					Log.i(TAG, "Login failed, code is " + code);
				}
			}
		};

		HttpRequestHelper.getInstance().makeRequestAsync("http://www.livestream.example/token/captcha",
				HttpRequestHelper.HTTP_REQUEST_TYPE_GET, null, listener);
	}

	private boolean checkNameAndPassword() {
		// Emptiness is checked on untrimmed text and placeholders on trimmed text. The captcha is
		// not checked here; the server judges it.
		boolean valid_info = !TextUtils.isEmpty(mUsernameET.getText().toString())
				&& !TextUtils.isEmpty(mPasswordET.getText().toString())
				&& !TextUtils.equals(mUsernameET.getText().toString().trim(), getString(R.string.input_username))
				&& !TextUtils.equals(mPasswordET.getText().toString().trim(), getString(R.string.input_password));

		if (!valid_info) {
			Toast.makeText(this, "用户名密码不能为空！", Toast.LENGTH_SHORT).show();
		}

		return valid_info;
	}

	public void onClickUpdate(View v) {
		mLoadingAnimation.setVisibility(View.VISIBLE);

		// The loading animation shows for 1.5 s and the dialog follows at 1.6 s, after the
		// animation is hidden. No request is made before the dialog appears.
		mUIEventHandler.sendEmptyMessageDelayed(UI_EVENT_HIDE_LOADING_ANIMATION, 1500);
		mUIEventHandler.sendEmptyMessageDelayed(UI_EVENT_SHOW_UPDATE_DIALOG, 1600);
	}

	private void showUpdateDialog() {
		// The version text is fixed; only a true result from the dialog's listener starts the
		// download.
		new HintDialogWithTitle(this, "发现新版本", "最新版本：1.1.2\n新版本大小：2.44M\n【修复】修复了截图直播无法正常异地验证的bug",
				new DialogReturnListener<Boolean>() {
					@Override
					public void onReceivedReturnValue(Boolean result) {
						if (result.booleanValue()) {
							Toast.makeText(LoginActivity.this, "开始下载更新", Toast.LENGTH_SHORT).show();
							startUpdate();
						}
					}
				}).show();
	}

	private void startUpdate() {
		DownloadUtil downloadUtil = new DownloadUtil(this);
		// The listener is attached before the receiver is registered and the task started, so it
		// is in place before any completion broadcast.
		downloadUtil.setListener(new DownloadUtil.DownloadEventListener() {
			@Override
			public void onDownloadCompleted(long taskId) {
				Toast.makeText(LoginActivity.this, "新版本下载完成", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDownloadFailed(long taskId) {
				Toast.makeText(LoginActivity.this, "新版本下载失败", Toast.LENGTH_SHORT).show();
			}
		});
		// The receiver is registered on the application context rather than this activity and is
		// filtered to DownloadManager completion broadcasts.
		getApplicationContext().registerReceiver(downloadUtil.new DownloadBroadcastReceiver(),
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		downloadUtil.execDownloadTask("http://www.livestream.example/download/qmlive.apk", "qmlive.apk", true);
	}
}
