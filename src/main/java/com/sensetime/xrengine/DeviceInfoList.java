/*
 * Holds one device entry parsed from the support list JSON.
 */
package com.sensetime.xrengine;

import java.util.ArrayList;

class DeviceInfoList {
    public String brand;
    public String devicename;
    public ArrayList<String> modelname;
    public ArrayList<String> supportlist;
}
