package be.obravia.kpng.visualvoicemail.data.database.repos;

/**
 * A listener to the (non-Greeting) voice mail DB. Allows
 * for receiving callbacks when voicemails are updated.
 **/
public interface VoiceMailsUpdatedListener {
	/**
	 * Called while the repository holds its listener lock.
	 */
	public void voiceMailsUpdated();
}
