// Stand-in for the recorder maker's P2P SDK (not served): one recording found by a search.
package com.sdk.interfance;

import java.util.Date;

public final class NET_SDK_REC_FILE {
    public Date startTime;
    public Date stopTime;
    int dwRecType;

    public int getDwRecType() {
        return dwRecType;
    }
}
