/*
 * Checks the first start of the main activity: the toolbar shows the app title and a menu button,
 * the WebView is visible and loads the portal's start page, and destroying the activity marks it
 * destroyed and drops its WebView.
 */
package ru.calrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class StartTest extends AppHarness {
    @Test
    public void startsShowsToolbarLoadsStartPageAndStops() {
        List<String> shown = new ArrayList<>();
        // Only visible text views are collected, so a title view that is present but hidden would
        // not count.
        for (TextView text : find(activity.toolbar, TextView.class)) if (text.isShown()) shown.add(text.getText().toString());
        assertTrue(shown.contains("Lingo Campus"));
        assertTrue(find(activity.toolbar, Button.class).get(0).getText().toString().equals("⋮"));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals("https://learning-portal.example/mobile/start", shadowOf(activity.webView).getLastLoadedUrl());

        controller.pause().stop().destroy();
        assertTrue(activity.destroyed);
        assertEquals(null, activity.webView);
    }
}
