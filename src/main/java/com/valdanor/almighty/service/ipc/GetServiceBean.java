/*
 * Carries a framework process name and a service id across processes by writing them to a Parcel
 * and reading them back.
 */
package com.valdanor.almighty.service.ipc;

import android.os.Parcel;

import cc.suitalk.ipcinvoker.f.f;

public class GetServiceBean implements f {

    private String frameworkProcessName;
    private String serviceId;

    /**
     * Leaves both fields null until readFromParcel fills them.
     */
    public GetServiceBean() {
    }

    public GetServiceBean(String frameworkProcessName, String serviceId) {
        this.frameworkProcessName = frameworkProcessName;
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    @Override
    public String toString() {
        return "GetServiceBean{" +
                "frameworkProcessName='" + frameworkProcessName + '\'' +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out) {
        // Write order must match the read order below; swapping either pair would swap the two
        // values on the receiving side.
        out.writeString(this.frameworkProcessName);
        out.writeString(this.serviceId);
    }

    @Override
    public void readFromParcel(Parcel in) {
        this.frameworkProcessName = in.readString();
        this.serviceId = in.readString();
    }
}
