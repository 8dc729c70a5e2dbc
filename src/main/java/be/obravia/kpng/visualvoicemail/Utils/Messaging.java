/*
 * Sends SMS text either directly through SmsManager or by opening a messaging app, through a
 * fluent chain that starts at with(). with() lazily creates one shared Messaging that holds the
 * application context and an AppMessageSender. It then returns a fresh MessageBuilder with an
 * empty Message for recipients and body. byApp() sends the message and reports outcomes to
 * optional sent, delivered and failed listeners. Each recipient gets a numbered bundle in a static
 * map, the id rides on the pending intents, and the sender's two broadcast receivers look the
 * bundle up when results come back. byComposer() instead builds an ACTION_SENDTO intent.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class Messaging
{
    private static final String SENT = "SMS_SENT";
    private static final String DELIVERED = "SMS_DELIVERED";
    private static final String KEY_SMS_ID = "sms_id";

    /**
     * Maps send ids to their bundles; it is created on the first byApp send and shared by every
     * handler and receiver.
     */
    private static SparseArray<OutgoingMessageBundle> sListeners;
    private static Messaging instance;

    private Context context;
    private AppMessageSender messageSender;

    /**
     * Only the first call's context is used, and only its application context is kept; later calls
     * reuse that instance, but each gets its own builder and message.
     */
    public static MessageBuilder with(@NonNull Context ctx)
    {
        if (instance == null)
        {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (Messaging.class)
            {
                if (instance == null)
                {
                    instance = new Messaging(ctx);
                }
            }
        }
        return new MessageBuilder(instance);
    }

    private Messaging(@NonNull Context ctx)
    {
        // The application context outlives any activity passed in, so the singleton holds no
        // activity.
        context = ctx.getApplicationContext();
        messageSender = new AppMessageSender(this);
    }

    public static class Message
    {
        /**
         * Recipients accumulate in order and duplicates are kept, so a number added twice is sent
         * to twice.
         */
        private List<String> recipients = new Vector<>();
        private String body;

        public Message()
        {
        }

        public Message(@NonNull String recipient, @NonNull String body)
        {
            recipients.add(recipient);
            this.body = body;
        }

        public void addRecipient(@NonNull String recipient)
        {
            recipients.add(recipient);
        }

        public void addRecipients(@NonNull String... recipients)
        {
            this.recipients.addAll(Arrays.asList(recipients));
        }

        public void addRecipients(@NonNull List<String> recipients)
        {
            this.recipients.addAll(recipients);
        }

        public void setBody(@NonNull String body)
        {
            this.body = body;
        }
    }

    public interface MessageSentListener
    {
        void onMessageSent(@NonNull String recipient, @NonNull String body);
    }

    public interface MessageDeliveredListener
    {
        void onMessageDelivered(@NonNull String recipient, @NonNull String body, byte[] pdu);
    }

    public interface MessageFailedListener
    {
        void onMessageFailed(@NonNull String recipient, @NonNull String body, int errorCode);
    }


    /**
     * Captures, for one recipient, what a later broadcast needs in order to call back: the
     * recipient, the body, and the listeners as they were when send() ran.
     */
    static class OutgoingMessageBundle
    {
        String recipient;
        String body;
        MessageSentListener sentListener;
        MessageDeliveredListener deliveredListener;
        MessageFailedListener failedListener;
    }

    public static class AppMessageHandler
    {
        /**
         * Ids are shared by all handlers, so each send gets its own entry in the shared map.
         * Bundles are never removed from the map.
         */
        private static int sNextId = 0;

        private Messaging mMessaging;
        private Message mMessage;

        private MessageSentListener mSentListener;
        private MessageDeliveredListener mDeliveredListener;
        private MessageFailedListener mFailedListener;

        AppMessageHandler(@NonNull Messaging messaging, @NonNull Message message)
        {
            mMessaging = messaging;
            mMessage = message;
        }

        @NonNull
        public AppMessageHandler onSent(@NonNull MessageSentListener sentListener)
        {
            mSentListener = sentListener;
            return this;
        }

        @NonNull
        public AppMessageHandler onDelivered(@NonNull MessageDeliveredListener deliveredListener)
        {
            mDeliveredListener = deliveredListener;
            return this;
        }

        @NonNull
        public AppMessageHandler onFailed(@NonNull MessageFailedListener failedListener)
        {
            mFailedListener = failedListener;
            return this;
        }

        /**
         * Requires SEND_SMS; sends the body to each recipient in turn, split into as many parts as
         * SmsManager requires.
         */
        @RequiresPermission(Manifest.permission.SEND_SMS)
        public void send()
        {
            // A failure listener alone enables both receivers, since failures are reported from
            // both the sent result and the delivery result.
            boolean sent = mSentListener != null || mFailedListener != null;
            boolean delivered = mDeliveredListener != null || mFailedListener != null;

            if (sent)
            {
                // The receiver is registered once however many sends use it; unregistering happens
                // only through stopListening.
                mMessaging.messageSender.registerSentReceiver();
            }

            if (delivered)
            {
                mMessaging.messageSender.registerDeliveryReceiver();
            }

            SmsManager smsManager = SmsManager.getDefault();

            if (sListeners == null)
            {
                sListeners = new SparseArray<>();
            }

            for (String recipient : mMessage.recipients)
            {
                // one bundle per recipient so each callback reports its own recipient
                OutgoingMessageBundle bundle = new OutgoingMessageBundle();
                bundle.sentListener = mSentListener;
                bundle.deliveredListener = mDeliveredListener;
                bundle.failedListener = mFailedListener;

                // When no listener needs a given kind of result, no intent is built for it, and
                // SmsManager receives null pending intents for that report.
                Intent sentIntent;
                if(sent)
                {
                    sentIntent = new Intent(SENT);
                } else {
                    sentIntent = null;
                }
                Intent deliveryIntent;
                if(delivered)
                {
                    deliveryIntent = new Intent(DELIVERED);
                } else {
                    deliveryIntent = null;
                }

                // Ids rise by one for each recipient of each send, across all handlers; for
                // example, two sends to three recipients each use ids 0 to 5.
                int id = sNextId;
                sNextId++;

                bundle.recipient = recipient;
                bundle.body = mMessage.body;
                sListeners.put(id, bundle);
                if(sentIntent != null) {
                    sentIntent.putExtra(KEY_SMS_ID, id);
                }

                if(deliveryIntent != null) {
                    deliveryIntent.putExtra(KEY_SMS_ID, id);
                }

                // divideMessage splits bodies longer than one SMS; for a short body, numParts is
                // 1.
                ArrayList<String> parts = smsManager.divideMessage(mMessage.body);
                int numParts = parts.size();

                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();
                for (int i = 0; i < numParts; i++)
                {
                    // The id is also the PendingIntent request code, which keeps the intents of
                    // different sends apart so each keeps its own sms_id extra. Every part of one
                    // message shares that PendingIntent, so a multipart message can report back
                    // once per part, each time with the same recipient and body.
                    sentIntents.add(sentIntent != null ? PendingIntent.getBroadcast(mMessaging.context, id, sentIntent, 0) : null);
                    deliveryIntents.add(deliveryIntent != null ? PendingIntent.getBroadcast(mMessaging.context, id, deliveryIntent, 0) : null);
                }


                smsManager.sendMultipartTextMessage(recipient, null, parts, sentIntents, deliveryIntents);
            }
        }
    }

    /**
     * Owns the two broadcast receivers that turn send and delivery results back into listener
     * calls; both are registered on the application context.
     */
    public static class AppMessageSender
    {
        private Messaging mMessaging;

        public AppMessageSender(@NonNull Messaging messaging)
        {
            mMessaging = messaging;
        }
        private BroadcastReceiver mSentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // -1 marks an intent without an id; such intents, and ids with no stored bundle,
                // are ignored.
                int id = intent.getIntExtra(KEY_SMS_ID, -1);
                if (id != -1)
                {
                    OutgoingMessageBundle bundle = sListeners.get(id);
                    if (bundle != null)
                    {
                        int resultCode = getResultCode();
                        // Every result code other than RESULT_OK is a failure.
                        switch (resultCode)
                        {
                            case Activity.RESULT_OK:
                                if (bundle.sentListener != null)
                                {
                                    bundle.sentListener.onMessageSent(bundle.recipient, bundle.body);
                                }
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                            default:
                                if (bundle.failedListener != null)
                                {
                                    bundle.failedListener.onMessageFailed(bundle.recipient, bundle.body, resultCode);
                                }
                                break;

                        }
                    }
                }
            }
        };
        private BroadcastReceiver mDeliveryReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int id = intent.getIntExtra(KEY_SMS_ID, -1);
                if (id != -1)
                {
                    OutgoingMessageBundle bundle = sListeners.get(id);
                    if (bundle != null)
                    {
                        // Only RESULT_OK and RESULT_CANCELED are acted on; any other result code
                        // reaches no listener.
                        int resultCode = getResultCode();
                        switch (resultCode)
                        {
                            case Activity.RESULT_OK:
                                if (bundle.deliveredListener != null)
                                {
                                    // The pdu extra holds the delivery report; when it is absent,
                                    // the listener receives null.
                                    byte[] pdu = intent.getByteArrayExtra("pdu");
                                    bundle.deliveredListener.onMessageDelivered(bundle.recipient, bundle.body, pdu);
                                }
                                break;
                            case Activity.RESULT_CANCELED:
                                if (bundle.failedListener != null)
                                {
                                    bundle.failedListener.onMessageFailed(bundle.recipient, bundle.body, resultCode);
                                }
                                break;

                        }
                    }
                }
            }
        };


        /**
         * Unregistering first means a new registration replaces the old one instead of adding a
         * duplicate.
         */
        private void registerSentReceiver()
        {
            unregisterSentReceiver();
            mMessaging.context.registerReceiver(mSentReceiver, new IntentFilter(SENT));
        }

        private void registerDeliveryReceiver()
        {
            unregisterDeliveryReceiver();
            mMessaging.context.registerReceiver(mDeliveryReceiver, new IntentFilter(DELIVERED));
        }

        /**
         * unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
         * as before any send, so that exception is ignored.
         */
        private void unregisterSentReceiver()
        {
            try
            {
                mMessaging.context.unregisterReceiver(mSentReceiver);
            }
            catch (IllegalArgumentException e)
            {
                //ignore
            }
        }

        private void unregisterDeliveryReceiver()
        {
            try
            {
                mMessaging.context.unregisterReceiver(mDeliveryReceiver);
            }
            catch (IllegalArgumentException e)
            {
                //ignore
            }
        }
    }

    public static class ComposerMessageHandler
    {
        private Messaging mMessaging;
        private Message mMessage;

        ComposerMessageHandler(@NonNull Messaging messaging, @NonNull Message message)
        {
            mMessaging = messaging;
            mMessage = message;
        }

        @NonNull
        public Intent getIntent()
        {
            // Recipients are joined with commas into one sms: URI, so 123 and 456 give
            // sms:123,456; with no recipients it is just sms:.
            Uri uri = Uri.parse("sms:" + ((mMessage.recipients != null) ?
                    TextUtils.join(",", mMessage.recipients) : ""));
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);

            if (mMessage.body != null)
            {
                // The body goes in the sms_body extra only when one was set; otherwise the
                // composer opens empty.
                sendIntent.putExtra("sms_body", mMessage.body);
            }
            return sendIntent;
        }

        /**
         * Throws ActivityNotFoundException when no app on the device handles the SENDTO intent.
         */
        public void start(@NonNull Context ctx) throws ActivityNotFoundException
        {
            ctx.startActivity(getIntent());
        }
    }

    /**
     * Passes the shared Messaging and the message being built to whichever handler is chosen; the
     * handler sees later builder changes, because the message object is shared.
     */
    public static class MessageHandlerDefiner
    {
        protected Messaging mMessaging;
        protected Message mMessage;

        MessageHandlerDefiner(@NonNull Messaging messaging, @NonNull Message message)
        {
            mMessaging = messaging;
            mMessage = message;
        }

        @NonNull
        public ComposerMessageHandler byComposer()
        {
            return new ComposerMessageHandler(mMessaging, mMessage);
        }

        @NonNull
        public AppMessageHandler byApp()
        {
            return new AppMessageHandler(mMessaging, mMessage);
        }
    }

    /**
     * Collects recipients and body before byApp() or byComposer() is chosen; every to() overload
     * appends to the recipients instead of replacing them.
     */
    public static class MessageBuilder extends MessageHandlerDefiner
    {
        MessageBuilder(@NonNull Messaging messaging)
        {
            super(messaging, new Message());
        }

        @NonNull
        public MessageBuilder to(@NonNull String contact)
        {
            mMessage.addRecipient(contact);
            return this;
        }

        @NonNull
        public MessageBuilder to(@NonNull String... recipients)
        {
            mMessage.addRecipients(recipients);
            return this;
        }

        @NonNull
        public MessageBuilder to(@NonNull List<String> recipients)
        {
            mMessage.addRecipients(recipients);
            return this;
        }

        @NonNull
        public MessageBuilder body(@NonNull String body)
        {
            mMessage.setBody(body);
            return this;
        }

        /**
         * Unregisters both receivers, so results of sends still pending after this reach no
         * listener; because it acts on the shared sender, it affects every builder.
         */
        public void stopListening()
        {
            mMessaging.messageSender.unregisterSentReceiver();
            mMessaging.messageSender.unregisterDeliveryReceiver();
        }
    }

}
