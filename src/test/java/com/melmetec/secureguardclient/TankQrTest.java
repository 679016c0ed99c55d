/*
 * Tests Tank recorders reached by a serial number with the QR option instead of an address.
 * fillTank picks the site and recorder types through their dialogs, ticks the QR box and types
 * serial and credentials. Saving logs in and stores one site with the device's channel names.
 * Further tests cover editing a stored QR server, the login error, a repeat TankSession login that
 * renames channels in place, and reading a scanned code into the form.
 */
package com.melmetec.secureguardclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Database.ItemSite;
import com.melmetec.secureguardclient.Fragments.FragmentAutoLayouts;
import com.melmetec.secureguardclient.Fragments.FragmentServerAddEdit;
import com.melmetec.secureguardclient.Lib.TankSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TankQrTest extends AppTestBase {
    /**
     * The password is a parameter so that the same filling serves the good and the bad login.
     */
    private void fillTank(String password) {
        type(R.id.edtFriendlyName, "Shop");
        click(R.id.btnSiteType);
        pickRow("DLG_SITETYPE", R.id.lvSiteTypes, "Recorder");
        pickRow("DLG_RCDRTYPE", R.id.lvRecorderTypes, "Tank NVR");
        click(R.id.chkUseQR);
        type(R.id.edtBarcodeName, "TK2023A0001");
        type(R.id.edtUserName, "admin");
        type(R.id.edtPassword, password);
    }

    /**
     * Gathers channel names in list order so that a whole site can be compared with one List.of.
     */
    private static List<String> names(ItemSite site) {
        List<String> names = new ArrayList<>();
        for (ItemChannel chan : site.lstChannels)
            names.add(chan.strName);
        return names;
    }

    @Test
    public void tankBySerialGetsSiteWithDeviceChannelNames() throws Exception {
        launch();
        fillTank("tank5");
        // The serial field is shown once the QR box is ticked.
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.edtBarcodeName).getVisibility());
        click(R.id.btnSave);
        waitUntil(() -> shown() instanceof FragmentAutoLayouts);

        ItemServer server = db().getServerByName("Shop");
        assertTrue(server.fUseQRCode);
        assertEquals(1, server.lstSites.size());
        assertEquals(List.of("Hall", "Stairs", "IPCamera 3", "Roof"), names(server.lstSites.get(0)));
    }

    @Test
    public void editedQrServerShowsItsPortsAndSaves() throws Exception {
        storeRecorder(tankByQr(), "Hall");
        launch();
        shadowOf(controller.get()).clickMenuItem(R.id.mnuServers);
        idle();
        shadowOf((ListView) shown().requireView().findViewById(R.id.lvServers)).performItemClick(0);
        idle();
        click(R.id.btnHdrRight);
        // The stored API port 80 is shown, and saving after changing only the name raises no alert
        // and keeps port 80.
        assertEquals("80", text(shown().requireView(), R.id.edtPort));
        type(R.id.edtFriendlyName, "Shop 2");
        click(R.id.btnSave);
        assertNull(alert());
        assertEquals(80, db().getServerByName("Shop 2").iAPIPort);
    }

    @Test
    public void wrongPasswordShowsP2PLoginError() throws Exception {
        launch();
        fillTank("nope");
        click(R.id.btnSave);
        waitUntil(() -> alert() != null);
        // A failed serial login shows err_p2p_login_failed rather than err_auth_failed, and the
        // server is stored without sites.
        assertEquals(controller.get().getString(R.string.err_p2p_login_failed), alertMessage());
        assertEquals(0, db().getServerByName("Shop").lstSites.size());
    }

    @Test
    public void loginAgainRenamesChangedChannelsOfExistingSite() throws Exception {
        ActivityStreamView activity = launch();
        ItemServer server = storeRecorder(tankByQr(), "Old 1", "Old 2", "Old 3", "Old 4");
        ItemSite site = server.lstSites.get(0);

        TankSession session = server.getTankSession(activity);
        session.login(server);
        // The wait needs both a user id and the renamed channel, because the names change only
        // after the login.
        waitUntil(() -> session.getUserID() > 0 && names(site).contains("Roof"));
        // The identity check shows that the existing site object was updated rather than replaced.
        assertTrue(site == server.lstSites.get(0));
        assertEquals(List.of("Hall", "Stairs", "IPCamera 3", "Roof"), names(site));
    }

    @Test
    public void scannedCodeFillsSerialAndUserAndOtherCodesAreIgnored() {
        launch();
        FragmentServerAddEdit form = (FragmentServerAddEdit) shown();
        // A code without sn and user tags leaves the serial empty. A code with both tags fills the
        // serial and user fields.
        form.onBarcodeScan("https://example.invalid/device");
        assertEquals("", text(form.requireView(), R.id.edtBarcodeName));
        form.onBarcodeScan("<sn>TK2023A0001</sn><user>viewer</user>");
        assertEquals("TK2023A0001", text(form.requireView(), R.id.edtBarcodeName));
        assertEquals("viewer", text(form.requireView(), R.id.edtUserName));
    }
}
