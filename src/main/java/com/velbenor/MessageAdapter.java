/*
 * Binds message rows that show text, a category, a "new" badge, an optional photo and action
 * buttons for diacritics, favourite, copy and share. Tapping the title, category or row opens
 * FullinfoFavert with the row's position, category and message. Unfavouriting writes through
 * MessageDatabase and removes the item from the static messages list, which is shared by all
 * instances. For imageType 1, the photo comes from a JPEG saved earlier under the public
 * Android/data folder. If there is no such file, it is fetched from imageUrl into a Picasso
 * Target, which shows it and saves it on a background thread. The share button later uses that
 * saved file. Behaviour depends on the static AdConfig flags textSize, sdcardPermission and
 * internetMode.
 */
package com.velbenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_PLACEHOLDER = 754554;
    private static final int VIEW_TYPE_EMPTY = 545454;

    /**
     * Static, so every adapter instance, and any other code using MessageAdapter.messages, shares
     * the list that was assigned last. Each new adapter replaces it.
     */
    public static List<MessageItem> messages;
    /**
     * Used for Picasso, font assets, database access, starting activities and the ShareCallback
     * cast at share time.
     */
    Context context;

    public MessageAdapter(List<MessageItem> messages, Context context) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Return the size of your itemData
        return messages.size();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (getItemViewType(position) == VIEW_TYPE_PLACEHOLDER) {

            final PlaceholderViewHolder placeholderViewHolder = (PlaceholderViewHolder) viewHolder;
        } else {

            final MessageViewHolder holder = (MessageViewHolder) viewHolder;
            // The item is captured final, so the listeners below act on this item even if rows
            // shift later.
            final MessageItem item = messages.get(position);
            // A load still running for the row this holder showed before must not land on this one.
            Picasso.with(context).cancelRequest(holder.photoImage);
            // The tag holds the Target set when a download is started for saving. Cancelling it as
            // well stops that older load from filling this holder.
            if (holder.photoImage.getTag() instanceof Target) Picasso.with(context).cancelRequest((Target) holder.photoImage.getTag());
            // Both fonts are read from assets on every bind.
            Typeface boldTypeface=Typeface.createFromAsset(context.getAssets(), "h_ar_b.ttf");
            final Typeface normalTypeface=Typeface.createFromAsset(context.getAssets(), "h_ar_normal.ttf");
            // A value of 0 keeps the layout size. Otherwise both text views use AdConfig.textSize.
            if(AdConfig.textSize!=0) {
                holder.titleView.setTextSize(AdConfig.textSize);
                holder.categoryView.setTextSize(AdConfig.textSize);
            }
            holder.titleView.setTypeface(normalTypeface);
            holder.categoryView.setTypeface(boldTypeface);
            // Tapping the category opens the detail screen. The position passed is the one
            // captured when this row was bound.
            holder.categoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FullinfoFavert.class);

                    // this is used to get the position of the item the user pressed
                    intent.putExtra("idm", position);
                    intent.putExtra("caty",item.category);
                    intent.putExtra("messg",item.message);
                    context.startActivity(intent);
                }
            });
            // Same as the category tap: it passes the bind-time position, the category and the
            // original message.
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FullinfoFavert.class);

                    // this is used to get the position of the item the user pressed
                    intent.putExtra("idm", position);
                    intent.putExtra("caty",item.category);
                    intent.putExtra("messg",item.message);
                    context.startActivity(intent);
                }
            });


            holder.titleView.setText(item.message);
            holder.categoryView.setText(item.category);
            // Any nonzero newFlag shows the badge.
            holder.newsImage.setVisibility(item.newFlag == 0 ? View.GONE : View.VISIBLE);

            // The star is set on every bind, so a recycled holder does not keep the previous row's
            // state.
            if (item.favorite == 0) {
                holder.favouriteButton.setImageResource(R.drawable.ic_favourites_off);
            } else {
                holder.favouriteButton.setImageResource(R.drawable.ic_favourites);
            }
            holder.diacriticsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the shown text gets the diacritics. item.message keeps its original value
                    // and is what the copy button uses.
                    DiacriticInserter diacriticInserter = new DiacriticInserter(context);
                    String inputs=diacriticInserter.insertDiacritics(item.message);
                    holder.titleView.setText(inputs);
                }
            });


            // Unfavouriting removes the row where it now stands and notifies with that position and
            // the new list size. Favouriting writes the flag and sets the star.
            holder.favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new MessageDatabase is created on every tap.
                    MessageDatabase db = new MessageDatabase(context);
                    if (item.favorite == 1) {
                        // un-favorite the message
                        db.setMessageFavorite(item.id, 0);
                        // A second quick tap finds the row already gone.
                        int at = messages.indexOf(item);
                        if (at == -1) return;
                        messages.remove(at);
                        notifyItemRemoved(at);
                        notifyItemRangeChanged(at, messages.size());

                    } else {
                        // favorite the message
                        db.setMessageFavorite(item.id, 1);
                        // Updating item.favorite means the next tap on this row takes the
                        // unfavourite branch.
                        holder.favouriteButton.setImageResource(R.drawable.ic_favourites);
                        item.favorite = 1;
                    }
                }

            });

            // Copies item.message, so diacritics added only to the view are not included.
            holder.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardHelper ch = new ClipboardHelper();
                    ch.copyText(context, item.message);
                }
            });

            // The first tap on a new message clears the flag in the database, in the item and on
            // the badge. Each tap then opens the detail screen, as the title and category taps do.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.newFlag != 0) {
                        MessageDatabase db = new MessageDatabase(context);
                        db.setMessageNew(item.id, 0);
                        item.newFlag = 0;
                        holder.newsImage.setVisibility(View.GONE);
                    }
                    Intent intent = new Intent(context, FullinfoFavert.class);
                    // this is used to get the position of the item the user pressed
                    intent.putExtra("idm", position);
                    intent.putExtra("caty",item.category);
                    intent.putExtra("messg",item.message);
                    context.startActivity(intent);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetWorldReadable")
                @Override
                public void onClick(View v) {
                    // Fivert.refreshFlag is the only one of these four static flags set to 1 before a
                    // share from this list.
                    NewMessage.needsRefresh=0;
                    Vip.restartFlag=0;
                    Fivert.refreshFlag=1;
                    Message.reloadPending=0;
                    // The cast throws ClassCastException unless the context passed to the
                    // constructor implements ShareCallback.
                    ShareCallback shareCallBack = (ShareCallback) context;

                    // For imageType 1 with AdConfig.sdcardPermission 1, the saved file is shared if
                    // the image view has a drawable, and the text is shared if not. Otherwise the
                    // text is always shared.
                    if (item.imageType == 1 && AdConfig.sdcardPermission == 1) {
                        Intent shareIntent;
                        if (holder.photoImage.getDrawable() != null) {
                            // The cast fails unless the drawable in the image view is a
                            // BitmapDrawable.
                            BitmapDrawable drawable = (BitmapDrawable) holder.photoImage.getDrawable();//convert ImageView to BitmapDrawable
                            final Bitmap bitmap = drawable.getBitmap();//convert from BitmapDrawable to Bitmap
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            // Points to the same path the Target writes to (public directory plus
                            // item.imageFileName). The URI is given through the FileProvider
                            // authority packageName + ".MyFileProvider".
                            Uri bmpUri = FileProvider.getUriForFile(context,
                                    context.getPackageName() + ".MyFileProvider",
                                    new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), item.imageFileName));


                            shareIntent.setType("image/jpeg");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The shared text is what the view shows, so it includes diacritics if
                            // that button was pressed. The last argument is 1 for an image share
                            // and 0 for a text share.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, holder.titleView.getText().toString());
                            shareCallBack.shareImage(shareIntent, holder.titleView.getText().toString(), 1);
                        } else {

                            // An empty message with no loaded image shares nothing and shows a
                            // toast.
                            if (!item.message.isEmpty()) {
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                // Only the intent text gets the "...\n" suffix. The callback
                                // receives the plain view text.
                                shareIntent.putExtra(Intent.EXTRA_TEXT, holder.titleView.getText().toString() + "...\n");

                                shareCallBack.shareText(shareIntent, holder.titleView.getText().toString(), 0);
                            } else {
                                Toast.makeText(context, "يجب تحميل الصورة", Toast.LENGTH_SHORT).show();
                            }
                        }

                }else{
                    // This branch covers rows without an image, and every row when
                    // sdcardPermission is not 1.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,holder.titleView.getText().toString()+"...\n");


                    shareCallBack.shareText(shareIntent,holder.titleView.getText().toString(),0);
                }

                }
            });

            // A delivered bitmap is shown at once. It is then written on a separate thread as a
            // JPEG at quality 100, but only when AdConfig.sdcardPermission is 1.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    if(holder.photoImage!=null) {
                        holder.photoImage.setImageBitmap(bitmap);
                    }
                    // The permission flag is checked when the thread runs, not when the load
                    // started.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(AdConfig.sdcardPermission==1) {
                                File storageDir = Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/");
                                String filename = item.imageFileName;
                                File file = new File(storageDir, filename);
                                try {
                                    // An existing file is never overwritten, so the first saved
                                    // copy is kept. Both SDK branches write the file the same way.
                                    // An IOException is only printed.
                                    // The folder may not be there (yet).
                                    file.getParentFile().mkdirs();
                                    if (!file.exists()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            FileOutputStream ostream = new FileOutputStream(file);
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                            ostream.close();
                                        } else {
                                            FileOutputStream ostream = new FileOutputStream(file);
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                            ostream.close();
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }});
                    t.start();
                }
                // On failure nothing is changed, so the view keeps the placeholder set in
                // onPrepareLoad.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Shows Picasso's placeholder while the load is under way. This may be null.
                    holder.photoImage.setImageDrawable(placeHolderDrawable);
                }
            };

            // imageType 0 hides the photo. Values other than 0 and 1 leave the visibility as the
            // previous bind left it.
            if (messages.get(viewHolder.getAdapterPosition()).imageType == 0) {
                holder.photoImage.setVisibility(View.GONE);
            } else if (messages.get(viewHolder.getAdapterPosition()).imageType == 1) {
                // When AdConfig.sdcardPermission is not 1, the image loads straight from imageUrl, and only
                // when AdConfig.internetMode is 0.
                if(AdConfig.sdcardPermission!=1) {
                    // With internetMode nonzero, nothing is loaded here and the visibility is left
                    // unchanged.
                    if(AdConfig.internetMode==0) {
                        Picasso.with(context).load(item.imageUrl).into(holder.photoImage);
                        holder.photoImage.setVisibility(View.VISIBLE);
                    }

                } else {

                    // Made visible before the checks below. The internetMode 1 branch may hide it
                    // again.
                    holder.photoImage.setVisibility(View.VISIBLE);

                File storageDir = Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/");
                final File file = new File(storageDir, messages.get(viewHolder.getAdapterPosition()).imageFileName);

                // A file saved earlier is loaded from disk. Otherwise the URL is fetched without
                // caching into target, which saves it. An AdConfig.internetMode value of 1 hides the
                // view instead.
                if (file.exists()) {
                    // Builds the same path as file, by string concatenation, and loads it through
                    // Picasso's File overload.
                    Picasso.with(context).load(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/" +
                            item.imageFileName)).into(holder.photoImage);
                } else {

                        if(AdConfig.internetMode==0) {
                            holder.photoImage.setTag(target); // Picasso holds a Target only weakly
                            Picasso.with(context).load(item.imageUrl)
                                    .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE).into(target);
                        }else
                            if(AdConfig.internetMode==1){
                                holder.photoImage.setVisibility(View.GONE);
                            }
                }
            }
        }

    }
}

    /**
     * Defers to the base adapter, which returns 0, so onCreateViewHolder always builds a
     * MessageViewHolder.
     */
    @Override
    public int getItemViewType(int position) {

        return super.getItemViewType(position);
    }

    /**
     * Both branches inflate the same message layout and differ only in the holder class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_EMPTY) {
            return new PlaceholderViewHolder((LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itemmassge, parent, false)));
        } else {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itemmassge, parent, false);
            return new MessageViewHolder(itemView);
        }

    }

    /**
     * Looks up every row view once per created holder. onBindViewHolder then uses these fields
     * without searching the layout again.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView categoryView;
        ImageView newsImage;
        ImageView copyButton;
        ImageView diacriticsButton;
        ImageView textImageButton;
        ImageView shareButton;
        ImageView favouriteButton;
        ImageView photoImage;


        public MessageViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.meesgtitle);
            categoryView = view.findViewById(R.id.meesgcatytitle);
            newsImage = view.findViewById(R.id.meesgnews);
            copyButton = view.findViewById(R.id.meesgcopy);
            diacriticsButton = view.findViewById(R.id.meesgfacbbok);
            textImageButton = view.findViewById(R.id.meesgwhats);
            shareButton = view.findViewById(R.id.meesgshare);
            favouriteButton = view.findViewById(R.id.meesgfivrt);
            photoImage = view.findViewById(R.id.photoimagmeesg);
        }
    }

    /**
     * Wraps the inflated view without looking up any child views.
     */
    public class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View view) {
            super(view);
        }
    }

}
