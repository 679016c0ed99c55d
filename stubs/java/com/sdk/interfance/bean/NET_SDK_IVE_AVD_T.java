// Stand-in for the recorder maker's P2P SDK (not served): an alarm record the callback names; the
// stand-in raises no alarms.
package com.sdk.interfance.bean;

public final class NET_SDK_IVE_AVD_T {
}
