/*
 * Callback through which an ErrorManager.ErrorType reaches its implementer.
 */
package be.obravia.kpng.visualvoicemail.data.interfaces;

import be.obravia.kpng.visualvoicemail.manager.ErrorManager;

public interface ErrorListener {

	public void onError(ErrorManager.ErrorType error);

}
