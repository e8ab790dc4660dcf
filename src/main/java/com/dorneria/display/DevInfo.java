/*
 * Mutable record for one device: its type, name, address, login port and credentials, a login
 * handle, two online flags, a camera count and a table of camera descriptions. Nothing here keeps
 * TotalCamNum in step with the description array, so callers must keep both current.
 */
package com.dorneria.display;

import com.mm.android.avnetsdk.param.AV_HANDLE;

public class DevInfo {
    /**
     * Length of the default description array only; setCameraDesList can install an array of
     * another length.
     */
    public static final int MAX_CAMERA_NUM = 64;
    @SuppressWarnings("unused")
    private static final String logtag = "DevInfo";

    private String DevType = "";
    private String DeviceName = "";
    private String IpAddress = "";
    private int LoginPort = 0;
    private String UserName = "";
    private String Password = "";

    /**
     * Null until setDh_log_handle stores a handle.
     */
    private AV_HANDLE dh_log_handle = null;

    /**
     * Two independent flags, both false at first; no code here derives one from the other.
     */
    private boolean R_OnlineStatus = false;
    private boolean B_OnlineStatus = false;

    private int TotalCamNum = 0;
    /**
     * Every slot starts null until a caller fills it.
     */
    private String[] CameraDesList = new String[MAX_CAMERA_NUM];

    public DevInfo() {
    }

    public String getDevType() {
        return DevType;
    }

    public void setDevType(String devType) {
        DevType = devType;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getIpAddress() {
        return IpAddress;
    }

    public void setIpAddress(String ipAddress) {
        IpAddress = ipAddress;
    }

    public int getLoginPort() {
        return LoginPort;
    }

    public void setLoginPort(int loginPort) {
        LoginPort = loginPort;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public boolean isR_OnlineStatus() {
        return R_OnlineStatus;
    }

    public void setR_OnlineStatus(boolean r_OnlineStatus) {
        R_OnlineStatus = r_OnlineStatus;
    }

    public boolean isB_OnlineStatus() {
        return B_OnlineStatus;
    }

    public void setB_OnlineStatus(boolean b_OnlineStatus) {
        B_OnlineStatus = b_OnlineStatus;
    }

    public int getTotalCamNum() {
        return TotalCamNum;
    }

    public void setTotalCamNum(int totalCamNum) {
        TotalCamNum = totalCamNum;
    }

    /**
     * Returns the stored array itself, so writes into it change this object's descriptions.
     */
    public String[] getCameraDesList() {
        return CameraDesList;
    }

    public void setCameraDesList(String[] cameraDesList) {
        CameraDesList = cameraDesList;
    }

    public AV_HANDLE getDh_log_handle() {
        return dh_log_handle;
    }

    public void setDh_log_handle(AV_HANDLE dh_log_handle) {
        this.dh_log_handle = dh_log_handle;
    }
}
