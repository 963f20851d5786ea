/*
 * Plays a no-internet siren each time a broadcast arrives, first forcing the music stream to its
 * maximum volume, unless a stored preference turns the siren off.
 */
package com.telmelor.restowner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	public static AlarmReceiver alarmReceiver;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("internet", "still offline");
		PlayNewGlobalMsgSound(context);
	}
	
	/**
	 * Lazily creates one shared receiver, so registering and unregistering elsewhere refer to the
	 * same object.
	 */
	public static AlarmReceiver getInstance() {
		if (alarmReceiver== null) {
			alarmReceiver = new AlarmReceiver();
		}
		return alarmReceiver;
	}
	
	/**
	 * plays the no-internet siren at full volume unless it is turned off in the preferences
	 */
	public void PlayNewGlobalMsgSound(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("imenuNoSiren",Context.MODE_PRIVATE);
        Log.d("test", "SharedPreferences NoInternetSiren: "+prefs.getString("NoInternetSiren","1"));
        // A missing key defaults to "1", so the siren plays unless another value is stored; e.g. "
        // 1 " still plays after trimming, while "0" silences it.
        if(prefs.getString("NoInternetSiren","1").trim().equals("1"))
        {
		   AudioManager audioManager= (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		   int maxVolumeVal = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		   // Flags 0 shows no volume UI, and the earlier volume level is not restored afterwards.
		   audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeVal, 0);
		   MediaPlayer sound1 = MediaPlayer.create(context,R.raw.nointernet);
		   // No reference to the player outlives this method, so it is released when playback
		   // ends.
		   sound1.setOnCompletionListener(MediaPlayer::release);
		   sound1.start();
        }
	}
}
