/*
 * Drives the layout screens under Robolectric: the layout list opened from the options menu, the
 * name dialog, the channel picker and the channel list, and checks each result both on screen and
 * through DBHelperV2. The private helpers find the newest name dialog, the list rows and a row's
 * position by layout name. The row helpers only work while the layout list fragment is the one
 * shown. The last test writes an old-format SQLite database before the application's onCreate
 * runs, then checks that its servers and layouts reach the new store and that the old file is
 * gone.
 */
package com.melmetec.secureguardclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Fragments.FragmentChannelList;
import com.melmetec.secureguardclient.Fragments.FragmentLayoutList;
import com.melmetec.secureguardclient.Fragments.FragmentServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest extends AppTestBase {
    /**
     * The newest dialog of any kind. Right after a layout is named, this is the channel picker, so
     * the tests read lvChannels and btnSave from it.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the name into the open name dialog (the newest one with a name field) and saves. */
    private void nameLayout(String name) {
        // Keeps the last showing dialog that has a name field, because an error alert opened on
        // top of it would otherwise be the newest. If no such dialog is open, named stays null and
        // the cast line throws.
        Dialog named = null;
        for (Dialog dlg : ShadowDialog.getShownDialogs())
            if (dlg.isShowing() && dlg.findViewById(R.id.edtLayoutName) != null)
                named = dlg;
        ((EditText) named.findViewById(R.id.edtLayoutName)).setText(name);
        // Saving posts its work to the main looper, so idle() runs it before the caller checks the
        // screen or the database.
        named.findViewById(R.id.btnSave).performClick();
        idle();
    }

    private ListView layoutRows() {
        // Read from the fragment shown at call time, so this fails unless the layout list is
        // showing.
        return shown().requireView().findViewById(R.id.lvLayouts);
    }

    /**
     * Linear, case-sensitive search over the adapter's ItemLayout rows. A missing name fails the
     * test with an AssertionError rather than returning -1.
     */
    private int position(String layout) {
        ListView list = layoutRows();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ItemLayout) list.getAdapter().getItem(i)).strName.equals(layout))
                return i;
        throw new AssertionError("no layout " + layout);
    }

    private View row(String layout) {
        ListView list = layoutRows();
        // Passing a null convertView makes the adapter build a fresh row, so clicks on its btnEdit
        // or btnFavorite reach the handlers the adapter sets on that row.
        return list.getAdapter().getView(position(layout), null, list);
    }

    /**
     * Keeps the channels' order, so list comparisons also check the sequence.
     */
    private static List<String> names(List<ItemChannel> channels) {
        List<String> names = new ArrayList<>();
        for (ItemChannel chan : channels)
            names.add(chan.strName);
        return names;
    }

    private void openLayouts() {
        // Goes through the activity's options menu, the same path as a user tap.
        shadowOf(controller.get()).clickMenuItem(R.id.mnuLayouts);
        idle();
    }

    @Test
    public void layoutsAreMadeRenamedStarredAndDeleted() throws Exception {
        storeServer("Alpha", 2);
        launch();
        openLayouts();

        click(R.id.btnHdrRight);
        nameLayout("  ");
        assertEquals(controller.get().getString(R.string.err_layout_name_req), alertMessage());
        alert().dismiss();
        nameLayout("Front");
        assertTrue(shown() instanceof FragmentChannelList);
        assertEquals("Front", ((Button) shown().requireView().findViewById(R.id.btnDropDown)).getText().toString());
        // The new layout has no channels, so the picker opened by itself.
        ListView picker = dialog().findViewById(R.id.lvChannels);
        // Row 0 of the picker is the server header, so row 1 is the first channel, Alpha 1-1.
        shadowOf(picker).performItemClick(1);
        dialog().findViewById(R.id.btnSave).performClick();
        idle();
        // Back returns from the channel list to the layout list, which the second creation starts
        // from.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idle();

        click(R.id.btnHdrRight);
        nameLayout("front");
        assertEquals(controller.get().getString(R.string.err_layout_exists), alertMessage());
        alert().dismiss();
        nameLayout("Back");
        // Row 2 is the second channel, Alpha 1-2, which later shows up under the name Rear.
        shadowOf((ListView) dialog().findViewById(R.id.lvChannels)).performItemClick(2);
        dialog().findViewById(R.id.btnSave).performClick();
        idle();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(2, layoutRows().getAdapter().getCount());

        // Editing reopens the name dialog for the row, and saving renames the stored layout: the
        // old name is no longer found.
        row("Back").findViewById(R.id.btnEdit).performClick();
        nameLayout("Rear");
        DBHelperV2 db = db();
        assertNull(db.getLayoutByName("Back"));
        assertEquals("Alpha:Site1:Alpha 1-2", db.getLayoutByName("Rear").lstChannels.get(0).strName);

        // Starring is exclusive. Starring Rear clears Front's star, and the starred name is
        // written to the startup-layout preference.
        row("Front").findViewById(R.id.btnFavorite).performClick();
        assertTrue(db.getLayoutByName("Front").fFavorite);
        row("Rear").findViewById(R.id.btnFavorite).performClick();
        assertTrue(db.getLayoutByName("Rear").fFavorite);
        assertFalse(db.getLayoutByName("Front").fFavorite);
        String startup = controller.get().getString(R.string.pref_startup_layout);
        assertEquals("Rear", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString(startup, ""));
        // The starred layout keeps its star under its new name.
        row("Rear").findViewById(R.id.btnEdit).performClick();
        nameLayout("Yard");
        // A null name returns the starred layout. assertSame shows the helper hands back the same
        // cached object for both lookups.
        assertSame(db.getLayoutByName("Yard"), db.getLayoutByName(null));
        assertEquals("Yard", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString(startup, ""));

        // The position is captured in an effectively final local because the anonymous
        // RoboMenuItem's getMenuInfo reads it later. The menu info carries no target view and uses
        // the position for both position and id.
        int front = position("Front");
        shown().onContextItemSelected(new RoboMenuItem(R.id.mnuItmLayoutDelete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, front, front);
            }
        });
        idle();
        // Deleting asks first with msg_delete_layout. Only the positive button removes the row and
        // the stored layout.
        assertEquals(controller.get().getString(R.string.msg_delete_layout, "Front"), alertMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, layoutRows().getAdapter().getCount());
        assertNull(db.getLayoutByName("Front"));
    }

    @Test
    public void pickerTakesChannelsFromTwoServersUpToSixteenInOrder() throws Exception {
        storeServer("Alpha", 8, 8);
        storeServer("Beta", 3);
        launch();
        openLayouts();
        click(R.id.btnHdrRight);
        nameLayout("Wall");

        ListView picker = dialog().findViewById(R.id.lvChannels);
        TextView count = dialog().findViewById(R.id.lblChanCount);
        // Rows: Alpha header, 16 Alpha channels, Beta header, 3 Beta channels.
        for (int pos = 20; pos >= 4; pos--) {
            if (pos != 17)
                shadowOf(picker).performItemClick(pos);
        }
        assertEquals(String.format(controller.get().getString(R.string.label_chans_selected), 16), count.getText().toString());
        View lastRow = picker.getAdapter().getView(3, null, picker);
        // Row 3, Alpha 1-3, was never clicked, so its check mark is hidden rather than gone.
        assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.icnCheck).getVisibility());
        dialog().findViewById(R.id.btnSave).performClick();
        idle();

        ItemLayout wall = db().getLayoutByName("Wall");
        assertEquals(16, wall.lstChannels.size());
        assertEquals("Alpha:Site1:Alpha 1-4", wall.lstChannels.get(0).strName);
        assertEquals("Beta:Site1:Beta 1-3", wall.lstChannels.get(15).strName);
        ListView shownChans = shown().requireView().findViewById(R.id.lvChans);
        assertEquals(16, shownChans.getAdapter().getCount());
        assertEquals(16, wall.lstChannels.get(15).iSequence);
    }

    @Test
    public void keptChannelsAreRenumberedAndReorderButtonToggles() throws Exception {
        storeServer("Alpha", 3);
        launch();
        openLayouts();
        click(R.id.btnHdrRight);
        nameLayout("Row");
        ListView picker = dialog().findViewById(R.id.lvChannels);
        for (int pos = 1; pos <= 3; pos++)
            shadowOf(picker).performItemClick(pos);
        dialog().findViewById(R.id.btnSave).performClick();
        idle();

        click(R.id.btnHdrRight);
        shadowOf((ListView) dialog().findViewById(R.id.lvChannels)).performItemClick(2);
        dialog().findViewById(R.id.btnSave).performClick();
        idle();
        ItemLayout row = db().getLayoutByName("Row");
        assertEquals(List.of(1, 2), List.of(row.lstChannels.get(0).iSequence, row.lstChannels.get(1).iSequence));
        assertTrue(names(row.lstChannels).get(1).endsWith("Alpha 1-3"));

        // Stored sequences survive a restart.
        resetSingletons();
        // After resetSingletons a new DBHelperV2 must be initialized before use. It reads back the
        // same channel names in the same order, so the sequences were stored, not only held in
        // memory.
        DBHelperV2 reloaded = DBHelperV2.getInstance(RuntimeEnvironment.getApplication());
        reloaded.initialize();
        assertEquals(names(row.lstChannels), names(reloaded.getLayoutByName("Row").lstChannels));

        launch();
        openLayouts();
        shadowOf(layoutRows()).performItemClick(0);
        idle();
        Button title = shown().requireView().findViewById(R.id.btnDropDown);
        // Index 2 of getCompoundDrawables is the right-hand drawable. One click swaps it, and a
        // second click brings back the very same object, which is checked by identity.
        Drawable before = title.getCompoundDrawables()[2];
        title.performClick();
        assertNotSame(before, title.getCompoundDrawables()[2]);
        title.performClick();
        assertTrue(before == title.getCompoundDrawables()[2]);
    }

    @Test
    public void oldDatabaseIsCopiedOnStartAndDeleted() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("SECURE_GUARD_DB_JSON"), null);
        old.setVersion(1);
        old.execSQL("create table TB_SERVERDATA (COLUM_IP text, COLUM_DATA text)");
        old.execSQL("create table TB_LAYOUT_DATA (COLUM_LAYOUT_ID integer, COLUM_LAYOUT_DATA text)");
        // Depot lists channel 2 before channel 1, and the test later expects the names A, B, so
        // the copy orders channels by channel number. Annex's ip is a host name rather than a
        // dotted address.
        String[] servers = {
                "{\"ip\":\"10.0.0.5\",\"name\":\"Depot\",\"user\":\"u\",\"pwd\":\"p\",\"port\":7314,\"sites\":[{\"siteid\":1,"
                        + "\"name\":\"Dock\",\"channels\":2,\"streams\":2,\"channelnames\":[{\"channel\":2,\"name\":\"B\"},{\"channel\":1,\"name\":\"A\"}]}]}",
                "{\"ip\":\"depot.dyn\",\"name\":\"Annex\",\"user\":\"u\",\"pwd\":\"p\",\"port\":7314,\"sites\":[{\"siteid\":1,"
                        + "\"name\":\"Hall\",\"channels\":1,\"streams\":1,\"channelnames\":[{\"channel\":1,\"name\":\"H\"}]}]}"};
        for (String server : servers) {
            ContentValues row = new ContentValues();
            row.put("COLUM_DATA", server);
            old.insert("TB_SERVERDATA", null, row);
        }
        // Only Main has favorite true, and its channels refer to their servers through
        // relatedServerIP.
        String[] layouts = {
                "{\"name\":\"Lot\",\"favorite\":false,\"lchannels\":[{\"channel\":1,\"cameraName\":\"Dock:1\",\"name\":\"A\",\"stream\":2,\"relatedServerIP\":\"10.0.0.5\"}]}",
                "{\"name\":\"Main\",\"favorite\":true,\"lchannels\":[{\"channel\":1,\"cameraName\":\"Hall\",\"name\":\"H\",\"stream\":1,\"relatedServerIP\":\"depot.dyn\"},"
                        + "{\"channel\":2,\"cameraName\":\"Dock\",\"name\":\"B\",\"stream\":2,\"relatedServerIP\":\"10.0.0.5\"}]}"};
        for (int i = 0; i < layouts.length; i++) {
            ContentValues row = new ContentValues();
            row.put("COLUM_LAYOUT_ID", i);
            row.put("COLUM_LAYOUT_DATA", layouts[i]);
            old.insert("TB_LAYOUT_DATA", null, row);
        }
        old.close();

        // The app starts again with the old database present.
        resetSingletons();
        ((SGCApplication) app).onCreate();
        // The old database is removed by the time onCreate returns.
        assertFalse(List.of(app.databaseList()).contains("SECURE_GUARD_DB_JSON"));

        launch();
        // No menu fragment is shown on start after the copy.
        assertNull(shown());
        DBHelperV2 db = db();
        ItemServer annex = db.getServerByName("Annex");
        // A host name in the old ip field becomes a DDNS setting with the name kept in strDDNS.
        assertTrue(annex.fUseDDNS);
        assertEquals("depot.dyn", annex.strDDNS);
        assertEquals(List.of("A", "B"), names(db.getServerByName("Depot").lstSites.get(0).lstChannels));
        // The old favorite flag carries over, so Main is the starred layout that a null name
        // returns. Its channels keep the old list order H, B.
        ItemLayout main = db.getLayoutByName(null);
        assertEquals("Main", main.strName);
        assertEquals(List.of("H", "B"), names(main.lstChannels));

        // Both copied layouts and both copied servers appear in their list screens.
        openLayouts();
        assertTrue(shown() instanceof FragmentLayoutList);
        assertEquals(2, layoutRows().getAdapter().getCount());
        shadowOf(controller.get()).clickMenuItem(R.id.mnuServers);
        idle();
        assertTrue(shown() instanceof FragmentServerList);
        assertEquals(2, ((ListView) shown().requireView().findViewById(R.id.lvServers)).getAdapter().getCount());
    }
}
