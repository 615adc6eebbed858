/*
 * Robolectric tests drive MainActivity through its views and run TheService by hand. They fake the
 * proximity sensor, the phone call state and the media player, then check the service's listeners,
 * wake lock, receiver and notification, and what SoundPlayer plays. The SoundPlayer singleton and
 * MainActivity.showSoundStop outlive each activity, so setUp resets them before every test.
 */
package com.lanbetor.antitheftalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * The same singleton the app uses, so tests can read its mediaPlayer and isPlaying fields
	 * directly.
	 */
	private final SoundPlayer player = SoundPlayer.getInstance();

	@Before
	public void setUp() {
		// Static state would otherwise leak from a test that left the alarm sounding into the next
		// one.
		player.stopSound();
		MainActivity.showSoundStop = false;
		// Adds a proximity sensor so the service has one to register a listener on.
		shadowOf(sensors).addSensor(proximity);
		// Gives every data source empty media info, so the shadow media player can create a player
		// for any sound resource.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Presses the arm control and runs the service it starts, as the system would. */
	private ServiceController<TheService> arm(MainActivity activity) {
		activity.findViewById(R.id.arm).performClick();
		// Robolectric only records startService, so the recorded intent is used to build the
		// service, then create and onStartCommand are run with flags 0 and start id 1.
		return Robolectric.buildService(TheService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private void sense(float value) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { value }).setTimestamp(1).build());
	}

	private void callState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "555");
	}

	private Notification notification() {
		// Reads the notification posted under id 1, the id these tests expect the service to use.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void start() {
		assertFalse(open().findViewById(R.id.stop_sound).isEnabled());
	}

	@Test
	public void armAndDisarm() {
		MainActivity activity = open();
		ServiceController<TheService> controller = arm(activity);
		TheService service = controller.get();
		// Armed means the service is in the foreground, listens to the sensor, holds a wake lock
		// and has a phone state listener.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(shadowOf(sensors).hasListener(service, proximity));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNotNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
		// A newly opened screen reads the stored armed state.
		assertTrue(((CompoundButton) open().findViewById(R.id.arm)).isChecked());

		activity.findViewById(R.id.arm).performClick();
		assertEquals(TheService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping is only recorded, so onDestroy is run by hand before checking that the listener
		// and wake lock are released.
		controller.destroy();
		assertFalse(shadowOf(sensors).hasListener(service));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void alarm() {
		MainActivity activity = open();
		arm(activity);
		sense(5);
		assertFalse(player.isPlaying);
		sense(0);
		// The alarm sound loops and, with no choice stored, uses the default index.
		assertTrue(player.mediaPlayer.isLooping());
		assertEquals((int) Util.soundFiles.get(Util.KEY_SOUND_DEF_ID), shadowOf(player.mediaPlayer).getSourceResId());
		assertTrue(activity.findViewById(R.id.stop_sound).isEnabled());
		// The static flag also enables the button on a screen opened after the alarm.
		assertTrue(open().findViewById(R.id.stop_sound).isEnabled());
	}

	@Test
	public void silence() {
		MainActivity activity = open();
		arm(activity);
		sense(0);
		activity.findViewById(R.id.stop_sound).performClick();
		assertFalse(player.isPlaying);
		assertFalse(activity.findViewById(R.id.stop_sound).isEnabled());
	}

	@Test
	public void ringingCallKeepsTheAlarmQuiet() {
		arm(open());
		// While the phone rings a near reading sets off nothing; once off hook it does; a new ring
		// stops a playing alarm; back at idle a reading sounds it again.
		callState(TelephonyManager.CALL_STATE_RINGING);
		sense(0);
		assertFalse(player.isPlaying);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		sense(0);
		assertTrue(player.isPlaying);
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.isPlaying);
		callState(TelephonyManager.CALL_STATE_IDLE);
		sense(0);
		assertTrue(player.isPlaying);
	}

	@Test
	public void screenOffReceiverLivesWithTheService() {
		Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
		ServiceController<TheService> controller = arm(open());
		app.sendBroadcast(screenOff);
		// Runs the main looper past the delay the service uses after screen off, then checks the
		// sensor listener is still registered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TheService.SCREEN_OFF_RECEIVER_DELAY));
		assertTrue(shadowOf(sensors).hasListener(controller.get(), proximity));
		assertTrue(shadowOf(app).hasReceiverForIntent(screenOff));
		controller.destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(screenOff));
	}

	@Test
	public void notificationFollowsTheSetting() {
		MainActivity activity = open();
		ServiceController<TheService> controller = arm(activity);
		// With the setting at its default of off, arming posts no notification.
		assertNull(notification());
		activity.findViewById(R.id.arm).performClick();
		// Disarms and destroys so the next arm starts a fresh service.
		controller.destroy();

		activity.findViewById(R.id.notif).performClick();
		assertTrue(((CompoundButton) open().findViewById(R.id.notif)).isChecked());
		controller = arm(activity);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
		controller.destroy();
		assertNull(notification());
	}

	@Test
	public void chosenSoundPlays() {
		MainActivity activity = open();
		((Spinner) activity.findViewById(R.id.sound)).setSelection(2);
		// Lets the spinner's pending selection callback run so the position is stored before
		// arming.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((Spinner) open().findViewById(R.id.sound)).getSelectedItemPosition());
		arm(activity);
		sense(0);
		assertEquals(R.raw.sound3, shadowOf(player.mediaPlayer).getSourceResId());
	}

	@Test
	public void walkthroughOpens() {
		open().findViewById(R.id.walkthrough).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WalkthroughActivity.class.getName(), intent.getComponent().getClassName());
		ViewGroup content = Robolectric.buildActivity(WalkthroughActivity.class, intent).setup().get().findViewById(android.R.id.content);
		assertEquals(app.getString(R.string.walkthrough_text), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void feedbackMailsSupport() {
		open().findViewById(R.id.feedback).performClick();
		// The chooser carries the mail intent in EXTRA_INTENT.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { Util.EXTRA_EMAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Util.EXTRA_CONTACT_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Build - 1.0"));
	}
}
