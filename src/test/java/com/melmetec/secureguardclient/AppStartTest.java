/*
 * Robolectric tests that start the app through its launcher intent with no server stored and check
 * what the user sees. The first start lands on the add-server form; the menu then pushes About,
 * Help, Servers and Layouts over it, and both the header back button and system back pop one
 * screen at a time. After each click, idle runs the main looper so that fragment transactions
 * commit before the assertions.
 */
package com.melmetec.secureguardclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.melmetec.secureguardclient.Fragments.FragmentAbout;
import com.melmetec.secureguardclient.Fragments.FragmentHelp;
import com.melmetec.secureguardclient.Fragments.FragmentLayoutList;
import com.melmetec.secureguardclient.Fragments.FragmentServerAddEdit;
import com.melmetec.secureguardclient.Fragments.FragmentServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {
    @Test
    public void firstStartShowsWelcomeAddServerForm() {
        launch();
        // With no server stored, onCreate opens the add form as the first screen.
        assertTrue(shown() instanceof FragmentServerAddEdit);
        assertEquals("Welcome", text(shown().requireView(), R.id.lblHeading));
    }

    @Test
    public void aboutShowsVersionAndBackReturns() {
        ActivityStreamView activity = launch();
        shadowOf(activity).clickMenuItem(R.id.mnuAbout);
        idle();
        assertTrue(shown() instanceof FragmentAbout);
        // The version text must match this exact string.
        assertEquals("1.7.0.20220401", text(shown().requireView(), R.id.txtVersion));

        // The header back button pops About, which uncovers the add form, since the form was the
        // first entry pushed.
        shown().requireView().findViewById(R.id.btnHdrLeft).performClick();
        idle();
        assertTrue(shown() instanceof FragmentServerAddEdit);
    }

    @Test
    public void helpLoadsBundledPage() {
        ActivityStreamView activity = launch();
        shadowOf(activity).clickMenuItem(R.id.mnuHelp);
        idle();
        assertTrue(shown() instanceof FragmentHelp);
        WebView web = shown().requireView().findViewById(R.id.webvwHelp);
        // Help loads its page from the app's bundled assets.
        assertEquals("file:///android_asset/html/about.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Help", text(shown().requireView(), R.id.txtHdrTitle));
    }

    @Test
    public void serversAndLayoutsOpenFromMenuAndBackReturns() throws Exception {
        ActivityStreamView activity = launch();
        shadowOf(activity).clickMenuItem(R.id.mnuServers);
        idle();
        assertTrue(shown() instanceof FragmentServerList);
        assertEquals("Servers", text(shown().requireView(), R.id.txtHdrTitle));

        // Layouts is pushed over Servers, so the stack holds the form, Servers and Layouts.
        shadowOf(activity).clickMenuItem(R.id.mnuLayouts);
        idle();
        assertTrue(shown() instanceof FragmentLayoutList);
        assertEquals("Layouts", text(shown().requireView(), R.id.txtHdrTitle));

        // System back pops Layouts and shows Servers again; the header back button then pops
        // Servers, which leaves the form.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shown() instanceof FragmentServerList);
        shown().requireView().findViewById(R.id.btnHdrLeft).performClick();
        idle();
        assertTrue(shown() instanceof FragmentServerAddEdit);
    }
}
