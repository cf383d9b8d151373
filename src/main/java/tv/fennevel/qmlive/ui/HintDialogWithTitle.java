/*
 * Builds the dialog from the dialog_hint_with_title layout, shows it at once, fills in the title
 * and message and wires its two buttons. Each button closes the dialog first, then passes true or
 * false to the listener if one was given, and show() can bring back the same dialog after it was
 * closed.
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

/** A title, a message and two buttons: confirm answers true, cancel false; both close it. */
public class HintDialogWithTitle {
	private Dialog mDialog = null;

	public HintDialogWithTitle(Context ctx, String title, String message,
			final DialogReturnListener<Boolean> listener) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.dialog_hint_with_title, null);

		mDialog = new AlertDialog.Builder(ctx).create();
		mDialog.show();
		// The content view is set only after show(), because an AlertDialog puts in its own
		// content when first shown and would replace a view set earlier.
		mDialog.getWindow().setContentView(layout);

		((TextView) layout.findViewById(R.id.tv_text_title)).setText(title);
		((TextView) layout.findViewById(R.id.tv_hint_message)).setText(message);

		((Button) layout.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// With a null listener the button only closes the dialog.
				if (listener != null) {
					listener.onReceivedReturnValue(true);
				}
			}
		});

		((Button) layout.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (listener != null) {
					listener.onReceivedReturnValue(false);
				}
			}
		});
	}

	public void show() {
		if (mDialog != null) {
			mDialog.show();
		}
	}
}
