/*
 * Local SQLite access for the tickets table: open() must run before any other call because it sets
 * the database field that every query uses, and close() releases it through the helper. Rows map
 * to Ticket objects through cursorToTicket, whose column indexes follow the order of allColumns.
 */
package net.elnevan.pixticket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.elnevan.pixticket.entities.Ticket;
import net.elnevan.pixticket.utils.MySQLiteHelper;

public class TicketsDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper	dbHelper;
	private String[]	allColumns	= { "_id",
			"checkdate",
			"serial"};

	public TicketsDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public Ticket createTicket(Ticket ticket) {
		ContentValues values = new ContentValues();
		values.put("serial", ticket.getSerial());
		// insertOrThrow raises SQLException instead of returning -1, and the new row is read back
		// by its rowid so the returned Ticket carries the generated _id and whatever checkdate the
		// row holds, since only serial is written.
		long insertId = database.insertOrThrow("tickets", null, values);
		Cursor cursor = database.query("tickets", allColumns,
			"_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Ticket newTicket = cursorToTicket(cursor);
		cursor.close();
		return newTicket;
	}

	public void deleteTicket(Ticket ticket) {
		long id = ticket.getId();
		database.delete("tickets", "_id = " + id, null);
	}

	public boolean updateTicket(String serial) {
		ContentValues values = new ContentValues();
		Date now = new Date();
		// Stored as milliseconds since the epoch in text form; the method returns true only if at
		// least one row has this serial, and false on no match or on SQLiteException.
		values.put("checkdate", String.valueOf(now.getTime()));
		int updated;
		try {
			updated = database.update("tickets", values, "serial=?", new String[] { serial });
		} catch(SQLiteException e) {
			return  false;
		}

		getAllTickets();
		return updated > 0;
	}

	public List<Ticket> getAllTickets() {
		List<Ticket> tickets = new ArrayList<Ticket>();

		Cursor cursor = database.query("tickets", allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Ticket ticket = cursorToTicket(cursor);
			tickets.add(ticket);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return tickets;
	}

	private Ticket cursorToTicket(Cursor cursor) {
		Ticket ticket = new Ticket(cursor.getString(2), cursor.getString(1));
		ticket.setId(cursor.getLong(0));
		return ticket;
	}
}
