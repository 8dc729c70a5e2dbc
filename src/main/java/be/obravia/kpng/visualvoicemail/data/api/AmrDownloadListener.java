package be.obravia.kpng.visualvoicemail.data.api;

import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

/**
 * Notified when the download of a voicemail's audio file has ended.
 */
public interface AmrDownloadListener
{

	/**
	 * downloaded tells whether the file was fetched and stored.
	 */
	public void onAmrDownload (VoiceMail voiceMail, Boolean downloaded);
}
