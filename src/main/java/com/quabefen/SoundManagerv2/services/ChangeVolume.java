/*
 * Applies a stored volume schedule each time the service is started. The schedule ID comes from
 * the start intent's data URI and is used to read one row from the schedule provider. If that row
 * is active and its flag for today's weekday is set, its type picks an audio stream. That stream's
 * volume is then set, and for some streams the ringer mode and vibration are changed as well. The
 * service stops itself after each start, and onBind runs the same path.
 */
package com.quabefen.SoundManagerv2.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;

import com.quabefen.SoundManagerv2.provider.ScheduleProvider;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ChangeVolume extends Service {
	@Override
	public void onStart(Intent intent, int startId) {
		// Get the schedule ID, pass it to the sound changer
		super.onStart(intent, startId);

		// The ID is the second path segment: for a path like /x/7 the segments are x and 7, so the
		// ID is 7. A non-numeric segment makes parseInt throw.
		int scheduleID = Integer.parseInt((intent.getData()
				.getPathSegments().get(1)));

		// Get the schedule from the DB
		if (scheduleID > 0) {
			ContentResolver cr = getContentResolver();
			Uri schedulesUri = Uri.withAppendedPath(ScheduleProvider.CONTENT_URI,
					String.valueOf(scheduleID));

			Cursor scheduleCursor = cr.query(schedulesUri, null, null, null,
					null);

			// With no matching row everything is skipped, but the cursor is still closed below.
			if (scheduleCursor.moveToFirst()) {
				// Any positive value in a _dayN column counts as set; the weekday check below maps
				// day0 to Sunday through day6 to Saturday.
				boolean day0 = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_day0")) > 0 ? true
						: false, day1 = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_day1")) > 0 ? true
						: false, day2 = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_day2")) > 0 ? true
						: false, day3 = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_day3")) > 0 ? true
						: false, day4 = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_day4")) > 0 ? true
						: false, day5 = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_day5")) > 0 ? true
						: false, day6 = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_day6")) > 0 ? true
						: false;
				int vol = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_volume"));
				boolean vibrate = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_vibrate")) > 0 ? true
						: false;
				boolean active = scheduleCursor
						.getInt(scheduleCursor
								.getColumnIndexOrThrow("_active_fg")) > 0 ? true
						: false;

				int type = scheduleCursor.getInt(scheduleCursor
						.getColumnIndexOrThrow("_type"));

				// Check if we want to repeat on this day
				if (active) {
					Calendar calendar = Calendar.getInstance(
							TimeZone.getDefault(), Locale.getDefault());

					// DAY_OF_WEEK is read in the default time zone and runs from 1 for Sunday to 7
					// for Saturday.
					int day = calendar.get(Calendar.DAY_OF_WEEK);

					if ((day == Calendar.SUNDAY && day0)
							|| (day == Calendar.MONDAY && day1)
							|| (day == Calendar.TUESDAY && day2)
							|| (day == Calendar.WEDNESDAY && day3)
							|| (day == Calendar.THURSDAY && day4)
							|| (day == Calendar.FRIDAY && day5)
							|| (day == Calendar.SATURDAY && day6)) {
						AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						
						// The type is matched against AudioManager stream constants; a type not
						// listed here leaves the audio settings untouched. For the system, ring
						// and notification streams the ringer mode is set to normal first, which
						// takes the device out of silent or vibrate mode.
						switch (type){
						case AudioManager.STREAM_VOICE_CALL:
						case AudioManager.STREAM_MUSIC:
						case AudioManager.STREAM_ALARM:
							setVolume(type, vol);
							break;
						case AudioManager.STREAM_SYSTEM:
							audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							setVolume(type, vol);
							break;
						case AudioManager.STREAM_RING:
							audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							setVolume(type, vol);
							setVibration(AudioManager.VIBRATE_TYPE_RINGER, vibrate);
							break;
						case AudioManager.STREAM_NOTIFICATION:
							audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							setVolume(type, vol);
							setVibration(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrate);
							break;
						}
						
					}
				}
			}
			scheduleCursor.close();
		}

		// The service stops after every start, even when nothing was changed.
		stopSelf();
	}

	private void setVolume(int type, int level) {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Clamps the level to the stream's range: with a max of 7, a level of 10 becomes 7 and a
		// level of -2 becomes 0.
		int max = audio.getStreamMaxVolume(type);

		// Constraint within 0 and the max for selected stream
		if (level > max) {
			level = max;
		} else if (level < 0) {
			level = 0;
		}

		audio.setStreamVolume(
				type,
				level,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE | AudioManager.FLAG_SHOW_UI
						| AudioManager.FLAG_VIBRATE
						| AudioManager.FLAG_PLAY_SOUND);
	}

	private void setVibration(int type, boolean active) {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The boolean maps to VIBRATE_SETTING_ON or VIBRATE_SETTING_OFF for the given vibrate
		// type.
		if (active) {
			audio.setVibrateSetting(type, AudioManager.VIBRATE_SETTING_ON);
		} else {
			audio.setVibrateSetting(type, AudioManager.VIBRATE_SETTING_OFF);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding runs the same schedule change as a start and returns null, so clients get no
		// binder.
		onStart(intent, 0);
		return null;
	}

}
