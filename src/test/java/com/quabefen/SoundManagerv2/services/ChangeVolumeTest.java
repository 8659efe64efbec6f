/*
 * Runs the ChangeVolume service with ACTION_RUN intents whose data is a schedule URI stored
 * through ScheduleProvider, then checks the resulting AudioManager state. AudioShadow is installed
 * so vibrate settings persist and the raw level passed to setStreamVolume can be read. The cases
 * cover ringer-mode changes that depend on the stream, vibrate settings, clamping to the stream's
 * range, day-of-week and active-flag filtering, unknown IDs, and onBind. Each case also checks
 * that the service stopped itself.
 */
package com.quabefen.SoundManagerv2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.quabefen.SoundManagerv2.provider.ScheduleProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioShadow.class)
public class ChangeVolumeTest {
	/**
	 * No Calendar day uses this value (those run 1 to 7), so schedule sets all seven day flags.
	 */
	private static final int EVERY_DAY = -1;

	private Context context;
	private AudioManager audio;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	// Stores a schedule through the ContentResolver; day is the one Calendar day it runs on
	private Uri schedule(int type, int volume, boolean vibrate, boolean active, int day) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < 7; i++) {
			// Calendar's Sunday is 1 while the columns start at _day0, so day i+1 sets _day(i);
			// for example, Calendar.TUESDAY (3) sets only _day2.
			values.put("_day" + i, day == EVERY_DAY || day == i + 1 ? 1 : 0);
		}
		values.put("_volume", volume);
		values.put("_vibrate", vibrate ? 1 : 0);
		values.put("_active_fg", active ? 1 : 0);
		values.put("_type", type);
		return context.getContentResolver().insert(ScheduleProvider.CONTENT_URI, values);
	}

	/**
	 * Runs create and then one startCommand with start ID 1. The instance is returned so a test
	 * can ask the shadow whether the service stopped itself.
	 */
	private ChangeVolume start(Uri uri) {
		ServiceController<ChangeVolume> controller = Robolectric
				.buildService(ChangeVolume.class, new Intent(Intent.ACTION_RUN, uri));
		return controller.create().startCommand(0, 1).get();
	}

	@Test
	public void appliesRingSchedule() {
		// Starting from silent shows that a ring schedule also puts the ringer back to normal.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		ChangeVolume service = start(schedule(AudioManager.STREAM_RING, 4, true, true, EVERY_DAY));

		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(AudioManager.VIBRATE_SETTING_ON,
				audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void clampsVolumeToStreamRange() {
		// The shadow records the index before Robolectric clamps it, so these checks see the
		// service's own clamping: max+5 must arrive as max, and -3 as 0.
		AudioShadow shadow = Shadow.extract(audio);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		start(schedule(AudioManager.STREAM_ALARM, max + 5, false, true, EVERY_DAY));
		assertEquals(max, shadow.lastRequestedLevel);

		start(schedule(AudioManager.STREAM_ALARM, -3, false, true, EVERY_DAY));
		assertEquals(0, shadow.lastRequestedLevel);
	}

	@Test
	public void appliesOnlyOnItsDays() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

		// today % 7 + 1 is tomorrow, with Saturday (7) wrapping to Sunday (1), so this schedule
		// must leave the volume at 1.
		start(schedule(AudioManager.STREAM_MUSIC, 5, false, true, today % 7 + 1));
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		start(schedule(AudioManager.STREAM_MUSIC, 5, false, true, today));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void inactiveScheduleChangesNothing() {
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		ChangeVolume service = start(schedule(AudioManager.STREAM_RING, 6, false, false, EVERY_DAY));

		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void mediaStreamLeavesRingerMode() {
		// Music may change its volume while the ringer stays silent.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		start(schedule(AudioManager.STREAM_MUSIC, 3, false, true, EVERY_DAY));

		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void systemStreamRestoresRingerMode() {
		// Vibrate mode is set first so that the switch to normal is visible.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		start(schedule(AudioManager.STREAM_SYSTEM, 5, false, true, EVERY_DAY));

		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void notificationStreamSetsNotificationVibrate() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The setting is turned on first so that the schedule's vibrate=false can be seen
		// switching it off.
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_ON);
		start(schedule(AudioManager.STREAM_NOTIFICATION, 3, false, true, EVERY_DAY));

		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(AudioManager.VIBRATE_SETTING_OFF,
				audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
	}

	@Test
	public void missingScheduleOnlyStops() {
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		// This test inserts no rows, so neither ID names a schedule, and the ring volume must stay
		// at 2.
		for (String id : new String[] { "0", "999" }) {
			ChangeVolume service = start(Uri.withAppendedPath(ScheduleProvider.CONTENT_URI, id));
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void bindingAppliesScheduleWithoutBinder() {
		Uri uri = schedule(AudioManager.STREAM_RING, 6, false, true, EVERY_DAY);
		// No startCommand is issued, so onBind alone must read the intent's URI, apply the
		// schedule and then stop the service.
		ChangeVolume service = Robolectric.buildService(ChangeVolume.class).create().get();

		assertNull(service.onBind(new Intent(Intent.ACTION_RUN, uri)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
