/*
 * Lists the categories whose id_fullshow is 1 in a grid. onCreate sets one or two columns from the
 * display width, then calls loadCategories, which appends each row to items, and then
 * setupAdapter, which wraps items in a new adapter. That order matters because the adapter is
 * built over the list as it stands. loadCategories only appends to items, so loading twice would
 * repeat rows.
 */
package com.velbenor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;

import java.util.ArrayList;

public class CatySection extends android.support.v7.app.AppCompatActivity {

    Context context = this;
    ArrayList<CategoryItem2> items = new ArrayList<>();
    CategoryAdapter2 adapter;
    RecyclerView recyclerView;
    public GridLayoutManager layoutManager ;
    MessageDatabase dbHelper = new MessageDatabase(context);

    public void setupAdapter(){
        adapter = new CategoryAdapter2(items,this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
     }

    public void loadCategories(){


        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The literal 1 concatenates into the filter id_fullshow=1, so only rows with that value
        // are read.
        String query = "select * from caty where id_fullshow="+1+" ";

        Cursor cursor = database.rawQuery(query, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and items stays as it was.
        cursor.moveToFirst();

        try
        {
            while(cursor.isAfterLast() == false)
            {

                int idc = cursor.getInt(cursor.getColumnIndex("idc"));
                String namec = cursor.getString(cursor.getColumnIndex("namec"));
                int showwc = cursor.getInt(cursor.getColumnIndex("showwc"));
                int id_event = cursor.getInt(cursor.getColumnIndex("id_event"));
                int id_show = cursor.getInt(cursor.getColumnIndex("id_show"));
                int id_fullshow = cursor.getInt(cursor.getColumnIndex("id_fullshow"));

                // Repeats part of the query filter: a row is added only when id_fullshow is
                // non-zero.
                if(id_fullshow!=0) {
                    items.add(new CategoryItem2(idc, namec, showwc, id_event, id_show, id_fullshow));
                }
                cursor.moveToNext();
            }

        }
        finally
        {

            // The finally block closes the cursor and the database even when a column read throws.
            if (!cursor.isClosed()) {
                cursor.close();
            }


            database.close();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caty_section);
        recyclerView = findViewById(R.id.recyclerviewcatysection);
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // A display 480 pixels wide gets one column, and one 720 pixels wide gets two.
        if (width<=500)
        {
            layoutManager = new GridLayoutManager(this, 1);

        }
        else{
            layoutManager = new GridLayoutManager(this, 2);
        }

        recyclerView.setLayoutManager(layoutManager);

        loadCategories();
        setupAdapter();

    }
}
