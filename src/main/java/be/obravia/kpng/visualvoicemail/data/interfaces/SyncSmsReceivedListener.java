/*
 * Callback whose single method hands its implementer a StatusSms object.
 */
package be.obravia.kpng.visualvoicemail.data.interfaces;

import be.obravia.kpng.visualvoicemail.data.models.StatusSms;

public interface SyncSmsReceivedListener {

	public void onStatusSmsReceived(StatusSms syncsms);

}
