/*
 * Turns a gap between two picked point values into a countdown and raises an alert when it ends.
 * Each point of difference is five minutes. The picker listeners store that time in t and show it
 * on the chronometer. The set button starts a MyCountDownTimer for t, and its onFinish resets the
 * controls, posts a notification and opens a dialog. The cancel button, a new intent and onDestroy
 * all remove the notification through cancelNotification, which uses the fixed ID.
 */
package com.cymetor.pesalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.NumberPicker;
import android.widget.Toast;

public class MainActivity extends Activity {
	/**
	 * Picker values as they were last read; both listeners refresh them before t is computed.
	 */
	private int currentGP = 0;
	private int targetGP = 0;
	/**
	 * Countdown length in milliseconds, shared by both listeners and the set button; zero or
	 * negative means no alarm can be set.
	 */
	private long t = 0;
	private Button setAlarm;
	private Button cancelAlarm;
	private NumberPicker pointsNow;
	private NumberPicker pointsTarget;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyManager;
	private Chronometer chronometer;
	private CountDownTimer countDownTimer;
	private AlertDialog dialog;

	/**
	 * Used by both notify and cancel, so cancelNotification removes exactly the notification
	 * createNotification posted.
	 */
	protected static final int ID = 1982;
	protected static final String TAG = "PES Alarm";

	/**
	 * Tick period in milliseconds, so the chronometer is refreshed once a second.
	 */
	private final long interval = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);

		chronometer = (Chronometer) findViewById(R.id.timeToTarget);
		chronometer.setText("00:00:00");

		pointsNow = (NumberPicker) findViewById(R.id.pointsNow);
		pointsNow.setMaxValue(40);
		pointsNow.setMinValue(0);
		pointsNow.setWrapSelectorWheel(true);
		// This listener reads setAlarm and pointsTarget, which are assigned further down; that
		// works because value changes only arrive after onCreate has returned.
		pointsNow.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				currentGP = newVal;
				targetGP = pointsTarget.getValue();
				// Each point is 5 minutes: current 10 and target 13 give 3 * 300000 = 900000 ms,
				// or 15 minutes. The largest gap, 100, gives 30000000, so the int product cannot
				// overflow before widening to long.
				t = (targetGP - currentGP) * 5 * 60 * 1000;
				if (t > 0) {
					// Setting the base t milliseconds in the past makes the chronometer show t as
					// its elapsed time, that is, the time remaining.
					chronometer.setBase(SystemClock.elapsedRealtime() - t);
					setAlarm.setEnabled(true);
				} else {
					setAlarm.setEnabled(false);
				}
			}
		});

		pointsTarget = (NumberPicker) findViewById(R.id.pointsTarget);
		pointsTarget.setMaxValue(100);
		pointsTarget.setMinValue(0);
		pointsTarget.setWrapSelectorWheel(true);
		pointsTarget.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				currentGP = pointsNow.getValue();
				targetGP = newVal;
				t = (targetGP - currentGP) * 5 * 60 * 1000;
				if (t > 0) {
					chronometer.setBase(SystemClock.elapsedRealtime() - t);
					setAlarm.setEnabled(true);
				} else {
					setAlarm.setEnabled(false);
				}
			}
		});

		setAlarm = (Button) findViewById(R.id.setAlarm);
		// Stays disabled until a picker change yields a positive t.
		setAlarm.setEnabled(false);
		setAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the countdown runs, both pickers and this button are locked, so t cannot
				// change under a running timer.
				if (t > 0) {
					countDownTimer = new MyCountDownTimer(t, interval);
					countDownTimer.start();
					cancelAlarm.setEnabled(true);
					setAlarm.setEnabled(false);
					pointsNow.setEnabled(false);
					pointsTarget.setEnabled(false);
				}
			}
		});

		cancelAlarm = (Button) findViewById(R.id.cancelAlarm);
		cancelAlarm.setEnabled(false);
		cancelAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelNotification();
				cancelAlarm.setEnabled(false);
				pointsNow.setValue(0);
				pointsTarget.setValue(0);
				pointsNow.setEnabled(true);
				pointsTarget.setEnabled(true);
				// Cancel is enabled only after the set button has created countDownTimer, so it is
				// not null here.
				countDownTimer.cancel();
				chronometer.setText("00:00:00");
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		cancelNotification();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The target-reached dialog must not outlive this activity's window.
		if (dialog != null) {
			dialog.dismiss();
		}
		// countDownTimer is still null if no alarm was ever set, so cancel can throw; the catch
		// keeps teardown from stopping at that point.
		try {
			countDownTimer.cancel();
			MainActivity.this.cancelNotification();
		} catch (Exception e) {
			System.out.println("EXCEPTION ON DESTROY");
		}
	}

	public void createNotification() {

		Intent intent = new Intent(this, MainActivity.class);
		// Tapping the notification reopens this activity.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// A zero max progress removes any progress bar.
		mBuilder.setContentTitle("PES Alarm").setContentIntent(pIntent)
				.setSmallIcon(R.drawable.ic_pes_alarm)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
						| Notification.DEFAULT_LIGHTS)
				.setContentText("Target GP achieved")
				.setProgress(0, 0, false);

		mNotifyManager.notify(ID, mBuilder.build());

	}

	public void cancelNotification() {
		mNotifyManager.cancel(ID);
	}

	/**
	 * The dialog is kept in a field so onDestroy can dismiss it if the activity goes away while
	 * the dialog is still showing.
	 */
	public void createDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Add the buttons
		builder.setNegativeButton("Set alarm again",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();

						cancelNotification();

					}
				});
		builder.setPositiveButton("Go to PES",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						cancelNotification();

						// The launch intent is fetched only after the package is confirmed
						// present, so startActivity is not given an intent for a missing app.
						boolean installed = appInstalledOrNot("jp.konami.pesm");
						if (installed) {
							Intent LaunchIntent = getPackageManager()
									.getLaunchIntentForPackage("jp.konami.pesm");
							startActivity(LaunchIntent);
						} else {
							Toast.makeText(getApplication(),
									"PES is not installed in your device",
									Toast.LENGTH_LONG).show();
						}
					}
				});
		builder.setTitle("You got your target Game Points!!");

		dialog = builder.create();

		dialog.show();

	}

	/**
	 * Non-static inner class, so its callbacks reach this activity's views and its notification
	 * and dialog methods.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			chronometer.setText("00:00:00");
			cancelAlarm.setEnabled(false);
			pointsNow.setEnabled(true);
			pointsTarget.setEnabled(true);
			pointsNow.setValue(0);
			pointsTarget.setValue(0);
			createNotification();
			createDialog();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Reuses the base trick so that each tick redraws the remaining time.
			chronometer.setBase(SystemClock.elapsedRealtime() - millisUntilFinished);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, so reaching the next
	 * line proves the package is installed.
	 */
	private boolean appInstalledOrNot(String packageName) {
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}
