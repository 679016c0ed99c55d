/*
 * Runs once at process start: it brings up the native media and audio layers through RTSPSession,
 * creates the TankSDK instance, seeds the database when it holds no servers, then loads the
 * bundled recorder model list into it. The static block loads the native library before onCreate
 * can run.
 */
package com.melmetec.secureguardclient;

import android.app.Application;

import com.melmetec.secureguardclient.Comm.TankSDK;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Lib.RTSPSession;

import java.io.InputStream;
import java.util.Scanner;

public final class SGCApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        RTSPSession.initFFMPEG();
        RTSPSession.initAudioPlayer();
        TankSDK.createInstance(this);
        DBHelperV2 dbhelper = DBHelperV2.getInstance(this);
        if (dbhelper != null && dbhelper._lstServers.size() == 0)
            dbhelper.initialize();
        // The recorder models offered when adding a recorder ship with the app.
        try (InputStream isTypes = getAssets().open("recorders.json")) {
            // The \A delimiter makes Scanner return the whole asset as one token. An empty asset,
            // or a null dbhelper, throws here and ends in the catch below.
            dbhelper.parseDeviceInfoResp(Util.jsonObjectFromString(new Scanner(isTypes, "UTF-8").useDelimiter("\\A").next()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static {
        System.loadLibrary("native-lib");
    }
}
