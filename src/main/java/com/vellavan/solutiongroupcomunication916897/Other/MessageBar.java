/*
 * Shows a message either as a long toast or as a bar inflated inside the activity's content with
 * one action button. getInstance returns a bar with no activity set, so init must supply the
 * activity and the mode before show is called.
 */
package com.vellavan.solutiongroupcomunication916897.Other;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavan.solutiongroupcomunication916897.R;
import com.vellavan.solutiongroupcomunication916897.Utilities;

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
		final View bar = Utilities.inflateInContent(activity, R.id.mbContainer, R.layout.messagebar);
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(action);
		// A tap hides the bar before calling the listener; with a null listener the tap only hides
		// it.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
	}
}
