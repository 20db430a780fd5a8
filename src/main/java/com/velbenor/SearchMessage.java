/*
 * Searches the cached messages by text and shows the matches in a one-column list. Submitting a
 * query clears the results and loads the first thirty matches from the get_all view, newest first.
 * Scrolling to the last item loads thirty more for the last submitted query, which is kept in the
 * query field. The share callbacks start the given intent directly or through a chooser and store
 * nothing.
 */
package com.velbenor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.SearchView;

import java.util.ArrayList;

public class SearchMessage extends AppCompatActivity implements ShareCallback{
    public GridLayoutManager layoutManager;
    Context context = this;
    MessageDatabase dbHelper = new MessageDatabase(context);

    ArrayList<MessageEntry> results = new ArrayList<>();
    NewsAdapter adapter;
    SearchView searchView ;
    RecyclerView recyclerView ;
    public String query;

    /**
     * Appends up to thirty matches after skipping offset rows and leaves notifyDataSetChanged to
     * the caller. Unlike the new-messages screen, no show or newness filter is applied. Searching
     * "abc" uses the pattern %abc%, which matches any message containing it; a % or _ typed by the
     * user also acts as a wildcard under SQL LIKE.
     */
    public void loadResults(int offset,String query){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int msgId;
        String msg;
        int category;
        int favorite;
        int isimag;
        String imagn;
        String imagp;
        int isNew;
        String categoryName;
        int vip;

        String q = "select * from get_all " +
                "where message " + " " + " like ? " +
                 " order by "  + "idm" + " desc " +
                "limit " + offset +",30";
        // The search text is bound as an argument instead of being pasted into the SQL.
        Cursor cursor = db.rawQuery(q,new String[]{"%" + query + "%"});
        // An empty match leaves the cursor after the last row, so nothing is added.
        cursor.moveToFirst();
        try{
            while(!cursor.isAfterLast()){
                msgId = cursor.getInt(cursor.getColumnIndex("idm"));
                msg = cursor.getString(cursor.getColumnIndex("message"));
                category = cursor.getInt(cursor.getColumnIndex("catyc"));
                categoryName = cursor.getString(cursor.getColumnIndex("namec"));
                favorite = cursor.getInt(cursor.getColumnIndex("favert"));
                isNew = cursor.getInt(cursor.getColumnIndex("newm"));
                vip = cursor.getInt(cursor.getColumnIndex("vip"));

                isimag = cursor.getInt(cursor.getColumnIndex("isimag"));
                imagn = cursor.getString(cursor.getColumnIndex("imagn"));
                imagp = cursor.getString(cursor.getColumnIndex("imagp"));

                results.add(new MessageEntry(
                        msgId,
                        category,
                        favorite,
                        isNew,
                        vip,
                        msg,
                        categoryName,
                        isimag,
                        imagn,
                        imagp
                ));
                cursor.moveToNext();
            }
        }finally {
            // The cursor and the database are closed even if reading a row throws.
            if(!cursor.isClosed()){
                cursor.close();
            }
            db.close();
        }
    }

    @Override
    public void shareText(Intent intent, String chooserTitle, int requestCode) {
        startActivity(intent);
    }

    @Override
    public void shareImage(Intent intent, String chooserTitle, int requestCode) {
        startActivity(Intent.createChooser(intent,chooserTitle));
    }

    public void setupAdapter(){
        adapter = new NewsAdapter(results,this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empties the static adapter list before this screen builds its own adapter.
        if(!(NewsAdapter.items== null)){
            NewsAdapter.items.clear();
        }
        setContentView(R.layout.activity_search_message);
        Toolbar toolbar = findViewById(R.id.toolbarsearch);
        setSupportActionBar(toolbar);
        searchView = findViewById(R.id.searchview);
        recyclerView = findViewById(R.id.recyclerviewsearch);
        layoutManager = new GridLayoutManager(this,1);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is bound to the still-empty list, so the screen starts blank until a query
        // is submitted.
        setupAdapter();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing first makes each new query start from offset 0 instead of appending to
                // the old results.
                results.clear();
                loadResults(0,query);
                adapter.notifyDataSetChanged();
                // Stored so that scroll paging keeps searching with the same text.
                SearchMessage.this.query = query;
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; a search
                // runs only on submit.
                return false;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When the last item is visible, the next page starts at the current number of
                // results, e.g. offset 30 after the first thirty.
                if(layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() -1){
                    loadResults(results.size(),query);
                    adapter.notifyDataSetChanged();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    @Override
    protected void onStart() {
        // Opens and focuses the search field every time the screen starts, so the user can type at
        // once.
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.requestDisallowInterceptTouchEvent(true);
        super.onStart();
    }

}
