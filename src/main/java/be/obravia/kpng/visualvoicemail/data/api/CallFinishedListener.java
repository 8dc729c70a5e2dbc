package be.obravia.kpng.visualvoicemail.data.api;

/**
 * Notified when a call has finished.
 */
public interface CallFinishedListener
{
	
	/**
	 * allok tells whether the call finished without errors.
	 */
	public void onCallFinished (Boolean allok);
	
}
