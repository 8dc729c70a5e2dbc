/*
 * Sends each dirty voicemail's deleted and seen state to the server as IMAP UID STORE commands,
 * draining and logging the replies after each command. Only after every command has been sent does
 * it save the voicemails as clean and remove the stored audio file of each deleted one.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;
import android.os.Environment;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

public class UpdateDirtyVoicemails extends BaseCall
{

	@Override
	public OmtpRunnable.OmtpReturnCall run(Context ctx, PrintWriter out, BufferedReader in, OutputStream os) throws IOException, InterruptedException
	{
		DebugLogger.getInstance().log("obravia_vvm_api", "Updating dirty voicemails");
		VoiceMailRepo vmRepo = (VoiceMailRepo) DatabaseManager.getInstance().getRepository(VoiceMail.class);
		List<VoiceMail> mDirtyVoicemails = vmRepo.getDirtyVoiceMails();
		
		while (isReadyDelayed(in))
		{
			in.readLine();
		}
		
		DebugLogger.getInstance().log("obravia_vvm_api", mDirtyVoicemails.size() + " dirty voicemails");
		for (int i = 0; i < mDirtyVoicemails.size(); i++)
		{
			VoiceMail mail = mDirtyVoicemails.get(i);
			// The voicemail id is used as the UID. A deleted, already heard mail with id 42 gives
			// "05 UID STORE 42 +FLAGS ( \Deleted  \Seen )", while a new, kept mail gives an empty
			// flag list "()".
			String storeCommand = "05 UID STORE " + mail.getId() + " +FLAGS (";
			if (mail.isDeleted()) storeCommand += " \\Deleted ";
			if (!mail.isNew()) storeCommand += " \\Seen ";
			storeCommand += ")";
			DebugLogger.getInstance().log("obravia_vvm_api", storeCommand);
			out.println(storeCommand);
			
			blockingSleepUntilReadyOrTimeout(in);
			
			while (isReadyDelayed(in))
			{
				DebugLogger.getInstance().log("obravia_vvm_api", in.readLine());
			}
			// Clears the dirty mark only in memory, whatever the server answered. The repository
			// receives it in the loop below.
			mail.setDirty(false);
		}
		
		blockingSleepUntilReadyOrTimeout(in);
		
		// Clear buffer
		while (isReadyDelayed(in))
		{
			DebugLogger.getInstance().log("obravia_vvm_api", in.readLine());
		}
		
		for (int i = 0; i < mDirtyVoicemails.size(); i++)
		{
			vmRepo.update(mDirtyVoicemails.get(i));
			
			// The audio path is the public Downloads folder, then a subfolder named after the app
			// label, then the voicemail's file name.
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + ctx.getString(ctx.getApplicationInfo().labelRes) + "/" + mDirtyVoicemails.get(i).getFileName(ctx));
			
			if (mDirtyVoicemails.get(i).isDeleted() && file.exists())
			{
				DebugLogger.getInstance().log("obravia_vvm_api", "Dirty voicemail marked for deletion, delete amr");
				file.delete();
			}
		}
		
		return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	@Override
	public void onNotCalled(Context ctx) {
		
	}

}
