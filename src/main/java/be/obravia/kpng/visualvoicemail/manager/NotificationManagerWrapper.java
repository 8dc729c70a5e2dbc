/*
 * Builds and posts the app's status-bar notifications for new voicemails and for errors, and
 * cancels the voicemail one. showNotification wakes the screen, then chooses the big-text or the
 * simple builder by API level. Both builders take the sender's name or formatted number from
 * ContactManager, the new-message count and list from VoiceMailRepo, and a contact photo from the
 * contacts provider. They then post under one fixed ID, so each new call replaces the previous
 * voicemail notification. Tapping opens DetailActivity when exactly one voicemail is new, and
 * DashboardActivity otherwise.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.BadgeUtil;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.PhoneUtils;
import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import com.obravia.android.core.helper2.ScreenHelper;
import com.obravia.android.core.util.date.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class NotificationManagerWrapper {

    /**
     * Lazily created singleton; it keeps the Context passed on the first getInstance call for its
     * whole life.
     */
    private static NotificationManagerWrapper mInstance;
    private static final String[] PHOTO_BITMAP_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};
    /**
     * How long the screen wake lock in showNotification stays held before the system releases it
     * on its own.
     */
    private static final int WAKELOCK_TIMEOUT_MS = 5000;
    private Context mContext;
    /**
     * Every new-voicemail notification reuses this ID, so a newer one replaces the older. The
     * error notification has its own ID, so both can show at once and hideNotification leaves the
     * error one alone.
     */
    private int NEW_VOICEMAIL_NOTIFICATION_ID = 63434746;
    private int ERROR_FULL_MAILBOX_NOTIFICATION_ID = 63434745;
    private VoiceMailRepo mVoiceMailRepo;
    /**
     * Used by getSubTitle: time only for a voicemail from today, full date for any other day.
     */
    private SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat notTodayFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Android vibration pattern: wait 300 ms, vibrate 700 ms, then stay off 300 ms.
     */
    private long[] mVibratePattern = {300, 700, 300};

    private NotificationManagerWrapper(Context context) {

        mContext = context;
        // The repository is looked up once here and queried again for the count and list each time
        // a notification is built.
        mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static NotificationManagerWrapper getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new NotificationManagerWrapper(context);
        }

        return mInstance;
    }

    public void showNotification(VoiceMail voicemail) {

        DebugLogger.getInstance().log("example_vvm", "Going to show notification");
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP with SCREEN_BRIGHT turns the screen on for the new notification;
        // the timed acquire lets the lock lapse after WAKELOCK_TIMEOUT_MS.
        pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Screen Notifications").acquire(WAKELOCK_TIMEOUT_MS);

        // BigTextStyle expanded notifications need Jelly Bean or later; older devices get the
        // single-line version.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            makeBigTextNotification(voicemail);
        } else {
            makeSimpleNotification(voicemail);
        }
    }

    /**
     * Posts a notification with a fixed error title and the given message as its text; tapping it
     * opens the dashboard, and a repeated error replaces the previous one.
     */
    public void showErrorNotification(String message) {

        String title = mContext.getString(R.string.error_title);
        Uri mNotificationSoundUri;

        // With no custom sound saved, the system default notification sound is used; otherwise the
        // saved string is parsed as a URI. Both voicemail builders repeat this choice.
        if (SettingsManager.getInstance(mContext).getSoundUri() == null) {
            mNotificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            mNotificationSoundUri = Uri.parse(SettingsManager.getInstance(mContext).getSoundUri());
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setVibrate(mVibratePattern)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 500, 500)
                        .setSound(mNotificationSoundUri)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentText(message)
                        .setWhen(Calendar.getInstance().getTime().getTime());

        mBuilder.setContentIntent(generateDetailPendingIntent(null));

        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(ERROR_FULL_MAILBOX_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Expandable variant: the collapsed line describes the voicemail that just arrived, and the
     * expanded text lists every new voicemail.
     */
    private void makeBigTextNotification(VoiceMail voicemail) {

        // prepare the appearance of the notification
        ContactManager.ContactLookup lookup = ContactManager.getInstance(mContext.getApplicationContext()).getNamePhotoForPhoneNumber(voicemail.getFromWho());
        // The count is read at build time, so it covers all unheard voicemails, not only this one;
        // it drives the title, the number, the badge and the tap target.
        long newMessagesCount =  mVoiceMailRepo.getNewVoicMailCount();

        String ticker;
        if (lookup.isKnown) {
            ticker = mContext.getString(R.string.notificaiton_ticker) + " " + lookup.name;
        } else {
            ticker = mContext.getString(R.string.notificaiton_ticker) + " " + PhoneUtils.formatNumber(voicemail.getFromWho());
        }

        String title;
        // Example: a count of 1 gives "1 " plus the singular string, and 3 gives "3 " plus the
        // plural string; a count of 0 also takes the plural branch.
        if (newMessagesCount == 1) {
            title = 1 + " " + mContext.getString(R.string.notification_subtitle);
        } else {
            title = newMessagesCount + " " + mContext.getString(R.string.notification_subtitle_multiple);
        }

        // Updates the launcher badge with the same count, narrowed from long to int.
        BadgeUtil.showBadge(mContext.getApplicationContext(), (int) newMessagesCount);

        // One getSubTitle line per new voicemail, joined by newlines.
        String contentText = generateBigContentText(mVoiceMailRepo.getNewVoiceMails());

        // Contact photo ID from the lookup; getProfilePicture falls back to the app icon when no
        // photo can be loaded.
        Bitmap profilePicture = getProfilePicture(lookup.mPhotoId);

        Uri mNotificationSoundUri;

        if (SettingsManager.getInstance(mContext).getSoundUri() == null) {
            mNotificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            mNotificationSoundUri = Uri.parse(SettingsManager.getInstance(mContext).getSoundUri());
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setNumber((int) newMessagesCount)
                        .setLargeIcon(profilePicture)
                        .setTicker(ticker)
                        .setVibrate(mVibratePattern)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 500, 500)
                        .setSound(mNotificationSoundUri)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentText(getSubTitle(voicemail))
                        .setWhen(Calendar.getInstance().getTime().getTime());

        // Check amount of new voicemails. If amount is 1, the voicemail is added in the intent
        // of the notificationmanagerwrapper so the user will naviagte to detailActivity. If not,
        // he will get the DashboardActivity. Else the user would be navigating to the wrong voicemail
        // because we are not sure if the earliest/latest is the given VM#
        if (newMessagesCount == 1) {
            // With exactly one new voicemail, it must be this one, so the tap can open it
            // directly.
            mBuilder.setContentIntent(generateDetailPendingIntent(voicemail));
        } else {
            mBuilder.setContentIntent(generateDetailPendingIntent(null));
        }

        // The expanded view shows the full list and repeats the count title as its big content
        // title.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(contentText);
        bigTextStyle.setBigContentTitle(title);
        mBuilder.setStyle(bigTextStyle);

        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same ID updates any existing voicemail notification in place instead
        // of stacking a new one.
        mNotifyMgr.notify(NEW_VOICEMAIL_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Same content as makeBigTextNotification but without an expanded style and without updating
     * the launcher badge. setSmallIcon is called twice and the builder keeps the last value, so
     * the gray icon is shown.
     */
    private void makeSimpleNotification(VoiceMail voicemail) {

        // prepare the appearance of the notification
        ContactManager.ContactLookup lookup = ContactManager.getInstance(mContext.getApplicationContext()).getNamePhotoForPhoneNumber(voicemail.getFromWho());
        long newMessagesCount =  mVoiceMailRepo.getNewVoicMailCount();

        String ticker;
        if (lookup.isKnown) {
            ticker = mContext.getString(R.string.notificaiton_ticker) + " " + lookup.name;
        } else {
            ticker = mContext.getString(R.string.notificaiton_ticker) + " " + PhoneUtils.formatNumber(voicemail.getFromWho());
        }

        String title;
        if (newMessagesCount == 1) {
            title = 1 + " " + mContext.getString(R.string.notification_subtitle);
        } else {
            title = newMessagesCount + " " + mContext.getString(R.string.notification_subtitle_multiple);
        }

        Bitmap profilePicture = getProfilePicture(lookup.mPhotoId);

        Uri mNotificationSoundUri;

        if (SettingsManager.getInstance(mContext).getSoundUri() == null) {
            mNotificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            mNotificationSoundUri = Uri.parse(SettingsManager.getInstance(mContext).getSoundUri());
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setNumber((int) newMessagesCount)
                        .setLargeIcon(profilePicture)
                        .setVibrate(mVibratePattern)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 500, 500)
                        .setSound(mNotificationSoundUri)
                        .setContentText(getSubTitle(voicemail))
                        .setSmallIcon(R.drawable.notification_icon_gray)
                        .setWhen(Calendar.getInstance().getTime().getTime());

        // Check amount of new voicemails. If amount is 1, the voicemail is added in the intent
        // of the notificationmanagerwrapper so the user will naviagte to detailActivity. If not,
        // he will get the DashboardActivity. Else the user would be navigating to the wrong voicemail
        // because we are not sure if the earliest/latest is the given VM#
        if (newMessagesCount == 1) {
            mBuilder.setContentIntent(generateDetailPendingIntent(voicemail));
        } else {
            mBuilder.setContentIntent(generateDetailPendingIntent(null));
        }

        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NEW_VOICEMAIL_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Returns a 96 dp square contact photo when one loads, else a bundled icon, so setLargeIcon
     * always gets a bitmap from here.
     */
    private Bitmap getProfilePicture(Long thumbId) {

        // The 96 dp target is turned into pixels for this screen's density and used only to choose
        // the decode sample size.
        int size = (int) ScreenHelper.get().dp2px(96f);
        Bitmap profilePicture = fetchThumbnail(thumbId, null, size, size);

        if (profilePicture == null) {
            // Gingerbread MR1 and older get the black icon variant; newer versions get the regular
            // notification icon.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                profilePicture = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notification_icon_black);
            } else {
                profilePicture = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notification_icon);
            }
        }

        return profilePicture;
    }

    /**
     * Tap target: DetailActivity with the voicemail's id in the "id" extra when a voicemail is
     * given, DashboardActivity for null.
     */
    private PendingIntent generateDetailPendingIntent(VoiceMail voicemail) {

        Intent resultIntent;

        if (voicemail != null) {
            resultIntent = new Intent(mContext, DetailActivity.class);
            resultIntent.putExtra("id", voicemail.getId());
        } else {
            resultIntent = new Intent(mContext, DashboardActivity.class);
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for the same
        // activity is reused with its extras replaced, so the latest voicemail id is the one
        // delivered.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        return resultPendingIntent;
    }

    /**
     * Loads a contact photo from the contacts Data table and decodes it downsampled to about the
     * requested size; returns null for ID -1, no row, no blob, or any exception.
     */
    @Nullable
    private Bitmap fetchThumbnail(long thumbnailId, Bitmap reUseBitmap, int requiredWidth, int requiredHeight) {

        // -1 marks a contact without a photo; no query is made.
        if (thumbnailId == -1) {
            return null;
        } else {
            Cursor cursor = null;
            byte[] thumbnailBytes;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode pass only fills outWidth and outHeight so the sample size can be
            // chosen before any pixels are allocated.
            options.inJustDecodeBounds = true;
            Uri photoUri = ContactsContract.Data.CONTENT_URI;

            Uri thumbnailUri = ContentUris.withAppendedId(photoUri, thumbnailId);

            try {
                // Reads the PHOTO blob column of the single Data row whose _id is thumbnailId.
                cursor = mContext.getContentResolver().query(thumbnailUri, PHOTO_BITMAP_PROJECTION, null, null, null);

                if (cursor.moveToFirst()) {
                    thumbnailBytes = cursor.getBlob(0);
                    if (thumbnailBytes != null) {
                        BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);
                        // The second pass decodes real pixels at the chosen subsampling.
                        options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
                        options.inJustDecodeBounds = false;
                        // inBitmap reuse is applied only when a bitmap is supplied and the API is
                        // Honeycomb or later; getProfilePicture always passes null.
                        if (reUseBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            options.inBitmap = reUseBitmap;
                        }

                        return BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);
                    }
                }
            } catch (Exception exception) {
                // Any failure, including a null cursor, ends as a null photo; the finally block
                // still closes an open cursor.
                return null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return null;
        }
    }

    /*
     * Helper method for Photo import
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Picks a subsampling factor from the bounds already decoded into options; 1 means full
        // size when the image already fits in both dimensions.
        int inSampleSize;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height <= reqHeight && width <= reqWidth) {
            inSampleSize = 1;
        } else {

            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);


            // The smaller rounded ratio is used so neither side shrinks far below the request.
            // Example: 480x320 into 144x144 gives widthRatio round(3.33)=3 and heightRatio
            // round(2.22)=2, so 2 is used, giving about 240x160.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Builds the expanded notification text from the voicemails in list order; an empty list gives
     * an empty string.
     */
    private String generateBigContentText(List<VoiceMail> voiceMails) {

        String notificationContentText = "";
        Date today = new Date();

        for (int i = 0; i < voiceMails.size(); i++) {
            VoiceMail voiceMail = voiceMails.get(i);

            notificationContentText += getSubTitle(voiceMail);
            // A newline goes only between entries, so the text has no trailing blank line.
            if (i != voiceMails.size() - 1)
                notificationContentText += "\n";
        }

        return notificationContentText;
    }

    /**
     * Formats one notification line from the sender's contact name (or formatted number) and the
     * time or date the voicemail arrived.
     */
    private String getSubTitle(VoiceMail voiceMail) {

        Date today = new Date();
        String stackLineTitle;

        String lineFormat = mContext.getString(R.string.notification_stack_line_format);

        // Unlike the builders, this passes mContext itself, not the application context, to
        // ContactManager.
        ContactManager.ContactLookup lookup = ContactManager.getInstance(mContext).getNamePhotoForPhoneNumber(voiceMail.getFromWho());

        if (lookup.isKnown) {
            stackLineTitle = lookup.name
                    + " ";
        } else {
            stackLineTitle = PhoneUtils.formatNumber(voiceMail.getFromWho())
                    + " ";
        }

        Date voiceMailDate = voiceMail.getRealDate();
        String stackLineDate;
        // Same calendar day as now shows HH:mm; an older voicemail shows dd/MM/yyyy.
        if (DateUtils.isSameDay(today, voiceMailDate)) {
            stackLineDate = todayFormat.format(voiceMailDate);
        } else {
            stackLineDate = notTodayFormat.format(voiceMailDate);
        }

        // The sender text, already ending in a space, and the date string fill the two arguments
        // of the localized line format.
        return String.format(lineFormat, stackLineTitle, stackLineDate);
    }

    /**
     * Removes only the new-voicemail notification; an error notification stays.
     */
    public void hideNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NEW_VOICEMAIL_NOTIFICATION_ID);
    }
}
