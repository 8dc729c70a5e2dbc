/*
 * Forwards each alarm broadcast to the Scheduler singleton's onAlarmHit, obtaining the Scheduler
 * from the receiving context.
 */
package be.obravia.kpng.visualvoicemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.obravia.kpng.visualvoicemail.manager.Scheduler;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "obravia_vvm";

	@Override
	public void onReceive(Context context, Intent intent) {
	    Scheduler.getInstance(context).onAlarmHit();
	}

}
