/*
 * Starts TestServer, then builds the activity named in the package manager's launch intent, as a
 * real launch would. It waits until that activity starts its successor, builds the successor from
 * the recorded intent and prints the visible view tree of its window. Robolectric only records the
 * intents an activity starts, so the second screen has to be built by hand from the recorded
 * intent.
 */
package com.renvovia.mhpsebseva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README: ./start): the stand-in server, then the manifest's launcher activity as Android
 * starts it; after the version check it prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        // The class is read from the launch intent rather than named here, so the run follows
        // whichever activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The peek leaves the intent queued, so the following getNextStartedActivity can still
        // take it.
        TestServer.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth first and prints one line for each visible field, button, non-empty
     * text or card; a hidden view is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are tested before TextView because both extend it; in the other
        // order they would print as plain text.
        if (view instanceof EditText) {
            System.out.println(indent + "[field] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            System.out.println(indent + "[button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof CardView) {
            System.out.println(indent + "[card]");
            // Only a card deepens the indent, by two spaces for each level of nested cards; other
            // groups pass on their parent's indent.
            indent += "  ";
        }
        // A CardView is also a ViewGroup, so after its own line it falls through to here and its
        // children are printed.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
