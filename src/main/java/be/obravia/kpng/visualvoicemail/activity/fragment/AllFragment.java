/*
 * Supplies the voicemail rows for a list: visible rows whose Deleted column equals the bound
 * argument, newest Date first, queried from the default database on each getCursor call.
 */
package be.obravia.kpng.visualvoicemail.activity.fragment;

import android.database.Cursor;
import android.os.Bundle;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

public class AllFragment extends VoiceMailListFragment {

    /**
     * Bound to the single ? in the selection, so only rows with Deleted = 0 match.
     */
    private String[] selectionArgs = {"0"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected Cursor getCursor() {
        return (DatabaseManager.getDefaultDB().getDatabase().query(
                VoiceMail.getTableName(),
                null,
                "Deleted=? AND isVisible=1",
                selectionArgs,
                null,
                null,
                "Date DESC"
        ));
    }
}
