/*
 * ORMLite entity for the tfavorite table, holding a favorited tournament's id, name and kind, plus
 * the schedule and alarm state that the alarm queries read. setDay marks the row REGULAR, while
 * setWhen, setWhenOneShot and the three alarm-flag setters mark it PUNCTUAL, so the last of these
 * calls decides type. Equality and hashing use id alone.
 */
package com.qualevel.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualevel.android.model.Tournament.Type;

@DatabaseTable(tableName = "tfavorite")
public class TournamentFavorite {

    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private Type type;

    /**
     * Each flag starts false and is matched by its own query, which also requires when to be at or
     * before the current time; once a flag is stored as true, the row drops out of that query's
     * results.
     */
    @DatabaseField
    private boolean monthAlarmDone;
    @DatabaseField
    private boolean weekAlarmDone;
    @DatabaseField
    private boolean threeDayAlarmDone;

    // PUNCTUAL TOURNAMENT
    @DatabaseField
    private long when;

    @DatabaseField
    private long whenOneShot;

    // REGULAR TOURNAMENT
    @DatabaseField
    private Integer day;

    /**
     * Needed by ORMLite to build rows before it fills the fields from the columns.
     */
    protected TournamentFavorite() {
    }

    /**
     * Only id is set; type stays null until a scheduling or alarm setter runs.
     */
    public TournamentFavorite(long id) {
        super();
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public TournamentFavorite setName(String name) {
        this.name = name;
        return this;
    }

    public Type getType() {
        return type;
    }

    public TournamentFavorite setType(Type type) {
        this.type = type;
        return this;
    }

    /**
     * Returns null until setDay runs, since the column is a boxed Integer.
     */
    public Integer getDay() {
        return day;
    }

    public TournamentFavorite setDay(Integer day) {
        this.day = day;
        // Each setter overwrites type, so setDay(2).setWhen(t) leaves type PUNCTUAL, while
        // setWhen(t).setDay(2) leaves it REGULAR.
        type = Type.REGULAR;
        return this;
    }

    public long getWhen() {
        return when;
    }

    /**
     * Marks the favorite PUNCTUAL; a favorite never given a when keeps 0, which the alarm queries'
     * le(when, now) test accepts for any non-negative now.
     */
    public TournamentFavorite setWhen(long when) {
        this.when = when;
        type = Type.PUNCTUAL;
        return this;
    }

    public boolean isMonthAlarmDone() {
        return monthAlarmDone;
    }

    public TournamentFavorite setMonthAlarmDone(boolean monthAlarmDone) {
        this.monthAlarmDone = monthAlarmDone;
        type = Type.PUNCTUAL;
        return this;
    }

    public boolean isWeekAlarmDone() {
        return weekAlarmDone;
    }

    public TournamentFavorite setWeekAlarmDone(boolean weekAlarmDone) {
        this.weekAlarmDone = weekAlarmDone;
        type = Type.PUNCTUAL;
        return this;
    }

    public boolean isThreeDayAlarmDone() {
        return threeDayAlarmDone;
    }

    public TournamentFavorite setThreeDayAlarmDone(boolean threeDayAlarmDone) {
        this.threeDayAlarmDone = threeDayAlarmDone;
        type = Type.PUNCTUAL;
        return this;
    }

    public long getWhenOneShot() {
        return whenOneShot;
    }

    public TournamentFavorite setWhenOneShot(long whenOneShot) {
        this.whenOneShot = whenOneShot;
        type = Type.PUNCTUAL;
        return this;
    }

    @Override
    public String toString() {
        return "TournamentFavorite [id=" + id + ", name=" + name + ", type=" + type
                + ", monthAlarmDone=" + monthAlarmDone + ", weekAlarmDone=" + weekAlarmDone
                + ", threeDayAlarmDone=" + threeDayAlarmDone + ", when=" + when + ", whenOneShot="
                + whenOneShot + ", day=" + day + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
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
        TournamentFavorite other = (TournamentFavorite) obj;
        // As in Tournament, only id is compared, so name, type and alarm state play no part in
        // equality.
        if (id != other.id)
            return false;
        return true;
    }
}
