package com.ralveza.gantengtimesheet.db;

import java.util.Date;

/**
 * One row of the record table. RecordEntityCollection maps the fields by reflection, so the Id
 * field comes first and every field carries Column.
 */
public class RecordEntity {
    /**
     * Stays null until the insert sets the generated id, which is what isNew tests.
     */
    @Id
    @Column(name = "id")
    private Integer id;
    @Column(name = "record_date")
    private Date date;
    @Column(name = "duration")
    private Double duration;
    @Column(name = "rate")
    private Double rate;
    @Column(name = "description")
    private String description;
    @Column(name = "updated")
    private Date updated;

    public Integer getId() {
        return id;
    }
    /**
     * A record is new until its insert has set the generated id.
     */
    public boolean isNew() {
        return id == null;
    }
    public Date getDate() {
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }
    public Double getDuration() {
        return duration;
    }
    public void setDuration(Double duration) {
        this.duration = duration;
    }
    public Double getRate() {
        return rate;
    }
    public void setRate(Double rate) {
        this.rate = rate;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * Tests set this before every save. There is no getter, so the value is only written out.
     */
    public void setUpdated(Date updated) {
        this.updated = updated;
    }
    /**
     * The report multiplies duration by rate, so both are needed; the description may stay empty.
     */
    public boolean canSave() {
        // Only null blocks saving. A zero duration or zero rate still passes.
        return duration != null && rate != null;
    }
    /**
     * A new record is inserted and gets its id. A saved one is updated.
     */
    public boolean save() {
        return RecordEntityCollection.getInstance().save(this);
    }
    /**
     * Like an insert, a delete reaches the collection's listeners; an update does not.
     */
    public boolean delete() {
        return RecordEntityCollection.getInstance().delete(this);
    }
}
