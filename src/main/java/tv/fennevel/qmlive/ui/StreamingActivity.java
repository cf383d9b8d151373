/*
 * Sets up the streaming screen from its launching intent: the push URL, the room id for the
 * comment list, and the capture size, frame rate and bitrate for a StreamingEngine drawing into
 * the preview surface. The engine's callbacks keep the button label and the comment list in step
 * with the engine, while a click only starts or stops it. On destroy both the engine and the
 * comment listening are stopped.
 */
package tv.fennevel.qmlive.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.recorder.StreamingEngine;
import com.umeng.analytics.MobclickAgent;

import tv.fennevel.qmlive.R;

/**
 * 直播界面：摄像头预览、推流开关和实时弹幕。推流参数来自设置界面。
 */
public class StreamingActivity extends Activity {
	private Button mStreamingButton = null;
	private PopsubListAdapter mPopsubAdapter = null;
	private StreamingEngine mStreamingEngine = null;
	private String mPushUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_streaming);

		Intent intent = getIntent();
		mPushUrl = intent.getStringExtra("push_url");

		mPopsubAdapter = new PopsubListAdapter(this, intent.getStringExtra("room_id"));
		((ListView) findViewById(R.id.lv_popsub)).setAdapter(mPopsubAdapter);
		mStreamingButton = (Button) findViewById(R.id.btn_streaming);

		SurfaceView preview = (SurfaceView) findViewById(R.id.sv_preview);
		// A missing numeric extra reaches the engine as 0.
		mStreamingEngine = new StreamingEngine(preview.getHolder(), intent.getIntExtra("res_w", 0),
				intent.getIntExtra("res_h", 0), intent.getIntExtra("frame_rate", 0),
				intent.getIntExtra("bitrate", 0), new StreamingEngine.StreamingListener() {
					@Override
					public void onStreamingStarted() {
						mPopsubAdapter.addPopsubForStreamingStarted();
						// The label changes only when the engine reports a start or a stop, not
						// when the button is clicked.
						mStreamingButton.setText("停止推流");
					}

					@Override
					public void onStreamingStopped() {
						mPopsubAdapter.addPopsubForStreamingStopped();
						mStreamingButton.setText("开始推流");
					}

					@Override
					public void onStreamingError(String message) {
						Toast.makeText(StreamingActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});

		mPopsubAdapter.startListening();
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
		mStreamingEngine.stop();
		mPopsubAdapter.stopListening();
		super.onDestroy();
	}

	public void onClickStreaming(View v) {
		// The branch follows the engine's own isStreaming(), not the text the button shows.
		if (mStreamingEngine.isStreaming()) {
			mStreamingEngine.stop();
		} else {
			mStreamingEngine.start(mPushUrl);
		}
	}
}
