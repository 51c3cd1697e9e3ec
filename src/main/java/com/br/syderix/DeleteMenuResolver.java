/*
 * Shows and enables the delete menu item only when the intent carries an EXTRA_ID, and returns
 * that id, or -1 when it is absent.
 */
package com.br.syderix;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public class DeleteMenuResolver {

    public static long resolveDeleteMenuItem(Intent intent, Menu menu) {
        long id = intent.getLongExtra(IntentOptions.EXTRA_ID, -1);
        MenuItem menuItem = menu.findItem(R.id.action_delete);
        menuItem.setEnabled(id != -1);
        menuItem.setVisible(id != -1);
        return id;
    }
}
