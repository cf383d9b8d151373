/*
 * Builds a single-choice list dialog from a custom layout and shows it at once, highlighting the
 * row at mSelectedIndex. getView reads that index to colour each row. A tap therefore updates the
 * index and refreshes the list, then passes the position to the listener and dismisses the dialog.
 */
package tv.fennevel.qmlive.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import tv.fennevel.qmlive.R;

public class ListDialog {
	private Dialog mDialog = null;
	private LayoutInflater mInflater = null;

	/**
	 * Starts at defaultIndex; -1 highlights no row, because positions start at 0.
	 */
	private int mSelectedIndex = -1;

	final class ViewHolder {
		public TextView text;
	}

	@SuppressWarnings("deprecation")
	public ListDialog(final Context ctx, String title, final String[] listContent, final int defaultIndex,
			final DialogReturnListener<Integer> listener) {

		mInflater = LayoutInflater.from(ctx);

		LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.dialog_select_list, null);

		mDialog = new AlertDialog.Builder(ctx).create();
		mDialog.show();
		// The content view is set after show(), because AlertDialog installs its own layout the
		// first time it is shown and would replace one set earlier.
		mDialog.getWindow().setContentView(layout);

		mSelectedIndex = defaultIndex;

		TextView tvTitle = (TextView) layout.findViewById(R.id.tv_text_title);
		tvTitle.setText(title);

		ListView lvSelectList = (ListView) layout.findViewById(R.id.lv_select_list);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.text_list_item, listContent) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;

				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.text_list_item, null);

					holder = new ViewHolder();
					holder.text = (TextView) convertView.findViewById(R.id.tv_list_item);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// The selected row has inverted colours: a coloured background with white text,
				// while other rows are the reverse.
				if (position == mSelectedIndex) {
					holder.text.setBackgroundColor(0xffff4c34);
					holder.text.setTextColor(Color.WHITE);
				} else {
					holder.text.setBackgroundColor(Color.WHITE);
					holder.text.setTextColor(0xffff4c34);
				}

				holder.text.setText(listContent[position]);
				holder.text.setTextSize(15);
				holder.text.setHeight(dip2px(ctx, 40));

				return convertView;
			}
		};

		lvSelectList.setAdapter(adapter);
		lvSelectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		lvSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index is updated and the adapter notified before the callback, so the tapped
				// row is redrawn as selected. The listener gets the position boxed as an Integer;
				// with a null listener the dialog just closes.
				mSelectedIndex = position;
				adapter.notifyDataSetChanged();

				if (listener != null) {
					listener.onReceivedReturnValue(position);
				}

				mDialog.dismiss();
			}
		});

		lvSelectList.setItemChecked(mSelectedIndex, true);
		lvSelectList.setSelection(mSelectedIndex);
		lvSelectList.postInvalidate();

	}

	/**
	 * Converts dp to pixels, rounded to the nearest pixel: at density 2.0, 40 dp gives 40*2+0.5 =
	 * 80.5, which truncates to 80; at density 1.5 it gives 60.5, so 60.
	 */
	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void show() {
		if (mDialog != null) {
			mDialog.show();
		}
	}
}
