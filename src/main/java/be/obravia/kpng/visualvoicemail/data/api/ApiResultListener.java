package be.obravia.kpng.visualvoicemail.data.api;

/**
 * A very simple listener interface to notify the caller of the result
 * the API returned when that operation is done.
 *
 */
public interface ApiResultListener
{
	
	/**
	 * Called when a result from the api comes in !
	 * 
	 * @param result the result of the api call
	 */
	public void onApiResult (ApiManager.ApiResult result);
	
}
