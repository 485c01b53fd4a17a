/*
 * Holds one time rule as a plain bean: an id, a name, a start and an end Date, an int of day bits
 * and an active flag, each read and written only through its getter and setter. Nothing here
 * checks values. A new object starts with id 0, an empty name, no days and active set, while both
 * times stay null until set.
 */
package co.il.welsaro.db;

import android.content.Context;

import java.util.Date;

/**
 * One time rule as stored in the TimeSettings table. An id of 0 marks a rule not yet stored; Days
 * holds the day bits (Sunday 2 ... Saturday 128).
 */
public class TimeSetting {
	private long id = 0;
	private String name = "";
	private Date startTime;
	private Date endTime;
	private int days = 0;
	private boolean active = true;

	public TimeSetting() {
	}

	public TimeSetting(Context context) {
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

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
