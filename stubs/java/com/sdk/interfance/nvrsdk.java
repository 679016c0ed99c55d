// Stand-in for the recorder maker's P2P SDK (not served): the SDK object TankSDK and TankSession
// call, with only those members. It stands in for the devices behind the maker's relay: it answers
// from a device table in the JSON file that the system property tank.sdk.devices names (serial,
// user, password, channel names, recordings with start, stop and type). No network, no video:
// play and talk calls hand out handles, search calls walk the table, PTZ calls are recorded.
package com.sdk.interfance;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public final class nvrsdk {
    public static final String DEVICES_SETTING = "tank.sdk.devices";
    static final int ERR_USER_OR_PASSWORD = 1, ERR_NO_DEVICE = 2, ERR_NOT_LOGGED_IN = 3, ERR_NO_CHANNEL = 4;
    private static final int CONFIG_DATE_TIME = 259, CONFIG_DAYLIGHT = 260;
    private static final int REC_SCHEDULE = 0x2, REC_MOTION = 0x4, REC_OTHER = 0x1;

    private static nvrsdk _instance;
    private final Map<Integer, JSONObject> _users = new HashMap<>();
    private final Map<Long, Integer> _handles = new HashMap<>();
    private final Map<Long, Iterator<NET_SDK_REC_FILE>> _finds = new HashMap<>();
    private final List<String> _ptzCalls = Collections.synchronizedList(new ArrayList<>());
    private int _nextUser = 1;
    private long _nextHandle = 1;
    private int _lastError;

    public static synchronized nvrsdk getInstance(Context context) {
        if (_instance == null)
            _instance = new nvrsdk();
        return _instance;
    }

    public void SetCallback(NVRSDKCallback callback) {
        // The stand-in streams nothing, so it never calls back.
    }

    public synchronized int GetLastError() {
        return _lastError;
    }

    /** The PTZ commands received, as "PTZControl handle command speed" or "PTZPreset ...". */
    public List<String> getPtzCalls() {
        synchronized (_ptzCalls) {
            return new ArrayList<>(_ptzCalls);
        }
    }

    public synchronized Integer LoginEx(String server, int port, String user, String password, int loginType, String serial, boolean wifi) {
        JSONArray devices;
        try {
            devices = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty(DEVICES_SETTING, ""))),
                    StandardCharsets.UTF_8)).getJSONArray("devices");
        } catch (Exception e) {
            _lastError = ERR_NO_DEVICE;
            return -1;
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device == null || !device.optString("serial").equalsIgnoreCase(serial))
                continue;
            if (!device.optString("user").equals(user) || !device.optString("password").equals(password)) {
                _lastError = ERR_USER_OR_PASSWORD;
                return -1;
            }
            int id = _nextUser++;
            _users.put(id, device);
            return id;
        }
        _lastError = ERR_NO_DEVICE;
        return -1;
    }

    public synchronized void Logout(int userId) {
        _users.remove(userId);
        _handles.values().removeIf(owner -> owner == userId);
    }

    public synchronized byte[] GetDeviceInfo(int userId) {
        JSONObject device = _users.get(userId);
        if (device == null) {
            _lastError = ERR_NOT_LOGGED_IN;
            return null;
        }
        return le(NET_SDK_DEVICEINFO.SIZE).putInt(device.optJSONArray("channels").length()).array();
    }

    /** One record for each channel that has a name, in channel order. */
    public synchronized byte[] GetCHDeviceStatus(int userId, int channel) {
        JSONObject device = _users.get(userId);
        if (device == null)
            return new byte[0];
        JSONArray names = device.optJSONArray("channels");
        ByteBuffer out = le(names.length() * SDKDefs.NET_SDK_CH_DEVICE_STATUS.GetStructSize());
        for (int i = 0; i < names.length(); i++) {
            byte[] name = names.optString(i, "").getBytes(StandardCharsets.US_ASCII);
            if (name.length == 0)
                continue;
            out.putInt(i);
            out.put(java.util.Arrays.copyOf(name, SDKDefs.NET_SDK_CH_DEVICE_STATUS.NAME_LEN));
        }
        return java.util.Arrays.copyOf(out.array(), out.position());
    }

    public synchronized byte[] GetDVRConfig(int userId, int item, int channel, int size, Integer error, boolean fromDevice) {
        JSONObject device = _users.get(userId);
        if (device == null)
            return null;
        if (item == CONFIG_DATE_TIME)
            return le(size).putInt(device.optInt("timeZone", 0)).array();
        if (item == CONFIG_DAYLIGHT)
            return le(size).putInt(device.optBoolean("daylight", false) ? 1 : 0).array();
        return null;
    }

    private long handle(int userId, int channel) {
        JSONObject device = _users.get(userId);
        if (device == null) {
            _lastError = ERR_NOT_LOGGED_IN;
            return -1;
        }
        if (channel < 0 || channel >= device.optJSONArray("channels").length()) {
            _lastError = ERR_NO_CHANNEL;
            return -1;
        }
        long handle = _nextHandle++;
        _handles.put(handle, userId);
        return handle;
    }

    public synchronized long LivePlay(int userId, int channel, int stream) {
        return handle(userId, channel);
    }

    public synchronized void StopLivePlay(long handle) {
        _handles.remove(handle);
    }

    public synchronized long PlayBackByTimeEx(int userId, int[] channels, int count, int[] start, int[] stop, boolean mainStream) {
        return count > 0 ? handle(userId, channels[0]) : -1;
    }

    public synchronized void PlayBackControl(long handle, int command, int speed) {
    }

    public synchronized void StopPlayBack(long handle) {
        _handles.remove(handle);
    }

    /** Talk opens on the logged-in user, whose id the app passes. */
    public synchronized long StartVoiceComMR(int userId, boolean mr) {
        return handle(userId, 0);
    }

    public synchronized void VoiceComSendData(long handle, byte[] data, int length) {
    }

    public synchronized void StopVoiceCom(long handle) {
        _handles.remove(handle);
    }

    public void PTZControl(long handle, int command, int speed) {
        _ptzCalls.add(String.format(Locale.US, "PTZControl %d %d %d", handle, command, speed));
    }

    public void PTZPreset(long handle, int command, int preset) {
        _ptzCalls.add(String.format(Locale.US, "PTZPreset %d %d %d", handle, command, preset));
    }

    /** The days (at midnight) that hold recordings on any channel, in order. */
    public synchronized long FindRecDate(int userId) {
        JSONObject device = _users.get(userId);
        if (device == null)
            return -1;
        TreeSet<Long> days = new TreeSet<>();
        for (NET_SDK_REC_FILE file : recordings(device, -1, Long.MIN_VALUE, Long.MAX_VALUE)) {
            Calendar day = Calendar.getInstance();
            day.setTime(file.startTime);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            days.add(day.getTimeInMillis());
        }
        List<NET_SDK_REC_FILE> found = new ArrayList<>();
        for (long day : days) {
            NET_SDK_REC_FILE file = new NET_SDK_REC_FILE();
            file.startTime = file.stopTime = new Date(day);
            found.add(file);
        }
        return find(found);
    }

    public synchronized NET_SDK_REC_FILE FindNextRecDate(long find) {
        return FindNextFile(find);
    }

    public synchronized void FindRecDateClose(long find) {
        _finds.remove(find);
    }

    /** Recordings of one channel (0-based) that overlap the span, in start order. */
    public synchronized long FindFile(int userId, int channel, int[] start, int[] stop) {
        JSONObject device = _users.get(userId);
        if (device == null)
            return -1;
        return find(recordings(device, channel, time(start), time(stop)));
    }

    public synchronized NET_SDK_REC_FILE FindNextFile(long find) {
        Iterator<NET_SDK_REC_FILE> it = _finds.get(find);
        return it != null && it.hasNext() ? it.next() : null;
    }

    public synchronized void FindClose(long find) {
        _finds.remove(find);
    }

    private long find(List<NET_SDK_REC_FILE> files) {
        long find = _nextHandle++;
        _finds.put(find, files.iterator());
        return find;
    }

    private static long time(int[] fields) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(fields[0] + 1900, fields[1], fields[2], fields[3], fields[4], fields[5]);
        return cal.getTimeInMillis();
    }

    private static List<NET_SDK_REC_FILE> recordings(JSONObject device, int channel, long from, long to) {
        List<NET_SDK_REC_FILE> files = new ArrayList<>();
        JSONArray recs = device.optJSONArray("recordings");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; recs != null && i < recs.length(); i++) {
            JSONObject rec = recs.optJSONObject(i);
            try {
                Date start = format.parse(rec.getString("start")), stop = format.parse(rec.getString("stop"));
                if ((channel >= 0 && rec.getInt("channel") - 1 != channel) || stop.getTime() < from || start.getTime() > to)
                    continue;
                NET_SDK_REC_FILE file = new NET_SDK_REC_FILE();
                file.startTime = start;
                file.stopTime = stop;
                String type = rec.optString("type");
                file.dwRecType = type.equals("schedule") ? REC_SCHEDULE : type.equals("motion") ? REC_MOTION : REC_OTHER;
                files.add(file);
            } catch (Exception e) {
                // an unreadable entry is not a recording
            }
        }
        files.sort((a, b) -> a.startTime.compareTo(b.startTime));
        return files;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
