/*
 * Carries update details (file and package names, label, icon, version name and code, retcode, an
 * int mustUpdate and a download url) and can be passed between Android components as a Parcelable.
 * writeToParcel writes nine values, and the Parcel constructor reads them back in the same
 * sequence. That shared order is the only thing tying each parcelled value to its field.
 */
package com.calvovex.videoconference.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateInfo implements Parcelable {

    private int retcode;
    private String fileName;
    private String packageName;
    private String label;
    private String icon;
    private String versionName;
    private int versionCode;
    private int mustUpdate;
    private String downLoadUrl;

    /**
     * Reads strictly in write order: five strings, then versionCode, retcode and mustUpdate, then
     * downLoadUrl. If one side changes the order or adds a field without the other, every later
     * value lands in the wrong field.
     */
    protected UpdateInfo(Parcel in) {
        fileName = in.readString();
        packageName = in.readString();
        label = in.readString();
        icon = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        retcode = in.readInt();
        mustUpdate = in.readInt();
        downLoadUrl=in.readString();
    }

    /**
     * The no-argument constructor lets code build an instance and fill it through setters.
     */
    public UpdateInfo(){

    }

    /**
     * Android looks up this field by the name CREATOR to rebuild instances; newArray returns an
     * array whose slots are all null.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public int getMustUpdate() {
        return mustUpdate;
    }

    public void setMustUpdate(int mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not used; all nine fields are written each time, in the order the Parcel
     * constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(packageName);
        dest.writeString(label);
        dest.writeString(icon);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeInt(retcode);
        dest.writeInt(mustUpdate);
        dest.writeString(downLoadUrl);
    }
}
