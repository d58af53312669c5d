/*
 * Holds one geofence notification: the title and body to show, the transition kind it is meant
 * for, the centre and radius of its circle, and the start and end of the window in which it
 * applies. Every value is set once in the constructor and afterwards only read, so an instance
 * never changes after it is built.
 */
package com.zentatro.eventowlapp.data;

import java.util.Date;

/**
 * A notification shown when the device crosses a circular geofence, while now is between its
 * start and end time.
 */
public class GeofenceNotification {

    public enum EventType {
        ENTER, EXIT, BOTH
    }

    private String id;
    private String title;
    private String body;
    private EventType eventType;
    private double lat;
    private double lng;
    /**
     * Stored boxed, but the only constructor takes a primitive float, so an instance built here
     * never has a null radius.
     */
    private Float radius;
    private Date startTime;
    private Date endTime;

    public GeofenceNotification(String id, String title, String body, EventType eventType,
                                double lat, double lng, float radius, Date startTime, Date endTime) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.eventType = eventType;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public EventType getEventType() {
        return eventType;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Float getRadius() {
        return radius;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
