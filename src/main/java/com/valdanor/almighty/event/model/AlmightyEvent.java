package com.valdanor.almighty.event.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event published to a plugin's event bus, across processes as a Parcelable: its name and its
 * data, a JSON string that subscribers' filters are matched against; a unicast event also names
 * its category and the listener it is for.
 */
public class AlmightyEvent implements Parcelable {
    private final String eventName;
    private final String data;
    private final String category;
    private final String name;

    public AlmightyEvent(String eventName, String data, String category, String name) {
        this.eventName = eventName;
        this.data = data;
        this.category = category;
        this.name = name;
    }

    protected AlmightyEvent(Parcel in) {
        eventName = in.readString();
        data = in.readString();
        category = in.readString();
        name = in.readString();
    }

    public String getEventName() {
        return eventName;
    }

    public String getData() {
        return data;
    }

    /** The event a unicast event is published under. */
    public String getCategory() {
        return category;
    }

    /** The listener a unicast event is meant for. */
    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventName);
        dest.writeString(data);
        dest.writeString(category);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "AlmightyEvent{" + eventName + ", " + data + '}';
    }

    public static final Creator<AlmightyEvent> CREATOR = new Creator<AlmightyEvent>() {
        @Override
        public AlmightyEvent createFromParcel(Parcel in) {
            return new AlmightyEvent(in);
        }

        @Override
        public AlmightyEvent[] newArray(int size) {
            return new AlmightyEvent[size];
        }
    };
}
