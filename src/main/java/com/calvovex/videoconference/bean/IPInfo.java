/*
 * Carries five strings of a static network setup (address, netmask, gateway, two DNS servers)
 * between components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order. That shared order is what ties a written parcel to the object rebuilt
 * from it.
 */
package com.calvovex.videoconference.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The static Ethernet address a user entered: StaticIPInputActivity returns it as "ip_info".
 * An empty DNS 2 stays "".
 */
public class IPInfo implements Parcelable {
    private String ip;
    private String netmask;
    private String gateway;
    private String dns1;
    private String dns2;

    public IPInfo() {
    }

    /**
     * Must read in the exact order writeToParcel writes: ip, netmask, gateway, dns1, dns2.
     * Swapping two lines would silently swap those values.
     */
    protected IPInfo(Parcel in) {
        ip = in.readString();
        netmask = in.readString();
        gateway = in.readString();
        dns1 = in.readString();
        dns2 = in.readString();
    }

    /**
     * Lets Android rebuild the object from a parcel, for example out of an Intent extra.
     */
    public static final Creator<IPInfo> CREATOR = new Creator<IPInfo>() {
        @Override
        public IPInfo createFromParcel(Parcel in) {
            return new IPInfo(in);
        }

        @Override
        public IPInfo[] newArray(int size) {
            return new IPInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(netmask);
        dest.writeString(gateway);
        dest.writeString(dns1);
        dest.writeString(dns2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }
}
