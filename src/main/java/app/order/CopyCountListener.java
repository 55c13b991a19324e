/*
 * Stores the print copy count chosen in a dialog list as the 0-based item index plus one, so the
 * third item (which = 2) gives 3 copies.
 */
package app.order;

import android.content.DialogInterface;

import com.e.hds.ItemListActivity;

public class CopyCountListener implements DialogInterface.OnClickListener {

    public CopyCountListener(ItemListActivity itemListActivity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ItemListActivity.printCopies = which + 1;
    }
}
