package com.obravia.android.core.helper2;

import android.content.Context;
import android.media.AudioManager;

/**
 * AudioHelper
 * The AudioHelper helps to manage audio.
 *
 */
public class AudioHelper extends AbstractHelper
{
	private static AudioHelper mInstance;
	private AudioManager mAudiomanager;

	/**
	 * Returns the instance of AudioHelper
	 * 
	 * @return
	 */
	public static AudioHelper getInstance()
	{
		if (mInstance == null)
		{
			// The constructor needs the context, so HelperManager.init must run before the first
			// call.
			mInstance = new AudioHelper();
		}
		
		return mInstance;
	}

	private AudioHelper()
	{
		mAudiomanager = (AudioManager) (getContext().getSystemService(Context.AUDIO_SERVICE));
	}
	
	/**
	 * Sets the speaker on or off.
	 * 
	 * @param mode The speaker mode. Use the modes from AudioManager
	 * @param value
	 */
	public void setSpeakerOn(Boolean value, int mode)
	{
		// The mode is changed only when the speaker state actually differs; with an equal state, a
		// different mode passed in is ignored.
		if (this.isSpeakerOn() != value)
		{
			mAudiomanager.setMode(mode);
			mAudiomanager.setSpeakerphoneOn(value);
		}
	}
	
	/**
	 * Gets the volumme of the given streamType
	 * 
	 * @param streamType The stream type to check for
	 * @return
	 */
	public int getVolume(int streamType){
		return mAudiomanager.getStreamVolume(streamType);
	}
	
	/**
	 * Sets the volume of the given streamType
	 * 
	 * @param streamType
	 * @param volume
	 */
	public void setVolume(int streamType, int volume){
		// Flags are 0, so no volume UI is shown and no sound is played on change.
		mAudiomanager.setStreamVolume(streamType, volume, 0);
	}
	
	/**
	 * Gets the maximum volume of the given streamType.
	 * 
	 * @param streamType
	 * @return
	 */
	public int getMaxStreamVolume(int streamType){
		return mAudiomanager.getStreamMaxVolume(streamType);
	}
	
	/**
	 * Returns if the speaker is on (true) or off (false)
	 * 
	 * @return
	 */
	public Boolean isSpeakerOn()
	{
		return mAudiomanager.isSpeakerphoneOn();
	}
	
	/**
	 * @see AudioManager#adjustStreamVolume(int, int, int)
	 * 
	 * @param streamType
	 * @param direction
	 * @param flags
	 */
	public void adjustVolume(int streamType, int direction, int flags){
		mAudiomanager.adjustStreamVolume(streamType, direction, flags);
	}
	
	/**
	 * @see AudioManager#setStreamSolo(int, boolean)
	 * 
	 * @param streamType
	 * @param value
	 */
	public void setStreamSolo(int streamType, boolean value){
		mAudiomanager.setStreamSolo(streamType, value);
	}
}
