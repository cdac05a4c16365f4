/*
 * ORMLite entity for the tournament table, describing either a one-off event with start and end
 * timestamps or a repeating one with a day and a repetition. Each public constructor sets type for
 * its kind and leaves the other kind's fields at their defaults, so readers should check type
 * before trusting whenStart, whenEnd, day or repetition. Most setters return this so calls can be
 * chained, but setId, setRepetition, setUrlImage, setDescription and setAddress return void.
 * Identity in equals and hashCode rests on id alone.
 */
package com.qualevel.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Represents a tournament (a punctual or a regular event).
 */
@DatabaseTable(tableName = "tournament")
public class Tournament {

    /**
     * Both enums are stored by constant name under ORMLite's default enum handling, so renaming a
     * constant stops existing rows from reading back.
     */
    public enum REPETITION {EACH_WEEK, EVERY_2_WEEK, EACH_MONTH}

    public enum Type {PUNCTUAL, REGULAR}

    /**
     * id = true marks a primary key that the caller supplies rather than a generated one; neither
     * public constructor sets it, so it is 0 until setId runs.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String name;

    /**
     * Written only by the punctual constructor or setWhenStart; otherwise 0.
     */
    @DatabaseField
    private long whenStart;

    @DatabaseField
    private long whenEnd;

    /**
     * Written only by the regular constructor or setDay; otherwise 0.
     */
    @DatabaseField
    private int day;

    @DatabaseField
    private Type type;

    @DatabaseField
    private REPETITION repetition;

    @DatabaseField
    private String price;

    @DatabaseField
    private String phone;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private double latitude;

    /**
     * Boxed Integer so the column can hold null; no constructor sets this or daysBetween, so both
     * stay null until their setters run.
     */
    @DatabaseField
    private Integer distanceBetween;

    @DatabaseField
    private Integer daysBetween;

    @DatabaseField
    private String description;

    @DatabaseField
    private String address;

    @DatabaseField
    private String urlImage;

    /**
     * ORMLite builds rows through this no-argument constructor and then fills the fields from the
     * columns.
     */
    protected Tournament() {
    }

    /**
     * Regular tournament
     */
    public Tournament(REPETITION repetition, String name, String address, int day, String price,
            String phone, double latitude, double longitude, String description, String urlImage) {
        super();
        this.name = name;
        this.day = day;
        // Regular form: whenStart and whenEnd stay 0, and id stays 0 as well.
        this.type = Type.REGULAR;
        this.repetition = repetition;
        this.price = price;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.address = address;
        this.urlImage = urlImage;
    }

    /**
     * Punctual tournament
     * @param whenStart timestamps of start time
     * @param whenEnd timestamps of end time
     */
    public Tournament(String name, String address, long whenStart, long whenEnd, String price,
            String phone, double latitude, double longitude, String description, String urlImage) {
        super();
        this.name = name;
        this.whenStart = whenStart;
        this.whenEnd = whenEnd;
        // Punctual form: day stays 0 and repetition stays null.
        this.type = Type.PUNCTUAL;
        this.price = price;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.address = address;
        this.urlImage = urlImage;
    }

    public REPETITION getRepetition() {
        return repetition;
    }

    public void setRepetition(REPETITION repetition) {
        this.repetition = repetition;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public String getName() {
        return name;
    }

    /**
     * Returning this lets calls chain, for example setName(n).setPrice(p).setPhone(ph).
     */
    public Tournament setName(String name) {
        this.name = name;
        return this;
    }

    public long getWhenStart() {
        return whenStart;
    }

    public Tournament setWhenStart(long when) {
        this.whenStart = when;
        return this;
    }

    public long getWhenEnd() {
        return whenEnd;
    }

    public Tournament setWhenEnd(long when) {
        this.whenEnd = when;
        return this;
    }

    public int getDay() {
        return day;
    }

    public Tournament setDay(int day) {
        this.day = day;
        return this;
    }

    public Type getType() {
        return type;
    }

    public Tournament setType(Type type) {
        this.type = type;
        return this;
    }

    /**
     * @return the price
     */
    public String getPrice() {
        return price;
    }

    /**
     * @param price the price to set
     */
    public Tournament setPrice(String price) {
        this.price = price;
        return this;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @param phone the phone to set
     */
    public Tournament setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public Tournament setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public Tournament setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    /**
     * @return the distanceBetween
     */
    public Integer getDistanceBetween() {
        return distanceBetween;
    }

    /**
     * @param distanceBetween the distanceBetween to set
     */
    public Tournament setDistanceBetween(Integer distanceBetween) {
        this.distanceBetween = distanceBetween;
        return this;
    }

    /**
     * @return the daysBetween
     */
    public Integer getDaysBetween() {
        return daysBetween;
    }

    /**
     * @param daysBetween the daysBetween to set
     */
    public Tournament setDaysBetween(Integer daysBetween) {
        this.daysBetween = daysBetween;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by xoring its high half onto its low half; for id 5 the
        // result is 31 * 1 + 5 = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Tournament other = (Tournament) obj;
        // Only id is compared, so two tournaments not yet given an id (both 0) are equal even with
        // different names.
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists every field, printing unset object fields as the text null.
        return "Tournament [id=" + id + ", name=" + name + ", whenStart=" + whenStart + ", whenEnd="
                + whenEnd + ", day=" + day + ", type=" + type + ", repetition=" + repetition
                + ", price=" + price + ", phone=" + phone + ", longitude=" + longitude
                + ", latitude=" + latitude + ", distanceBetween=" + distanceBetween
                + ", daysBetween=" + daysBetween + ", description=" + description + ", address="
                + address + ", urlImage=" + urlImage + "]";
    }

}
