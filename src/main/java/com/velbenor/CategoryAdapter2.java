/*
 * Shows a list of categories as rows with a title and a checkbox, and lets the user switch each
 * category on or off. onBindViewHolder styles each row from AdConfig and copies
 * CategoryItem2.checked into the checkbox. It then wires three toggle paths: the checkbox, the
 * whole row and the title. Each path flips checked, writes the new value through
 * MessageDatabase.setCategoryShowId and updates the checkbox. The list passed to the constructor
 * is kept as given, so toggles change items that any other holder of that list also sees.
 */
package com.velbenor;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class CategoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_PLACEHOLDER = 754554;
    private static final int VIEW_TYPE_EMPTY = 545454;
    /**
     * Rows are read from this list by position, and every toggle writes the new checked value back
     * into its item.
     */
    public List<CategoryItem2> categories;
    /**
     * Used to read the font asset and to open MessageDatabase on each toggle.
     */
    Context context;
    public CategoryAdapter2(List<CategoryItem2> categories,Context context) {

        this.categories = categories;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        // Return the size of your itemData
        return categories.size();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (getItemViewType(position) == VIEW_TYPE_PLACEHOLDER) {
            final PlaceholderViewHolder placeholderViewHolder = (PlaceholderViewHolder) viewHolder;
        } else {
            final CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
            // The item is captured final so the listeners below act on the item bound here, not on
            // whatever the position holds later.
            final CategoryItem2 item = categories.get(position);
            // The font is read from assets again on every bind.
            Typeface normalTypeface=Typeface.createFromAsset(context.getAssets(), "h_ar_normal.ttf");
            // A value of 0 in AdConfig.categoryTextSize keeps the text size from the layout.
            if(AdConfig.categoryTextSize!=0) {
                holder.titleView.setTextSize(AdConfig.categoryTextSize);
            }
            // isNew == 1 gets the green background and any other value none, so a recycled row
            // does not keep it.
            if(item.isNew==1){
                holder.itemView.setBackgroundResource(R.drawable.shaphwafgreen);
            } else {
                holder.itemView.setBackgroundResource(0);
            }
            holder.titleView.setTypeface(normalTypeface);
            holder.titleView.setText(item.title);
            // Detach the listener of the previously bound item before updating the checked state
            holder.checkBox.setOnCheckedChangeListener(null);
            if (item.checked==1) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // The decision uses item.checked, not b. Example: item.checked is 1 and the user taps
            // the box, so it is now unchecked. The listener writes 0, calls setChecked(false) and
            // sets item.checked to 0. Since the box is already unchecked, that setChecked call
            // changes nothing and does not fire the listener again.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (item.checked==1) {
                        MessageDatabase db = new MessageDatabase(context);
                        db.setCategoryShowId(item.id,0);
                        holder.checkBox.setChecked(false);
                        item.checked=0;
                    }else{
                        MessageDatabase db = new MessageDatabase(context);
                        db.setCategoryShowId(item.id,1);
                        holder.checkBox.setChecked(true);
                        item.checked=1;
                    }

                }
            });
            // setChecked here changes the box state, so it runs the checkbox listener first. That
            // listener still sees the old item.checked, writes the same new value and updates
            // item.checked itself. The assignment below then repeats it. If item.checked were
            // flipped before setChecked, the listener would flip it back.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.checked==1) {

                        MessageDatabase db = new MessageDatabase(context);
                        db.setCategoryShowId(item.id,0);
                        holder.checkBox.setChecked(false);
                        item.checked=0;
                    }else{

                        MessageDatabase db = new MessageDatabase(context);
                        db.setCategoryShowId(item.id,1);
                        holder.checkBox.setChecked(true);
                        item.checked=1;

                    }

                }
            });
            // Gives the title the same toggle as the row. A title with its own click listener
            // takes the tap itself, so the row listener does not run for it.
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.checked==1) {

                        MessageDatabase db = new MessageDatabase(context);
                        db.setCategoryShowId(item.id,0);
                        holder.checkBox.setChecked(false);
                        item.checked=0;
                    }else{

                        MessageDatabase db = new MessageDatabase(context);
                        db.setCategoryShowId(item.id,1);
                        holder.checkBox.setChecked(true);
                        item.checked=1;

                    }

                }
            });




        }
    }

    /**
     * The base adapter returns 0 for every position, so every row is created and bound as a
     * category row.
     */
    @Override
    public int getItemViewType(int position) {

        return super.getItemViewType(position);
    }

    /**
     * Both branches inflate the same row layout. Only the holder type differs.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_EMPTY) {
            return new PlaceholderViewHolder((LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itemcatysection, parent, false)));
        } else {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itemcatysection, parent, false);
            return new CategoryViewHolder(itemView);
        }

    }
    /**
     * Looks up the title and checkbox once per created holder, so binding does not repeat
     * findViewById.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        CheckBox checkBox;
        public CategoryViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.texttitlecatysection);
            checkBox=view.findViewById(R.id.checkboxcatysection);
        }
    }


    public class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View view) {
            super(view);
        }
    }


}
