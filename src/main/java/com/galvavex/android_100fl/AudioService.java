/*
 * Bound service that plays named sound effects through a SoundPool and one looping background
 * track through a MediaPlayer. Callers get it from AudioBind after binding. playSound maps a name
 * to a sample id, which is either preloaded in onCreate for the three constants or loaded on
 * demand from the R.raw field of that name. An on-demand load is parked in waiting with its volume
 * and played by onLoadComplete. onDestroy releases both players.
 */
package com.galvavex.android_100fl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

//声音播放服务,音量默认取的是系统"多媒体"的音量
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
		SoundPool.OnLoadCompleteListener {

	public static final String button = "button";
	public static final String property = "property";
	public static final String victory = "victory";

	private MediaPlayer mediaPlayer;
	
	private SoundPool sp;// 声明一个SoundPool

	/**
	 * Maps a sound name to its SoundPool sample id; playSound treats a missing entry or an id of 0
	 * as not loaded.
	 */
	private Map<String, Integer> sounds;

	/** Samples playSound is waiting on, with the volume to play them at once loaded. */
	private Map<Integer, Float> waiting = new HashMap<Integer, Float>();
	
	private final IBinder binder = new AudioBind();

	@Override
	public void onCreate() {
		super.onCreate();
		sounds = new HashMap<String, Integer>();
		// Up to five samples can sound at once, on the music stream.
		sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);// 创建一个SoundPool
		sounds.put(button,sp.load(this, R.raw.button, 0));
		sounds.put(property,sp.load(this, R.raw.property, 0));
		sounds.put(victory,sp.load(this, R.raw.victory, 0));
		// The preloads that complete here find no entry in waiting, so they stay silent.
		sp.setOnLoadCompleteListener(this);
	}

	/** Plays a sample that playSound asked for before it was loaded. */
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// remove both reads and clears the entry, so each request plays at most once; status 0
		// means the load succeeded.
		Float volumn = waiting.remove(sampleId);
		if (volumn != null && status == 0) {
			soundPool.play(sampleId, volumn, volumn, 0, 0, 1f);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// 接收活动绑定服务
	public class AudioBind extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}

	public void loadSound(String soundName) {
		int resId = 0;
		try {
			Class<R.raw> clazz = R.raw.class;
			Field field = clazz.getField(soundName);
			// The field is static, so the object passed to getInt is ignored.
			resId = field.getInt(field.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		sounds.put(
				soundName, sp.load(this,resId, 0));
	}
	
	public void removeSound(String soundName){
		sp.unload(sounds.get(soundName));
		sounds.remove(soundName);
	}
	
	public int playSound(String soundName) {
		int streamId=0;
		if(!Global.soundOff){
			AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			float maxVolumn=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float currentVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Effects scale with the system media volume: for example, current 6 of max 15 gives
			// 0.4 for both channels.
			final float volumnRatio = currentVolumn / maxVolumn;
			Integer soundRes=sounds.get(soundName);
			if(null==soundRes||soundRes==0){
				// 未预加载的声音按资源名查找并加载; it plays once loaded, and a name with no raw
				// resource plays nothing.
				Class<R.raw> clazz = R.raw.class;
				
				try{
				Field field = clazz.getField(soundName);
				soundRes = field.getInt(field.getName());
				soundRes=sp.load(this, soundRes, 0);
				sounds.put(soundName, soundRes);
				waiting.put(soundRes, volumnRatio);
				}catch(Exception e){
					
				}
				// Returns 0 here whether or not the load started; a sound that was found is played
				// later by onLoadComplete.
				return streamId;
			}
			
			if(null!=soundRes&&soundRes!=0){
			streamId=sp.play(soundRes,volumnRatio,volumnRatio,0, 0, 1f);}
		}
		return streamId;
	}
	
	public void playBGMusic(int resId) {
		// Stopping first releases any earlier player, so only one track loops at a time.
		stopBGMusic();
		mediaPlayer = MediaPlayer.create(this, resId);
		try {
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		} catch (IllegalStateException e) {

		}
	}

	public void stopBGMusic() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public void onDestroy() {
		stopBGMusic();
		sp.release();
		super.onDestroy();
	}

	public void stop(){
		
	}
	
}
