/*
 * Defines the table name, column names and SQL fragments that the database helper uses to build
 * its statements. Nested interfaces inherit constants: PersonTable gets WHERE_ID and its Columns
 * gets ID ("_id") from the base interfaces. Inside PersonTable a bare NAME resolves to the table
 * name "persons", while Columns.NAME is the column.
 */
package com.zalririx.peekaboo.db;

public interface Tables {

	public interface BaseTable {
		interface BaseColumns {
			public static final String ID = "_id";
		}
		/**
		 * The single "?" is filled from a one-element whereArgs array, for example
		 * toStringArray(id).
		 */
		public static final String WHERE_ID = Tables.BaseTable.BaseColumns.ID + "=?";
	}

	public interface PersonTable extends BaseTable {
		public static final String NAME = "persons";

		public interface Columns extends BaseColumns {
			public static final String NAME = "NAME";
			public static final String MEDIA_TYPE = "MEDIA_TYPE";
			public static final String MEDIA_URI = "MEDIA_URI";
			public static final String BABY_NAME_AUDIO_URI = "BABY_NAME_AUDIO_URI";
			public static final String BABY_BOO_AUDIO_URI = "BABY_BOO_AUDIO_URI";
			public static final String SELECTED = "SELECTED";
		}		
		
		public static final String WHERE_SELECTED = Columns.SELECTED + "=?";
		
		/**
		 * IF NOT EXISTS makes a repeated create harmless. AUTOINCREMENT keeps ids of deleted rows
		 * from being reused.
		 */
		public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + NAME + " (" +
	    		Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
	    		Columns.NAME + " TEXT," +
	    		Columns.MEDIA_TYPE + " TEXT, " +
	    		Columns.MEDIA_URI + " TEXT," +
	    		Columns.BABY_NAME_AUDIO_URI + " TEXT, " +
	    		Columns.BABY_BOO_AUDIO_URI + " TEXT," +
	    		Columns.SELECTED + " INTEGER" +
				")";
		/**
		 * Every column of the table, including _id, so each row read carries its id for later
		 * updates and deletes.
		 */
		public static final String[] ALL_COLUMNS = new String[] {
			Columns.ID,
			Columns.NAME,
			Columns.MEDIA_TYPE,
			Columns.MEDIA_URI,
			Columns.BABY_NAME_AUDIO_URI,
			Columns.BABY_BOO_AUDIO_URI,
			Columns.SELECTED
		};
	}
}
