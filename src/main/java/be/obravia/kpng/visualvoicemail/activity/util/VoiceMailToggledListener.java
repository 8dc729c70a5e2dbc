/*
 * VoiceMailAdapter calls this after a checkbox click changes the selection.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

public interface VoiceMailToggledListener {
	public void onVoiceMailToggled();
}
