package com.quabefen.SoundManagerv2.services;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's AudioManager keeps no vibrate setting and clamps each level it is given; this
 * shadow keeps a vibrate setting per type and the last level asked of setStreamVolume.
 */
@Implements(AudioManager.class)
public class AudioShadow extends ShadowAudioManager {
	private final Map<Integer, Integer> vibrateSettings = new HashMap<Integer, Integer>();
	int lastRequestedLevel = -1;

	@Implementation
	protected void setVibrateSetting(int vibrateType, int vibrateSetting) {
		vibrateSettings.put(vibrateType, vibrateSetting);
	}

	@Implementation
	protected int getVibrateSetting(int vibrateType) {
		Integer setting = vibrateSettings.get(vibrateType);
		return setting == null ? AudioManager.VIBRATE_SETTING_OFF : setting;
	}

	@Implementation
	@Override
	protected void setStreamVolume(int streamType, int index, int flags) {
		lastRequestedLevel = index;
		super.setStreamVolume(streamType, index, flags);
	}
}
