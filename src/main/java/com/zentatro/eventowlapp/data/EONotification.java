/*
 * Holds one notification (title, body, time) that the REST layer builds from JSON through the
 * nested deserializer, and that can be passed between Android components as a Parcelable. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must change together. The Expose marks matter because the client's Gson drops fields without
 * them, although the registered deserializer builds instances directly.
 */
package com.zentatro.eventowlapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.Date;

public class EONotification implements Parcelable {

    @Expose
    private String title;
    @Expose
    private String body;
    @Expose
    private Date dateTime;

    public EONotification(String title, String body, Date dateTime) {
        this.title = title;
        this.body = body;
        this.dateTime = dateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(body);
        // The date is flattened to epoch milliseconds, and -1 stands for a missing date, which the
        // Parcel constructor turns back into null.
        parcel.writeLong(dateTime != null ? dateTime.getTime() : -1);
    }

    public EONotification() {}

    protected EONotification(Parcel in) {
        this.title = in.readString();
        this.body = in.readString();
        long tmpDateTime = in.readLong();
        this.dateTime = tmpDateTime == -1 ? null : new Date(tmpDateTime);
    }

    /**
     * Android uses CREATOR to rebuild single instances and typed arrays when unparcelling.
     */
    public static final Parcelable.Creator<EONotification> CREATOR = new Parcelable.Creator<EONotification>() {
        @Override
        public EONotification createFromParcel(Parcel source) {
            return new EONotification(source);
        }

        @Override
        public EONotification[] newArray(int size) {
            return new EONotification[size];
        }
    };

    /***
     * JSON Deserializer for EONotification class
     */
    public static class EONotificationDeserializer implements JsonDeserializer<EONotification> {
        @Override
        public EONotification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The keys title, body and created must all be present: for a missing key get returns
            // null, and the chained call on it throws.
            String title = json.getAsJsonObject().get("title").getAsString();
            String body = json.getAsJsonObject().get("body").getAsString();
            long datetime = json.getAsJsonObject().get("created").getAsLong();
            // created is read as seconds since the epoch and scaled to the milliseconds Date
            // expects, so 1500 becomes 1,500,000 ms.
            Date date = new Date(datetime * 1000);
            return new EONotification(title, body, date);
        }
    }
}
