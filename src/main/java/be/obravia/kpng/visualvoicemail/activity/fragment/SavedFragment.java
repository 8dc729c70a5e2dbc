/*
 * Supplies the saved voicemail rows for a list: visible rows marked Saved that are either not
 * deleted or marked Undo, newest Date first, queried from the default database on each call.
 */
package be.obravia.kpng.visualvoicemail.activity.fragment;

import android.database.Cursor;
import android.os.Bundle;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

public class SavedFragment extends VoiceMailListFragment {

    /**
     * Bound in order to the three ? marks: Deleted = 0, Undo = 1, Saved = 1.
     */
    private String[] selectionArgs = {"0", "1", "1"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected Cursor getCursor() {
        return (DatabaseManager.getDefaultDB().getDatabase().query(
                    VoiceMail.getTableName(),
                    null,
                    "(Deleted=? OR Undo=?) AND Saved=? AND isVisible=1",
                    selectionArgs,
                    null,
                    null,
                    "Date DESC"
                ));
    }
}
