/*
 * Supplies the unheard voicemail rows for a list: visible rows that are not deleted and are marked
 * New, newest Date first, queried from the default database on each getCursor call.
 */
package be.obravia.kpng.visualvoicemail.activity.fragment;

import android.database.Cursor;
import android.os.Bundle;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

public class NewFragment extends VoiceMailListFragment {

    /**
     * Bound in order: "0" fills Deleted=? and "1" fills New=?.
     */
    private String[] selectionArgs = {"0", "1"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected Cursor getCursor() {
        return (DatabaseManager.getDefaultDB().getDatabase().query(
                    VoiceMail.getTableName(),
                    null,
                    "Deleted=? AND New=? AND isVisible=1",
                    selectionArgs,
                    null,
                    null,
                    "Date DESC"
                ));
    }
}
