/*
 * Holds an event's id, name, date and place as strings set once by the constructor; with no
 * setters, an Event never changes after creation.
 */
package net.elnevan.pixticket.entities;

public class Event {

	private String id;
	private String name;
	private String date;
	private String place;

	public Event(String id, String name, String date, String place) {
		this.id = id;
		this.name = name;
		this.date = date;
		this.place = place;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

}
