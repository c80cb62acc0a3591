package model;

import java.util.Date;

/**
 * A fountain recorded offline: one row of the nasoni table. A storing date of 0 means it has not
 * been sent to the server yet.
 */
public class Fountain {
    public int id;
    public float latitude;
    public float longitude;
    public String name;
    public String notes;
    public int status;
    public Date creationDate;
    public Date storingDate;

    public Fountain() {
    }

    public Fountain(float latitude, float longitude, String name, String notes, int status, Date creationDate, Date storingDate) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.notes = notes;
        this.status = status;
        this.creationDate = creationDate;
        this.storingDate = storingDate;
    }
}
