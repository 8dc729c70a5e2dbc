/*
 * Builds one mail from the SMTP host, port, sender, recipients and subject held in string
 * resources, with a text part naming the build followed by one part per file, and sends it in a
 * call that blocks until the server has answered. The single instance is made lazily from the
 * context HelperManager holds, so HelperManager must be initialised before the first getInstance
 * call. Any MessagingException is logged and turned into a false result.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.BuildConfig;
import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import com.obravia.android.core.helper2.HelperManager;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends files as the attachments of one mail over SMTP, to the server and addresses set in
 * mail_settings.xml.
 */
public class MailManager {
	private static final String TAG = "obravia_vvm";

	private static MailManager mInstance;
	private Context mContext;

	private MailManager(Context context) {
		mContext = context;
	}

	public static MailManager getInstance() {
		if (mInstance == null) {
			// Created on the first call only; later calls reuse it with the same context.
			mInstance = new MailManager(HelperManager.getContext());
		}
		return mInstance;
	}

	/**
	 * Blocks until the server took the mail, so it must not run on the main thread. fileNames
	 * holds the attachment name of the file at the same index.
	 */
	public Boolean sendMail(File[] files, String[] fileNames) {
		Properties props = new Properties();
		props.put("mail.smtp.host", mContext.getString(R.string.mail_smtp_host));
		props.put("mail.smtp.port", mContext.getString(R.string.mail_smtp_port));
		// Only host and port are set, so the session takes JavaMail's defaults for every other
		// setting.
		Session session = Session.getInstance(props);

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(mContext.getString(R.string.mail_from)));
			// InternetAddress.parse reads a comma-separated list, so mail_to may name several
			// recipients.
			message.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse(mContext.getString(R.string.mail_to)));
			message.setSubject(mContext.getString(R.string.mail_subject));

			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText("Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
			multipart.addBodyPart(text);

			// fileNames must be at least as long as files; an empty files array still sends the
			// mail with only the version text.
			for (int i = 0; i < files.length; i++) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.setDataHandler(new DataHandler(new FileDataSource(files[i])));
				attachment.setFileName(fileNames[i]);
				multipart.addBodyPart(attachment);
			}
			message.setContent(multipart);

			// Transport.send connects, sends and closes in one call; a refusal or connection
			// failure comes back as a MessagingException and gives false below.
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			DebugLogger.getInstance().log(TAG, "Failed to send the logs: " + e.getMessage());
			return false;
		}
	}
}
