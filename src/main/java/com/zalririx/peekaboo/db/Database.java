/*
 * Stores Person records in one SQLite table through a single lazily created helper object. Each
 * public method opens a readable or writable handle, does its work and closes that handle before
 * returning. The list methods reuse one handle across the loop by calling the private per-person
 * helpers. Writes try an update by id first and insert only when no row matched, handing a new
 * row's id back to the person. Public methods are synchronized on the one instance, so their
 * open-use-close cycles never overlap.
 */
package com.zalririx.peekaboo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalririx.peekaboo.PeekabooApplication;
import com.zalririx.peekaboo.model.Person;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "content.db";
	
	private static Database instance;
	
	/**
	 * Built on the first call from the application context; later calls return the same object.
	 */
	public static Database getInstance() { 
		if (instance == null) {
			instance = new Database();
		}
		return instance;
	}
	
	private Database() {
		super(PeekabooApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Tables.PersonTable.SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + Tables.PersonTable.NAME);
        onCreate(db);
	}
	
	public synchronized int getSelectedPersonsCount() {
		// Stays 0 if the cursor yields no first row.
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from " + Tables.PersonTable.NAME + 
				" where " + Tables.PersonTable.Columns.SELECTED + "=1", null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return count;
	}
	
	/**
	 * Builds one Person per row whose SELECTED column is 1, the same rows that
	 * getSelectedPersonsCount counts. The argument 1 becomes "1" through toStringArray.
	 */
	public synchronized List<Person> readSelectedPersons() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<Person> persons = new ArrayList<Person>();
		Cursor c = db.query(Tables.PersonTable.NAME, Tables.PersonTable.ALL_COLUMNS, 
				Tables.PersonTable.WHERE_SELECTED, 
				toStringArray(1), null, null, null);
				
		// On an empty result moveToFirst is false, so an empty list is returned rather than null.
		if(c.moveToFirst()){
			do {
				persons.add(Person.from(c));
			} while(c.moveToNext());
		}
		c.close();
		db.close();
		return persons;
	}

	/**
	 * Reads every row in the table, selected or not, in whatever order the query returns them.
	 */
	public synchronized List<Person> readPersons() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<Person> persons = new ArrayList<Person>();
		Cursor c =db.query(Tables.PersonTable.NAME, Tables.PersonTable.ALL_COLUMNS, 
				null, null, null, null, null);
				
		if(c.moveToFirst()){
			do {
				persons.add(Person.from(c));
			} while(c.moveToNext());
		}
		c.close();
		db.close();
		return persons;
	}
	
    public synchronized void deletePersons(List<Person> persons) {
    	// Null or empty input returns before any database handle is opened.
    	if ((persons == null) || persons.isEmpty()) return;
    	SQLiteDatabase db = this.getWritableDatabase();
        for (Person p : persons) {
        	deletePerson(db, p);
        }
        db.close();
    }
    
    public synchronized void deletePerson(Person person) {
    	// Opens and closes its own handle, unlike the private overload, which reuses the caller's.
    	SQLiteDatabase db = this.getWritableDatabase();
		deletePerson(db, person);
        db.close();
    }
    
    public synchronized void writePersons(List<Person> persons) {
    	if ((persons == null) || persons.isEmpty()) return;
    	SQLiteDatabase db = this.getWritableDatabase();
        for (Person p : persons) {
        	writePerson(db, p);
        }
        db.close();
    }
    
    public synchronized void writePerson(Person person) {
    	SQLiteDatabase db = this.getWritableDatabase();
		writePerson(db, person);
        db.close();
    }

	private void deletePerson(SQLiteDatabase db, Person person) {
			db.delete(Tables.PersonTable.NAME, 
					Tables.PersonTable.WHERE_ID, 
					toStringArray(person.getId()));
	}
    
    private void writePerson(SQLiteDatabase db, Person person) {
    	ContentValues values = new ContentValues();
		values.put(Tables.PersonTable.Columns.NAME, person.getName());
		values.put(Tables.PersonTable.Columns.MEDIA_TYPE, person.getMedia().getType().toString());
		values.put(Tables.PersonTable.Columns.MEDIA_URI, person.getMedia().getUri());
		values.put(Tables.PersonTable.Columns.BABY_NAME_AUDIO_URI, person.getBabyNameAudioUri());
		values.put(Tables.PersonTable.Columns.BABY_BOO_AUDIO_URI, person.getBabyBooAudioUri());
        // Stored as 1 or 0, which is the value the selected-row count and query match against.
        values.put(Tables.PersonTable.Columns.SELECTED, person.isSelected() ? 1 : 0);   
        // Matches the existing row by the person's id; that id itself is not among the written
        // values. A new row's id is handed back to the person, so a later write updates that row.
        long id = store(db, Tables.PersonTable.NAME, values, Tables.PersonTable.WHERE_ID, toStringArray(person.getId()));
        if (id != -1) {
            person.setId(id);
        }
	}
    
    private long store(SQLiteDatabase db, String tableName, ContentValues values, 
    		String whereClause, String[] whereArgs) {
		long id = -1;
		// Does nothing when the handle is null or already closed; returns the id of an inserted
		// row, else -1.
		if ( (db != null) && db.isOpen()) {
			int rows = db.update(tableName, values, whereClause, whereArgs);
			// Zero updated rows means no row carries this id, so a new row is inserted. When an
			// update succeeds, id stays -1 and the caller keeps the person's current id.
			if (rows <= 0) {
				// insert yields the new row id, or -1 when the insert fails.
				id = db.insert(tableName, null, values);
			}
		}
		return id;
    }
    
    /**
     * Converts each argument with toString, so toStringArray(1) gives {"1"}. A null argument
     * throws NullPointerException.
     */
    public static String[] toStringArray(Object... params) {
        String[] result = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            result[i] = params[i].toString();
        }
        return result;
    }
}
