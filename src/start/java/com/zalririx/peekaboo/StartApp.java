/*
 * Starts the app under Robolectric the way a launcher would, and prints a text outline of its
 * first screen. The launcher activity is found from the package's manifest rather than named in
 * the code, then taken through create, start and resume. print then walks the view tree depth
 * first, one line per visible view.
 */
package com.zalririx.peekaboo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches the activity that the manifest
 * declares as the launcher and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the intent to this package keeps the lookup from resolving to another app's
        // launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        // The class name comes from the manifest entry, so asSubclass checks that it really is an
        // Activity before it is built.
        Class<? extends Activity> activityClass =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so the layout is in place
        // before it is printed.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("Screen: " + activityClass.getSimpleName() + " (" + activity.getTitle()
                + ")");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped along with all of its children, so the
        // outline shows only what is on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // The id is printed by its resource entry name instead of its number, which keeps the
            // output readable.
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The drawable's intrinsic size is printed, which need not match the size the view
            // draws it at.
            line.append(" image ").append(((ImageView) view).getDrawable().getIntrinsicWidth())
                    .append('x').append(((ImageView) view).getDrawable().getIntrinsicHeight());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level down adds two spaces to the indent, so nesting shows in the printed
                // output.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
