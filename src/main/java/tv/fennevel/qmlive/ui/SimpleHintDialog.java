/*
 * Shows a dialog from the dialog_simple_hint layout as soon as it is built, with the given message
 * and a confirm button that only closes it; show() reopens the same dialog afterwards.
 */
package tv.fennevel.qmlive.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fennevel.qmlive.R;

/** The message and one button that closes it. */
public class SimpleHintDialog {
	private Dialog mDialog = null;

	public SimpleHintDialog(Context ctx, String message) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.dialog_simple_hint, null);

		mDialog = new AlertDialog.Builder(ctx).create();
		mDialog.show();
		// Set after show(), since the AlertDialog installs its own content on first show and would
		// otherwise replace this layout.
		mDialog.getWindow().setContentView(layout);

		((TextView) layout.findViewById(R.id.tv_hint_message)).setText(message);

		((Button) layout.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

	public void show() {
		if (mDialog != null) {
			mDialog.show();
		}
	}
}
