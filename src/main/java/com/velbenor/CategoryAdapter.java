/*
 * Lists categories in a RecyclerView, one row per Category, showing its title in an asset font,
 * its total count and a badge for new items. Rows are inflated from the itemcaty layout and bound
 * by position from the categories list. The caller owns that list and the adapter reads it
 * directly, so changes to it show after a notify call. A tap on a row, or on any of its three text
 * views, stores the category's top value plus one in MessageDatabase and opens the Message screen
 * for that category.
 */
package com.velbenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Supplies the asset manager for the font, the context for the database helper and the
     * startActivity call made on each click.
     */
    Context context;
    /**
     * Shared with the caller rather than copied: getItemCount and onBindViewHolder read it live,
     * so its size and order decide what the list shows.
     */
    public List<Category> categories;

    CategoryAdapter(List<Category> categories, Context context)
        {
                this.categories = categories;
                this.context = context;
            }

    @Override
    public int getItemCount()
        {
            return categories.size();
            }
    @SuppressLint("SetTextI18n")
            @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            // The cast holds because getItemViewType keeps the default type, so onCreateViewHolder
            // takes its second branch and builds a CategoryViewHolder.
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
        final Category item = categories.get(position);

        // The font is read from the app assets on every bind and is applied only to the title.
        Typeface arabic = Typeface.createFromAsset(context.getAssets(), "h_ar_normal.ttf");

        // A categoryTextSize of 0 keeps the size set in the layout.
        if(AdConfig.categoryTextSize != 0) categoryHolder.titleView.setTextSize(AdConfig.categoryTextSize);
        categoryHolder.titleView.setTypeface(arabic);
         categoryHolder.titleView.setText(item.title);
         categoryHolder.countView.setText(String.valueOf(item.count));
        // A nonzero newCount shows a badge such as "5+" for 5. Zero blanks the text and uses
        // INVISIBLE rather than GONE, so the badge keeps its space and the row does not shift.
        if (item.newCount != 0) {
            categoryHolder.newCountView.setVisibility(View.VISIBLE);
            categoryHolder.newCountView.setText(String.valueOf(item.newCount) + "+");
        } else {
            categoryHolder.newCountView.setText("");
            categoryHolder.newCountView.setVisibility(View.INVISIBLE);
        }
         // The title, the whole row, the badge and the count all do the same thing on a tap. Each
         // writes topValue + 1 for this category through a new MessageDatabase, so a category with
         // topValue 4 is stored with 5. It then opens Message with the category id under "idcaty"
         // and its title under "titlecaty". The listeners are set again on each bind, replacing
         // those left by the item a recycled holder showed before.
         categoryHolder.titleView.setOnClickListener(new View.OnClickListener() {
                     @Override
                      public void onClick(View view) {
                         MessageDatabase dbHelper
                           = new MessageDatabase(context);
                         dbHelper.setCategoryTopId(item.id, item.topValue + 1);
                          Intent intent = new Intent(context, Message.class);
                         intent.putExtra("idcaty", item.id);
                         intent.putExtra("titlecaty", item.title);
                        context.startActivity(intent);
                    }
                 });
         // Child views with their own listeners take their own taps, so this one answers only taps
         // on the row outside them.
         categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         MessageDatabase dbHelper
                                 = new MessageDatabase(context);
                         dbHelper.setCategoryTopId(item.id, item.topValue + 1);
                         Intent intent = new Intent(context, Message.class);
                         intent.putExtra("idcaty", item.id);
                         intent.putExtra("titlecaty", item.title);
                         context.startActivity(intent);
                     }
                 });
         categoryHolder.newCountView.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         MessageDatabase dbHelper
                                 = new MessageDatabase(context);
                         dbHelper.setCategoryTopId(item.id, item.topValue + 1);
                         Intent intent = new Intent(context, Message.class);
                         intent.putExtra("idcaty", item.id);
                         intent.putExtra("titlecaty", item.title);
                         context.startActivity(intent);
                     }
                 });
         categoryHolder.countView.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         MessageDatabase dbHelper
                                 = new MessageDatabase(context);
                         dbHelper.setCategoryTopId(item.id, item.topValue + 1);
                         Intent intent = new Intent(context, Message.class);
                         intent.putExtra("idcaty", item.id);
                         intent.putExtra("titlecaty", item.title);
                         context.startActivity(intent);
                     }
                 });
             }

    @Override
    public int getItemViewType(int position)
            {
                return super.getItemViewType(position);
            }

    /**
     * Both branches inflate itemcaty; only the holder class differs.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {

        if (viewType == 545454) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemcaty, parent, false);
                return new SpecialViewHolder(view);
            }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemcaty, parent, false);
            return new CategoryAdapter.CategoryViewHolder(view);
      }

    public class SpecialViewHolder extends RecyclerView.ViewHolder
        {
        SpecialViewHolder(View view)
                {
                        super(view);
                    }
            }

    /**
     * Keeps the three text views of an itemcaty row so each bind does not search the view tree
     * again.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder
            {
            TextView countView;
            TextView newCountView;
            TextView titleView;
            CategoryViewHolder(View view) {
                super(view);
                countView = view.findViewById(R.id.catycount);
                newCountView = view.findViewById(R.id.catynewcount);
                titleView = view.findViewById(R.id.texttitlecaty);
            }
        }
}
