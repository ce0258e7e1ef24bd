/*
 * Gives every screen one handler for the action bar's up arrow, which routes it into that screen's
 * back handling.
 */
package com.zalririx.peekaboo.activity;

import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Parent of the app's screens. The up arrow acts as back, so each screen's back handling runs for
 * both.
 */
public class BaseActivity extends ActionBarActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is taken over; returning true marks it handled so the superclass
        // never acts on it as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Every other item goes to the default handling, which lets subclasses that override this
        // method still see their own menu items.
        return super.onOptionsItemSelected(item);
    }
}
