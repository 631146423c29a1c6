/*
 * Robolectric tests that drive MainActivity through its real lifecycle and poke its pickers,
 * buttons, alarm dialog and notification as a user would. Each test starts from a fresh activity
 * built in launch(). Time is never waited for: the helpers advance the main looper's clock, so the
 * chronometer ticks and the countdown runs out instantly. fireAlarm() is the shared way to reach
 * the state after an alarm has gone off, and later steps inspect the notification manager's shadow
 * and the latest dialog.
 */
package com.cymetor.pesalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.NumberPicker;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Each job of MainActivity, started as Android starts it; Robolectric stands in for the device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Package name that the "go to PES" test registers with the package manager so the activity
	 * can find something to open.
	 */
	private static final String PES = "jp.konami.pesm";

	/**
	 * Kept so tests can pause, stop, destroy or send a new intent to the same activity instance.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private NumberPicker pointsNow;
	private NumberPicker pointsTarget;
	private Chronometer time;
	private Button setAlarm;
	private Button cancelAlarm;
	private NotificationManager notifications;

	@Before
	public void launch() {
		// setup() runs create, start and resume, so views are inflated and listeners attached
		// before any lookup below.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		pointsNow = activity.findViewById(R.id.pointsNow);
		pointsTarget = activity.findViewById(R.id.pointsTarget);
		time = activity.findViewById(R.id.timeToTarget);
		setAlarm = activity.findViewById(R.id.setAlarm);
		cancelAlarm = activity.findViewById(R.id.cancelAlarm);
		notifications = activity.getSystemService(NotificationManager.class);
	}

	/** Moves a picker as a user's scroll does: the value changes, then its listener hears of it. */
	private static void pick(NumberPicker picker, int value) {
		int old = picker.getValue();
		picker.setValue(value);
		// NumberPicker.setValue does not notify its OnValueChangeListener, so the listener the
		// shadow recorded is called by hand with the old and new values.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	private static void idle(Duration duration) {
		// Runs every main-looper task due within the duration while moving the looper's clock
		// forward; the countdown and any posted callbacks depend on it.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Sets a five-minute alarm and lets it run out; returns the dialog that it shows. */
	private AlertDialog fireAlarm() {
		// pointsNow stays at 0, so target 1 is a one-point gain, which is exactly the five minutes
		// idled below.
		pick(pointsTarget, 1);
		setAlarm.performClick();
		idle(Duration.ofMinutes(5));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; the dialog hands the press on through the main looper. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Duration.ZERO runs only the tasks already due, which is enough to deliver the posted
		// click without moving the clock.
		idle(Duration.ZERO);
	}

	private void assertScreenReset() {
		assertEquals("00:00:00", time.getText().toString());
		assertEquals(0, pointsNow.getValue());
		assertEquals(0, pointsTarget.getValue());
		assertTrue(pointsNow.isEnabled());
		assertTrue(pointsTarget.isEnabled());
		assertFalse(cancelAlarm.isEnabled());
	}

	@Test
	public void launchShowsZeroTimeDisabledButtonsAndPickerRanges() {
		// At rest the clock shows hours; once a gain is picked it shows only minutes and seconds,
		// as the next test checks.
		assertEquals("00:00:00", time.getText().toString());
		assertFalse(setAlarm.isEnabled());
		assertFalse(cancelAlarm.isEnabled());
		assertEquals(0, pointsNow.getMinValue());
		assertEquals(40, pointsNow.getMaxValue());
		assertEquals(0, pointsTarget.getMinValue());
		assertEquals(100, pointsTarget.getMaxValue());
		assertEquals("Set alarm", setAlarm.getText().toString());
		assertEquals("Cancel alarm", cancelAlarm.getText().toString());
	}

	@Test
	public void pickingPointsShowsFiveMinutesAPointAndEnablesSetOnlyForAGain() {
		pick(pointsTarget, 10);
		// 10 points from 0 at five minutes each gives 50 minutes.
		assertEquals("50:00", time.getText().toString());
		assertTrue(setAlarm.isEnabled());
		pick(pointsNow, 4);
		// Raising pointsNow to 4 leaves 10 − 4 = 6 points, so 30 minutes.
		assertEquals("30:00", time.getText().toString());
		assertTrue(setAlarm.isEnabled());

		pick(pointsTarget, 4);
		// Target equal to current points is no gain, so set is turned off.
		assertFalse(setAlarm.isEnabled());
	}

	@Test
	public void setAlarmCountsDownAndLocksTheChoice() {
		pick(pointsNow, 4);
		pick(pointsTarget, 10);
		setAlarm.performClick();
		idle(Duration.ofSeconds(5));

		// 30:00 less the 5 seconds idled; the display counts down with the looper clock.
		assertEquals("29:55", time.getText().toString());
		assertFalse(pointsNow.isEnabled());
		assertFalse(pointsTarget.isEnabled());
		assertFalse(setAlarm.isEnabled());
		assertTrue(cancelAlarm.isEnabled());
	}

	@Test
	public void cancelAlarmStopsTheCountdownResetsTheScreenAndClearsTheNotification() {
		// Firing an alarm first leaves a notification to be cleared and a dialog to compare
		// against at the end.
		AlertDialog earlier = fireAlarm();
		pick(pointsTarget, 2);
		setAlarm.performClick();
		// Target 2 is a ten-minute alarm, cancelled 3 seconds in.
		idle(Duration.ofSeconds(3));
		cancelAlarm.performClick();

		assertScreenReset();
		assertNull(shadowOf(notifications).getNotification(MainActivity.ID));
		// 15 minutes is past when the cancelled alarm would have ended, so any stray timer would
		// have posted by now.
		idle(Duration.ofMinutes(15));
		assertNull(shadowOf(notifications).getNotification(MainActivity.ID));
		// The same dialog object as before means no second dialog was shown.
		assertEquals(earlier, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void alarmNotifiesShowsTheDialogAndResetsTheScreenWhenTheCountdownEnds() {
		AlertDialog dialog = fireAlarm();

		Notification notification = shadowOf(notifications).getNotification(MainActivity.ID);
		assertEquals("PES Alarm", shadowOf(notification).getContentTitle().toString());
		assertEquals("Target GP achieved", shadowOf(notification).getContentText().toString());
		assertEquals(R.drawable.ic_pes_alarm, notification.getSmallIcon().getResId());
		// getSavedIntent reads the intent wrapped inside the notification's PendingIntent.
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());

		assertTrue(dialog.isShowing());
		assertEquals("You got your target Game Points!!", shadowOf(dialog).getTitle().toString());
		// The screen resets as soon as the countdown ends, even while the dialog is still up.
		assertScreenReset();
	}

	@Test
	public void setAlarmAgainClosesTheDialogAndClearsTheNotification() {
		AlertDialog dialog = fireAlarm();
		// The negative button is the one the test name calls "set alarm again".
		press(dialog, AlertDialog.BUTTON_NEGATIVE);

		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void goToPesClearsTheNotificationAndOpensPesOrSaysItIsMissing() {
		// No package is registered yet, so this press takes the not-installed path.
		press(fireAlarm(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("PES is not installed in your device", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ComponentName pesMain = new ComponentName(PES, PES + ".Main");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(pesMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Gives the PES package an activity answering MAIN with LAUNCHER, so the second press has
		// something to start.
		packages.addIntentFilterForActivity(pesMain, launcher);

		// A new alarm is fired because the first dialog was closed by its press.
		press(fireAlarm(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(pesMain, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void tappingTheNotificationReachesTheSingleTopActivityAndClearsIt() throws Exception {
		fireAlarm();
		Notification notification = shadowOf(notifications).getNotification(MainActivity.ID);
		ActivityInfo info = activity.getPackageManager()
				.getActivityInfo(new ComponentName(activity, MainActivity.class), 0);
		// Single top means a tap while the activity is on top arrives as a new intent to the same
		// instance, which controller.newIntent below reproduces.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void leavingTheAppCancelsARunningCountdownAndClosesTheDialog() {
		pick(pointsTarget, 1);
		setAlarm.performClick();
		controller.pause().stop().destroy();
		// Ten minutes is well past the five-minute alarm, so a countdown surviving destroy would
		// have posted a notification.
		idle(Duration.ofMinutes(10));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// A second activity with no alarm set is torn down; the test only needs this to finish
		// without throwing.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();

		// The first activity is destroyed, so launch() rebuilds the controller and view fields on
		// a fresh instance.
		launch();
		AlertDialog dialog = fireAlarm();
		controller.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}
}
