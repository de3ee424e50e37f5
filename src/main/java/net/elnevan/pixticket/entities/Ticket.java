/*
 * Holds a ticket's serial and check date plus a numeric id that stays 0 until setId is called; the
 * one-argument constructor leaves the check date null.
 */
package net.elnevan.pixticket.entities;

public class Ticket {

	private long id;
	private String serial;
	private String checkDate;

	public Ticket(String serial) {
		this(serial, null);
	}

	public Ticket(String serial, String checkDate) {
		this.serial = serial;
		this.checkDate = checkDate;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSerial() {
		return serial;
	}

	public String getCheckDate() {
		return checkDate;
	}

}
