package com.vellavan.solutiongroupcomunication916897.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavan.solutiongroupcomunication916897.R;

/**
 * A message over the bottom of the activity's content with an action button, or a toast.
 */
public class MessageBar {
	private Activity activity;
	private boolean toast;

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	public static MessageBar getInstance(Activity activity) {
		return new MessageBar();
	}

	public void init(Activity activity, boolean toast) {
		this.activity = activity;
		this.toast = toast;
	}

	public void show(String message, String action, int icon, final OnMessageClickListener listener) {
		if (toast) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			return;
		}
		View bar = activity.findViewById(R.id.mbContainer);
		if (bar == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(bar);
		}
		final View mBar = bar;
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(action);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
	}
}
