package com.melmetec.secureguardclient;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Database.ItemSite;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import recorderstandin.RecorderServer;

/**
 * Starts the app as a phone does, through its launcher intent, and resets the app's singletons
 * after each test, since Robolectric keeps static state between tests.
 */
public abstract class AppTestBase {
    static {
        // Android's HttpURLConnection is OkHttp's (its header 0 is a header, not the status line);
        // the host JVM's own differs, so the host hands HTTP to OkHttp as a phone does.
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM
        }
    }

    protected ActivityController<ActivityStreamView> controller;

    /** The recorders and DDNS resolver stand-in, running while a test class runs. */
    protected static RecorderServer recorders;

    @BeforeClass
    public static void startRecorders() throws Exception {
        recorders = new RecorderServer(Path.of("stubs/recorders/recorders.json"));
        recorders.start(80);
    }

    @AfterClass
    public static void stopRecorders() {
        recorders.stop();
    }

    protected ActivityStreamView launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        controller = Robolectric.buildActivity(ActivityStreamView.class, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    protected Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.flFragments);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected DBHelperV2 db() {
        return DBHelperV2.getInstance(controller.get());
    }

    protected void type(int id, String text) {
        ((EditText) shown().requireView().findViewById(id)).setText(text);
    }

    protected void click(int id) {
        shown().requireView().findViewById(id).performClick();
        idle();
    }

    protected void pickRow(String tag, int listId, String row) {
        DialogFragment dlg = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = dlg.requireView().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(row)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Fills the add form as a user does: site type through its dialogs, then the fields. */
    protected void fillServer(String name, String siteType, String model, String user, String password, String port) {
        type(R.id.edtFriendlyName, name);
        click(R.id.btnSiteType);
        pickRow("DLG_SITETYPE", R.id.lvSiteTypes, siteType);
        if (model != null)
            pickRow("DLG_RCDRTYPE", R.id.lvRecorderTypes, model);
        type(R.id.edtIPAddr, "127.0.0.1");
        type(R.id.edtUserName, user);
        type(R.id.edtPassword, password);
        type(R.id.edtPort, port);
    }

    protected AlertDialog alert() {
        Dialog dlg = ShadowDialog.getLatestDialog();
        return dlg instanceof AlertDialog && dlg.isShowing() ? (AlertDialog) dlg : null;
    }

    protected String alertMessage() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Stores a SecureGuard server with the given sites, each with that many channels, as a probe
     * would; its address and login are the Office recorder's of the stand-in.
     */
    protected ItemServer storeServer(String name, int... channelsPerSite) throws Exception {
        DBHelperV2 db = DBHelperV2.getInstance(RuntimeEnvironment.getApplication());
        ItemServer server = recorder(name, 1, 18082, "admin", "office1");
        server.iMediaPort = 18082;
        db.addServer(server);
        db.updateServerSites(server, sites(name, channelsPerSite));
        return server;
    }

    /** A SecureGuard server's site list as it answers it: sites 1, 2, ... with that many channels. */
    protected static JSONObject sites(String name, int... channelsPerSite) throws Exception {
        JSONArray sites = new JSONArray();
        for (int s = 0; s < channelsPerSite.length; s++) {
            JSONArray names = new JSONArray();
            for (int c = 1; c <= channelsPerSite[s]; c++)
                names.put(new JSONObject().put("channel", c).put("name", name + " " + (s + 1) + "-" + c));
            sites.put(new JSONObject().put("siteid", s + 1).put("name", "Site" + (s + 1))
                    .put("channels", channelsPerSite[s]).put("channelnames", names));
        }
        return new JSONObject().put("sites", sites);
    }

    /** Stores a layout of the given servers' channels, in that order. */
    protected static ItemLayout storeLayout(String name, ItemChannel... channels) {
        DBHelperV2 db = DBHelperV2.getInstance(RuntimeEnvironment.getApplication());
        ItemLayout layout = new ItemLayout();
        layout.strName = name;
        int seq = 0;
        for (ItemChannel chan : channels) {
            ItemChannel copy = chan.copyForLayout(db);
            copy.iSequence = ++seq;
            layout.lstChannels.add(copy);
        }
        db.addLayout(layout);
        return layout;
    }

    protected static ItemChannel chan(ItemServer server, int site, int channel) {
        for (ItemSite itmSite : server.lstSites)
            if (itmSite.iSiteID == site)
                return itmSite.lstChannels.get(channel - 1);
        throw new AssertionError();
    }

    /** The host's part: each frame's surface is created through its holder callbacks. */
    protected List<ChannelSurfaceView> createSurfaces() {
        List<ChannelSurfaceView> views = new ArrayList<>();
        collect(controller.get().findViewById(R.id.llStreams), views);
        for (ChannelSurfaceView view : views) {
            ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                private final Surface surface = new Surface(new SurfaceTexture(0));

                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(holder);
        }
        idle();
        return views;
    }

    private static void collect(View view, List<ChannelSurfaceView> out) {
        if (view instanceof ChannelSurfaceView)
            out.add((ChannelSurfaceView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** A recorder on the stand-in's address with its login, not yet stored. */
    protected static ItemServer recorder(String name, int type, int port, String user, String password) {
        ItemServer server = new ItemServer();
        server.strName = name;
        server.eType = type;
        server.strAddr = "127.0.0.1";
        server.iAPIPort = port;
        server.strUser = user;
        server.strPW = password;
        return server;
    }

    /** The Tank recorder of the SDK stand-in's table, reached by its serial (QR code). */
    protected static ItemServer tankByQr() {
        ItemServer server = recorder("Shop", 5, 80, "admin", "tank5");
        server.fUseQRCode = true;
        server.strQRCode = "TK2023A0001";
        return server;
    }

    /** Stores the recorder with one site of the named channels, numbered from 1. */
    protected static ItemServer storeRecorder(ItemServer server, String... channels) {
        DBHelperV2 db = DBHelperV2.getInstance(RuntimeEnvironment.getApplication());
        db.addServer(server);
        ItemSite site = server.createSingleSite();
        site.iChannels = channels.length;
        for (String name : channels) {
            ItemChannel chan = new ItemChannel();
            chan.lSrvrRow = server.lSrvrRow;
            chan.iSiteID = site.iSiteID;
            chan.iChannel = site.lstChannels.size() + 1;
            chan.iStream = 2;
            chan.strName = name;
            site.lstChannels.add(chan);
        }
        db.addSite(site);
        return server;
    }

    @After
    public void resetSingletons() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        Field instance = DBHelperV2.class.getDeclaredField("_sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
