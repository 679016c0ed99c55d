/*
 * Drives the app through the AppTestBase helpers to check adding servers. Each add test fills the
 * server form, saves it, waits for FragmentAutoLayouts and reads the stored server back from
 * DBHelperV2 to check sites, channels, ports and layouts. Other tests cover the order of the
 * form's checks, the address and password widgets, and DDNS lookup both at save and at the next
 * start. Sync and delete are checked for lasting effect: the singletons are reset and the database
 * is reloaded before the final asserts.
 */
package com.melmetec.secureguardclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Database.ItemSite;
import com.melmetec.secureguardclient.Dialogs.DialogEnterMediaPort;
import com.melmetec.secureguardclient.Fragments.FragmentAutoLayouts;
import com.melmetec.secureguardclient.Fragments.FragmentServerAddEdit;
import com.melmetec.secureguardclient.Fragments.FragmentServerList;
import com.melmetec.secureguardclient.Fragments.FragmentSiteList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;


@RunWith(RobolectricTestRunner.class)
public class ServersTest extends AppTestBase {
    @Test
    public void secureGuardServerStoresSitesAndOffersLayouts() throws Exception {
        launch();
        fillServer("Office", "SecureGuard", null, "admin", "office1", "18082");
        click(R.id.btnSave);
        // FragmentAutoLayouts appears only after the save and probe have finished, so database
        // checks must wait for it.
        waitUntil(() -> shown() instanceof FragmentAutoLayouts);

        ItemServer server = db().getServerByName("Office");
        assertEquals(2, server.lstSites.size());
        assertEquals("Lobby", server.lstSites.get(0).strName);
        assertEquals("Desk", server.lstSites.get(0).lstChannels.get(1).strName);
        // The Lobby listens but cannot talk back.
        long door = server.lstSites.get(0).lstChannels.get(0).lOptions;
        // Masking with ChOpt_Capabilities keeps non-capability option bits out of the comparison.
        assertEquals(G.ChOpt_HasAudioIn | G.ChOpt_HasPTZ, door & G.ChOpt_Capabilities);
        assertEquals(1, server.lstSites.get(1).lstChannels.size());
        ListView layouts = shown().requireView().findViewById(R.id.lvAutoLayouts);
        // One suggested layout per site, so the two sites give two rows.
        assertEquals(2, layouts.getAdapter().getCount());

        click(R.id.btnContinue);
        // Continue stores the suggested layouts. A layout is named "server: site", and each of its
        // channels joins server, site and channel with colons.
        assertEquals(2, db()._lstLayouts.size());
        assertEquals("Office:Lobby:Desk", db().getLayoutByName("Office: Lobby").lstChannels.get(1).strName);
    }

    @Test
    public void jennyAndDukeRecordersStoreNamedChannels() throws Exception {
        launch();
        fillServer("Warehouse", "Recorder", "Jenny NVR", "admin", "jenny7", "18070");
        click(R.id.btnSave);
        waitUntil(() -> shown() instanceof FragmentAutoLayouts);
        ItemServer jenny = db().getServerByName("Warehouse");
        assertEquals(7, jenny.eType);
        assertEquals(8554, jenny.iMediaPort);
        assertEquals("Dock", jenny.lstSites.get(0).lstChannels.get(2).strName);
        click(R.id.btnContinue);

        // The second server is added from the server list through the header's right button.
        shadowOf(controller.get()).clickMenuItem(R.id.mnuServers);
        idle();
        click(R.id.btnHdrRight);
        fillServer("Garage", "Recorder", "Duke DVR", "admin", "duke6", "18060");
        click(R.id.btnSave);
        waitUntil(() -> shown() instanceof FragmentAutoLayouts);
        ItemServer duke = db().getServerByName("Garage");
        assertEquals(6, duke.eType);
        // The Duke media port comes from the RTSP Port line, as in the parser tests.
        assertEquals(10554, duke.iMediaPort);
        assertEquals(2, duke.lstSites.get(0).lstChannels.size());
        assertEquals("Parking", duke.lstSites.get(0).lstChannels.get(1).strName);
    }

    @Test
    public void wrongPasswordShowsAuthError() throws Exception {
        launch();
        fillServer("Office", "SecureGuard", null, "admin", "wrong", "18082");
        click(R.id.btnSave);
        waitUntil(() -> alert() != null);
        // Bad credentials show err_auth_failed. The server is still stored, but it has no sites.
        assertEquals(controller.get().getString(R.string.err_auth_failed), alertMessage());
        assertEquals(0, db().getServerByName("Office").lstSites.size());
    }

    @Test
    public void emptyNameShowsItsError() {
        launch();
        fillServer("", "SecureGuard", null, "admin", "office1", "18082");
        click(R.id.btnSave);
        assertEquals(controller.get().getString(R.string.err_friendly_name_req), alertMessage());
        // A failed check stores nothing.
        assertEquals(0, db()._lstServers.size());
    }

    @Test
    public void fieldChecksReportTheFirstMissingFieldInOrder() {
        launch();
        String[][] steps = {
                {"edtFriendlyName", "Office", "err_ddns_name_req"},
                {"edtDDNSName", "bad name", "err_user_name_req"},
                {"edtUserName", "admin", "err_password_req"},
                {"edtPassword", "office1", "err_invalid_ddns_name"},
        };
        click(R.id.btnSiteType);
        pickRow("DLG_SITETYPE", R.id.lvSiteTypes, "Recorder");
        pickRow("DLG_RCDRTYPE", R.id.lvRecorderTypes, "Jenny NVR");
        click(R.id.chkUseDDNS);
        click(R.id.btnSave);
        assertEquals(controller.get().getString(R.string.err_friendly_name_req), alertMessage());
        for (String[] step : steps) {
            alert().dismiss();
            // getIdentifier turns the id and string names in the table into resource ids at run
            // time.
            type(controller.get().getResources().getIdentifier(step[0], "id", controller.get().getPackageName()), step[1]);
            click(R.id.btnSave);
            int msg = controller.get().getResources().getIdentifier(step[2], "string", controller.get().getPackageName());
            assertEquals(controller.get().getString(msg), alertMessage());
        }
        alert().dismiss();
        // Unticking DDNS switches the required address from the DDNS name to the IP address.
        click(R.id.chkUseDDNS);
        click(R.id.btnSave);
        assertEquals(controller.get().getString(R.string.err_ip_address_req), alertMessage());
        alert().dismiss();
        type(R.id.edtIPAddr, "127.0.0.1");
        type(R.id.edtDDNSName, "");
        type(R.id.edtPort, "080");
        click(R.id.btnSave);
        // The port text "080" fails with err_invalid_port after the address checks have passed.
        assertEquals(controller.get().getString(R.string.err_invalid_port), alertMessage());
        assertEquals(0, db()._lstServers.size());
    }

    @Test
    public void addressFieldAddsDotsAndEyeShowsPasswordWhileHeld() {
        launch();
        EditText addr = shown().requireView().findViewById(R.id.edtIPAddr);
        // Characters are appended one at a time so the field formats on each keystroke. For
        // example, 1921681 becomes 192.168.1.
        for (char c : "1921681".toCharArray())
            addr.append(String.valueOf(c));
        assertEquals("192.168.1", addr.getText().toString());

        EditText password = shown().requireView().findViewById(R.id.edtPassword);
        password.setText("secret");
        View eye = shown().requireView().findViewById(R.id.btnShowPW);
        // Holding the eye button clears the transformation, which shows the password. Releasing it
        // restores PasswordTransformationMethod.
        eye.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNull(password.getTransformationMethod());
        eye.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
    }

    @Test
    public void ddnsNameResolvesThenProbes() throws Exception {
        launch();
        fillServer("Office", "SecureGuard", null, "admin", "office1", "1");
        click(R.id.chkUseDDNS);
        type(R.id.edtDDNSName, "office");
        click(R.id.btnSave);
        waitUntil(() -> shown() instanceof FragmentAutoLayouts);
        ItemServer server = db().getServerByName("Office");
        assertEquals("127.0.0.1", server.strAddr);
        assertEquals(18082, server.iAPIPort);
        assertEquals(2, server.lstSites.size());

        // At the next start the stored DDNS name is looked up again.
        server.strAddr = "0.0.0.0";
        db().updateServerAddressAndType(server);
        resetSingletons();
        DBHelperV2.getInstance(RuntimeEnvironment.getApplication()).initialize();
        ItemServer reloaded = DBHelperV2.getInstance(RuntimeEnvironment.getApplication()).getServerByName("Office");
        assertEquals("0.0.0.0", reloaded.strAddr);
        waitUntil(() -> reloaded.lResolved > 0);
        assertEquals("127.0.0.1", reloaded.strAddr);
    }

    @Test
    public void tankWithoutRtspPortShowsMediaPortNotice() throws Exception {
        launch();
        fillServer("Store", "Recorder", "Tank NVR", "admin", "tank5", "18050");
        click(R.id.btnSave);
        waitUntil(() -> shown() instanceof FragmentAutoLayouts);
        // The Tank probe gives no RTSP port, so DialogEnterMediaPort is shown and the media port
        // stays 554.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DialogEnterMediaPort));
        ItemServer tank = db().getServerByName("Store");
        assertEquals(554, tank.iMediaPort);
        ItemSite site = tank.lstSites.get(0);
        assertEquals("Stairs", site.lstChannels.get(1).strName);
        // A channel without a device name keeps the default "Ch 3".
        assertEquals("Ch 3", site.lstChannels.get(2).strName);
    }

    @Test
    public void syncDropsASiteGoneFromTheServerWithItsLayoutsAlsoAfterRestart() throws Exception {
        ItemServer office = storeServer("Office", 2, 1);
        storeLayout("Yard", chan(office, 2, 1));
        DBHelperV2 db = DBHelperV2.getInstance(RuntimeEnvironment.getApplication());
        // The second sync passes one site fewer than the first. The missing site takes the Yard
        // layout with it, and the reload checks that both removals were saved.
        db.updateServerSites(office, sites("Office", 2, 1));
        db.updateServerSites(office, sites("Office", 2));
        assertNull(db.getLayoutByName("Yard"));

        resetSingletons();
        DBHelperV2 reloaded = DBHelperV2.getInstance(RuntimeEnvironment.getApplication());
        reloaded.initialize();
        assertEquals(1, reloaded.getServerByName("Office").lstSites.size());
        assertNull(reloaded.getLayoutByName("Yard"));
    }

    @Test
    public void deleteWorksWhereTheLocaleWritesOtherDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // Under ar-EG, default-locale number formatting writes Arabic-Indic digits. Deleting must
        // still hit the stored row so that the reload does not bring the server back. The finally
        // block restores the locale for later tests.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            DBHelperV2.getInstance(RuntimeEnvironment.getApplication()).deleteServer(storeServer("Office", 1));
            resetSingletons();
            DBHelperV2 reloaded = DBHelperV2.getInstance(RuntimeEnvironment.getApplication());
            reloaded.initialize();
            assertNull(reloaded.getServerByName("Office"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void detailsListSitesAndDeleteRemovesServer() throws Exception {
        launch();
        fillServer("Office", "SecureGuard", null, "admin", "office1", "18082");
        click(R.id.btnSave);
        waitUntil(() -> shown() instanceof FragmentAutoLayouts);
        click(R.id.btnContinue);

        shadowOf(controller.get()).clickMenuItem(R.id.mnuServers);
        idle();
        ListView servers = shown().requireView().findViewById(R.id.lvServers);
        // Tapping a server row opens its site list, where rows are numbered, as in "2) Yard".
        shadowOf(servers).performItemClick(0);
        idle();
        assertTrue(shown() instanceof FragmentSiteList);
        assertEquals("Office", text(shown().requireView(), R.id.txtHdrTitle));
        ListView sites = shown().requireView().findViewById(R.id.lvSites);
        View row = sites.getAdapter().getView(1, null, sites);
        assertEquals("2) Yard", text(row, R.id.txtSiteName));

        // The right header button edits the server. Back returns to the site list, and the left
        // header button goes to the server list.
        click(R.id.btnHdrRight);
        assertTrue(shown() instanceof FragmentServerAddEdit);
        assertEquals("Office", text(shown().requireView(), R.id.edtFriendlyName));
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        click(R.id.btnHdrLeft);
        assertTrue(shown() instanceof FragmentServerList);

        // getMenuInfo is overridden to give position 0 without a real long press. Confirming the
        // prompt deletes the server and its layouts and empties the list.
        shown().onContextItemSelected(new RoboMenuItem(R.id.mnuItmServerDelete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        idle();
        assertEquals(controller.get().getString(R.string.msg_delete_server, "Office"), alertMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(db().getServerByName("Office"));
        assertEquals(0, db()._lstLayouts.size());
        assertEquals(0, ((ListView) shown().requireView().findViewById(R.id.lvServers)).getAdapter().getCount());
    }
}
