/*
 * Parses the support list JSON into device entries. It expects a top-level devices array whose
 * objects each hold brand, devicename, a modelname array and a supportlist array.
 */
package com.sensetime.xrengine;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class XREngineSupportList {
    /**
     * Never null after FromJson, though it may be empty.
     */
    public ArrayList<DeviceInfoList> devices;
    public static XREngineSupportList FromJson(String szJson){
        XREngineSupportList instance = new XREngineSupportList();
        instance.devices = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(szJson);
            JSONArray devices = json.getJSONArray("devices");
            for(int i=0;i<devices.length();i++){
                JSONObject device = devices.getJSONObject(i);
                DeviceInfoList deviceInfoList = new DeviceInfoList();
                deviceInfoList.brand = device.getString("brand");
                deviceInfoList.devicename = device.getString("devicename");

                JSONArray modelNames = device.getJSONArray("modelname");
                deviceInfoList.modelname = new ArrayList<>();
                for (int j=0;j<modelNames.length();j++){
                    deviceInfoList.modelname.add(modelNames.getString(j));
                }

                JSONArray supportlists = device.getJSONArray("supportlist");
                deviceInfoList.supportlist = new ArrayList<>();
                for (int j=0;j<supportlists.length();j++){
                    deviceInfoList.supportlist.add(supportlists.getString(j));
                }
                // An entry is added only after all four fields have been read, so a device that
                // fails partway is never included.
                instance.devices.add(deviceInfoList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return instance;
    }
}
