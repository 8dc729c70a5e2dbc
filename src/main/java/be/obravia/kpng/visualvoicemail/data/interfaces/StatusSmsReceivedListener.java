/*
 * Callback whose single method hands its implementer a parsed StatusSms.
 */
package be.obravia.kpng.visualvoicemail.data.interfaces;

import be.obravia.kpng.visualvoicemail.data.models.StatusSms;

public interface StatusSmsReceivedListener {

	public void onStatusSmsReceived(StatusSms statussms);

}
