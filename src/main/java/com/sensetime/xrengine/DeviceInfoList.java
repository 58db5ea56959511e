package com.sensetime.xrengine;

import java.util.ArrayList;

/**
 * One device entry from support.json; fields stay null until FromJson fills them.
 */
class DeviceInfoList {
    public String brand;
    public String devicename;
    public java.util.ArrayList<String> modelname;
    public java.util.ArrayList<String> supportlist;
}
