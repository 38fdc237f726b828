/*
 * Describes a service by a name, which serves as its id, and a label; both can be written to a
 * Parcel and rebuilt from one.
 */
package com.valdanor.almighty.service.parcel;

import android.os.Parcel;

import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.service.ServiceDescriptor;

/**
 * 可通过Parcel读写的服务描述
 */
public abstract class ParcelableService implements ServiceDescriptor
{
    /**
     * Not written to the Parcel, so a copy rebuilt from one has a null listener.
     */
    private AlmightyHost listener;
    protected String name;
    protected String label;
    public ParcelableService(String name)
    {
        this.name = name;
    }

    protected ParcelableService(Parcel in) {
        // Reads in the same order writeToParcel writes, name then label, so the two methods must
        // change together.
        name = in.readString();
        label = in.readString();
    }

    @Override
    public  void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(label);
    }

    @Override
    public int describeContents()
    {
        // Returning zero declares that the parcelled content holds no special objects such as file
        // descriptors.
        return 0;
    }

    public AlmightyHost getListener()
    {
        return listener;
    }

    public void setListener(AlmightyHost listener)
    {
        this.listener = listener;
    }

    @Override
    public String getServiceId()
    {
        return name;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
