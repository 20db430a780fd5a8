/*
 * Wraps the app's SQLite file, opened as music.mp3 at schema version 2, and reads and writes three
 * tables: caty for categories keyed by idc, messages keyed by idm, and THEME holding a theme
 * value. onCreate builds nothing, so every query assumes those tables already exist in the file.
 * Each method opens its own writable handle through getWritableDatabase and selects rows by
 * concatenating an int id into the WHERE clause. onUpgrade adds the columns that updateCategory
 * and insertCategory write.
 */
package com.velbenor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
public class MessageDatabase extends SQLiteOpenHelper{
	
	
	public static final String databasePath =
			Environment.getDataDirectory()+"/data/com.velbenor/databases/";
	private Context context; 
	String defaultLabel = "\u062e\u0648\u0627\u0637\u0631";
	public MessageDatabase(Context context) {
		super(context, "music.mp3", null, 2);
		this.context = context;
	}
	
	/**
	 * Creates no schema; a newly created empty file would have none of the tables the methods
	 * query.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	public int getFavoriteCount(){
		SQLiteDatabase db = getWritableDatabase();
		// Counts messages whose favert is exactly 1, the value setMessageFavorite stores for a
		// favorite; other nonzero values are not counted.
		Cursor c = db.rawQuery("SELECT * FROM messages where favert=1", null);
       int count = c.getCount();
       c.close();
       return count;
	}
	
	public Boolean setCategoryTopId(int id , int st){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues newValues = new ContentValues();
		try{
		   
		   newValues.put("showtop", st);			 
		   // Writes showtop only for the category row whose idc equals id; no matching row leaves
		   // the table unchanged, yet true is still returned.
		   db.update("caty",newValues, "idc="+id, null);
		   return true;
		}finally
		{
			db.close();
			close();
		}
	
	}
	
	/**
	 * Returns the id back when caty holds a row with that idc and 0 otherwise, so it works as an
	 * existence check: with rows 3 and 7, getCategoryId(7) gives 7 and getCategoryId(5) gives 0.
	 */
	public int getCategoryId(int id){
		SQLiteDatabase db = getWritableDatabase();
	     Cursor cursor = null;
	     int storedId = 0; 
	    
	     try {

             /* pull records */


	    	 cursor =
	    	   db.rawQuery("SELECT * FROM caty WHERE idc="+id, null);
	    	    cursor.moveToFirst();
	    	  
		      if (cursor.getCount() != 0) {
		    	   storedId = cursor.getInt(cursor.getColumnIndex("idc"));
		       }
	     } finally {
              if (cursor != null) {
            	  cursor.close();
            	  db.close();
              }
	     }
		     return storedId;
	}
	
	public Boolean setCategoryShowId(int id, int i)
	    {
	    	SQLiteDatabase db = getWritableDatabase() ;
	    	ContentValues newValues = new ContentValues();
	    	try{
	    	  newValues.put("id_show",i);
	    	  db.update("caty", newValues, "idc="+id, null);
	    	  return true;
	    	}finally{
	    		db.close();
	    		close();
	    	}
	    }



	/**
	 * catname is written to both namec and newc, and fullShowId goes to id_fullshow. Returns true
	 * unless update throws.
	 */
	public Boolean updateCategory(int catid, String catname, int showTop, int isImage, int id_sdiqc, int id_eventc,
                                  int id_showc, int fullShowId ) {
	    	SQLiteDatabase db = getWritableDatabase();
	    	ContentValues args = new ContentValues();
	    	try{
	    	  args.put("namec", catname);
		      args.put("newc", catname);
		      args.put("isimag", isImage);
		      args.put("id_sdiq", id_sdiqc);
		      args.put("id_event", id_eventc);
			 args.put("id_fullshow", fullShowId);
		     db.update("caty", args, "idc=" + catid, null);
		      
		     
	    	  
	    	}
	    	 finally
	 	    	{
	 	    		db.close();
	 	    		close();
	 	    	}
	 		return true;
	    
	}
	
	public int  getTheme()
	{
		int r =0;
		SQLiteDatabase db = getWritableDatabase();
	    Cursor c = db.rawQuery("SELECT * FROM THEME", null);
	    c.moveToFirst();
	    try{
	    	// An empty THEME table leaves r at 0; only the first row is read.
	    	if (!c.isAfterLast()) {
	    		   r = c.getInt(c.getColumnIndex("THEE"));
	    	}
	    }finally{
	    	   c.close();
	    	   db.close();
	    }
		return r;
	}
    
	public void setTheme(int i){
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues newValues = new ContentValues();   
		 newValues.put("THEE", i);
		 // Updates only the row whose IDTH is 1; if no such row exists the value is dropped, as
		 // nothing is inserted.
		 db.update("THEME", newValues, "IDTH =1", null);
		 
	}


/**
 * Columns are not all filled by matching names. showTop goes to newc, and
 * id_showc to both showwc and id_show. Any throwable is caught, and the database is closed on both
 * paths.
 */
public void insertCategory(int id, String catname, int showTop, int isImage, int id_sdiqc, int id_eventc,
                           int id_showc, int fullShowId) {
    
    	SQLiteDatabase db = this.getWritableDatabase();
    	 ContentValues args = null;
    	 
    	 
  	   try {
  		   args = new ContentValues();
  		
			 args.put("idc", id);
			 args.put("namec", catname);
			 args.put("newc", showTop);
			 args.put("showwc", id_showc);
		     args.put("isimag", isImage);
			 args.put("id_sdiq", id_sdiqc);
			 args.put("id_event", id_eventc);
			 args.put("id_show", id_showc);
			 args.put("id_fullshow", fullShowId);
		     
		     // SQLiteDatabase.insert reports a failed insert, such as a constraint failure, by
		     // returning -1 rather than throwing, so such a row is skipped without reaching the
		     // catch.
		     db.insert("caty",null , args );
	     		db.close();
  	   }catch (Throwable e){
  		   db.close();
  	   }
  	  
    }

    public void setMessageFavorite(int id,int isFavorite){
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues args = new ContentValues();
    	args.put("favert",isFavorite);
        // isFavorite 1 makes the message counted by getFavoriteCount; 0 removes it from that
        // count.
        db.update("messages", args, "idm ="+id, null);
    }	 
	 
    public void setMessageNew(int id,int isNew){
     	SQLiteDatabase db = getWritableDatabase();
     	ContentValues args = new ContentValues();
     	args.put("newm",isNew);
        db.update("messages", args, "idm ="+id, null);
         db.close();
     }
	

@Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	// Runs the same statements whatever oldVersion is. They share one try, so the first
	// SQLException, for example an ALTER on a column that already exists, skips every later
	// statement and is swallowed, letting the upgrade still finish.
	try{

		db.execSQL("ALTER TABLE `caty` ADD `id_sdiq` INT(2)  DEFAULT '0' NOT NULL ;");
		db.execSQL("ALTER TABLE `caty` ADD `id_event` INT  DEFAULT '0'  NOT NULL;");
		db.execSQL("ALTER TABLE `caty` ADD `id_show` INT  DEFAULT '1' NOT NULL ;");
		db.execSQL("ALTER TABLE `caty` ADD `id_fullshow` INT  DEFAULT '1' NOT NULL ;");

		db.execSQL("ALTER TABLE `messages` ADD `id_sdiq` INT(2)  DEFAULT '0' NOT NULL ;");

		// The WHERE test on caty.id_fullshow drops messages whose category is hidden and also
		// those with no matching category, since the joined column is then NULL and NULL = 1 is
		// not true.
		db.execSQL("CREATE VIEW get_allm AS " +
				"   SELECT messages.idm, " +
				"          messages.message, " +
				"          messages.catyc, " +
				"         messages.favert, " +
				"         messages.newm, " +
				"         messages.showw, " +
				"          messages.vip, " +
				"          caty.namec, " +
				"          messages.isimag, " +
				"          messages.imagn, " +
				"          messages.imagp, " +
				"          messages.id_sdiq AS id_sdiqm, " +
				"          caty.id_sdiq AS id_sdiqc, " +
				"         caty.id_event, " +
				"         caty.id_show AS id_showc, " +
				"    caty.id_fullshow " +
				"   FROM messages " +
				" LEFT JOIN caty ON messages.catyc = caty.idc " +
				"WHERE caty.id_fullshow = 1; ");



		// idcheck defaults to 1 when an insert leaves it out.
		db.execSQL("CREATE TABLE user ( " +
				"   id_u     INTEGER PRIMARY KEY, " +
				"  meesg    VARCHAR, " +
				"  username VARCHAR, " +
				"  idcheck  INTEGER NOT NULL " +
				"      DEFAULT (1) );");

		}

	 catch (SQLException e)
	{
	}
}




}
