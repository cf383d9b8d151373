/*
 * Shows the dialog from the dialog_text_with_title layout at once, with a title and an edit field
 * prefilled with the given text. Confirm closes it and hands the field's current text to the
 * listener if one was given; cancel only closes it and calls no listener. show() reopens the same
 * dialog with the same field.
 */
package tv.fennevel.qmlive.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fennevel.qmlive.R;

/** A title and an edit field holding the text: confirm returns the edited text, cancel nothing. */
public class TextDialogWithTitle {
	private Dialog mDialog = null;

	public TextDialogWithTitle(Context ctx, String title, String text,
			final DialogReturnListener<String> listener) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.dialog_text_with_title, null);

		mDialog = new AlertDialog.Builder(ctx).create();
		mDialog.show();
		// Set after show(), because the AlertDialog installs its own content on first show and
		// would replace a view set earlier.
		mDialog.getWindow().setContentView(layout);
		// An AlertDialog without its own edit field keeps the soft keyboard away until this is cleared.
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		((TextView) layout.findViewById(R.id.tv_text_title)).setText(title);
		final EditText etText = (EditText) layout.findViewById(R.id.et_dialog_text);
		etText.setText(text);

		((Button) layout.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (listener != null) {
					// The text is read at click time, so it holds whatever the user typed, "" if
					// the field was cleared.
					listener.onReceivedReturnValue(etText.getText().toString());
				}
			}
		});

		((Button) layout.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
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
