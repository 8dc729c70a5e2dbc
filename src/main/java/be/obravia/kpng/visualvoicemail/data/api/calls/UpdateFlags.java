/*
 * Refreshes flags for every stored voicemail. It loads all rows from the default database and
 * hands them, with the connection's writer and reader, to VoiceMailParser.updateFlags. It then
 * reports SUCCESS without writing the voicemails back to the repository itself.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

public class UpdateFlags extends BaseCall
{
	@Override
	public OmtpRunnable.OmtpReturnCall run(Context ctx, PrintWriter out, BufferedReader in, OutputStream outputstream) throws IOException, InterruptedException
	{
		VoiceMailRepo vmRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
		List<VoiceMail> mVoiceMails = vmRepo.findAll();
		
		VoiceMailParser.getInstance().updateFlags(mVoiceMails, out, in);
		
		return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	@Override 
	public void onNotCalled(Context ctx) {
		
	}

}
