/*
 * Lists MessageEntry items in a RecyclerView with a banner ad row at every position whose last
 * digit is 5, using the same row mapping, layouts and image loading as MessageAdapter2. Binding
 * maps the position back to an entry index, fills the row and wires its buttons: clicks clear the
 * new flag and open FullNew, the favourite button adds the entry or drops it from the list, and
 * share hands intents to the context as a ShareCallback. Images come from a copy saved under
 * Android/data or from imageUrl through Picasso, and downloads are saved there while
 * sdcardPermission is 1.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so every NewsAdapter shares the list most recently passed to a constructor; the
     * favourite button removes entries from it directly.
     */
    public static List<MessageEntry> items;
    Context context;
    /**
     * Each NewsAdViewHolder constructor replaces this, so only the newest banner is referenced.
     */
    private AdView adView;

    public NewsAdapter(List<MessageEntry> list, Context context) {
        items = list;
        this.context = context;
    }

    /**
     * Same row count as MessageAdapter2: 6 entries give 7 rows, 15 give 15 + 18/9 = 17, and an
     * empty list gives 0.
     */
    @Override
    public int getItemCount() {
        // The ad rows come on top of the entries: one after the fifth entry and after every ninth
        // one from there, none after the last.
        return items.size() + (items.size() + 3) / 9;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Ad rows need no per-bind work; their banner was loaded in the NewsAdViewHolder
        // constructor.
        if (getItemViewType(position) == 20000) {
            NewsAdViewHolder ad = (NewsAdViewHolder) viewHolder;
        } else {

            // Every non-ad type was built as a NewsViewHolder in onCreateViewHolder.
            final NewsViewHolder holder = (NewsViewHolder) viewHolder;
            // The entry's place in the list: the ad rows above this row are not entries.
            final int index = position - (position + 5) / 10;
            // Example: ads sit at 5, 15 and 25, so position 26 gives 26 - 31/10 = 23, and position
            // 14 gives 14 - 19/10 = 13.
            final MessageEntry item = items.get(index);
            // A load still running for the row this holder showed before must not land on this one.
            Picasso.with(context).cancelRequest(holder.photoImage);
            // A Target download is keyed by the Target kept in the tag, not by the ImageView, so
            // it needs its own cancel.
            if (holder.photoImage.getTag() instanceof Target) Picasso.with(context).cancelRequest((Target) holder.photoImage.getTag());

            // newFlag 0 hides the badge; any other value shows it.
            if (item.newFlag == 0) {
                holder.newsImage.setVisibility(View.GONE);

            } else {
                holder.newsImage.setVisibility(View.VISIBLE);
            }

            // Both typefaces are read from the assets again on every bind.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "h_ar_b.ttf");
            Typeface regular = Typeface.createFromAsset(context.getAssets(), "h_ar_normal.ttf");

            // An textSize of 0 keeps the layout's size. Any other value is applied in sp.
            if (AdConfig.textSize != 0 ) {

                holder.titleText.setTextSize(AdConfig.textSize);
                holder.categoryText.setTextSize(AdConfig.textSize);
            }

            holder.titleText.setTypeface(regular);

            holder.categoryText.setTypeface(font);
            // Category, title and row clicks each clear the new flag in the database, hide the
            // badge, and open FullNew at the entry's place in the list, with its category and
            // message.
            holder.categoryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Cleared in MessageDatabase and in item together, so a later rebind keeps the
                    // badge hidden.
                    if (item.newFlag != 0) {

                        MessageDatabase messageDatabase = new MessageDatabase(context);

                        messageDatabase.setMessageNew(item.id, 0);
                        item.newFlag = 0;

                        holder.newsImage.setVisibility(View.GONE);

                    }

                    Intent intent = new Intent(context, FullNew.class);
                    // index, category and message are the values captured when this row was bound.
                    intent.putExtra("idm", index);
                    intent.putExtra("caty", item.category);
                    intent.putExtra("messg", item.message);
                    context.startActivity(intent);

                }

            });
            // The title gets its own copy of the steps, since once it has a listener its clicks no
            // longer reach the row's listener.
            holder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (item.newFlag != 0) {

                        MessageDatabase messageDatabase = new MessageDatabase(context);

                        messageDatabase.setMessageNew(item.id, 0);
                        item.newFlag = 0;

                        holder.newsImage.setVisibility(View.GONE);

                    }

                    Intent intent = new Intent(context, FullNew.class);
                    intent.putExtra("idm", index);
                    intent.putExtra("caty", item.category);
                    intent.putExtra("messg", item.message);
                    context.startActivity(intent);

                }

            });

            // Shows the diacritized message in the title; share then sends that text, while copy
            // still sends item.message.
            holder.diacriticsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new DiacriticInserter is built from the adapter's context on each tap.
                    DiacriticInserter diacriticInserter = new DiacriticInserter(context);
                    holder.titleText.setText(diacriticInserter.insertDiacritics(item.message));

                }

            });
            // Handles taps on parts of the row that no child with its own listener takes.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.newFlag != 0) {

                        MessageDatabase messageDatabase = new MessageDatabase(context);

                        messageDatabase.setMessageNew(item.id, 0);
                        item.newFlag = 0;

                        holder.newsImage.setVisibility(View.GONE);

                    }

                    Intent intent = new Intent(context, FullNew.class);
                    intent.putExtra("idm", index);
                    intent.putExtra("caty", item.category);
                    intent.putExtra("messg", item.message);
                    context.startActivity(intent);

                }

            });
            // Set after the listeners so each bind restores the plain message over diacritized
            // text left by the row this holder showed before.
            holder.titleText.setText(item.message);
            holder.categoryText.setText(item.category);

            // favorite 0 shows the off icon; any other value shows the on icon.
            if (item.favorite == 0) {
                holder.favouriteButton.setImageResource(R.drawable.ic_favourites_off);
            } else {
                holder.favouriteButton.setImageResource(R.drawable.ic_favourites);
            }

            holder.favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MessageDatabase messageDatabase = new MessageDatabase(context);

                    // When favorite is 1, the entry is cleared in the database and removed from
                    // items (a second quick tap finds it gone). Otherwise the database, the icon
                    // and item.favorite are set.
                    if (item.favorite == 1) {

                        messageDatabase.setMessageFavorite(item.id, 0);

                        // remove(Object) takes out the first element equal to item, and
                        // notifyDataSetChanged rebinds the rows with new indices and ad count;
                        // example: removing one of 6 entries leaves 5 + 8/9 = 5 rows, so the ad
                        // row at 5 goes away.
                        items.remove(item);
                        NewsAdapter.this.notifyDataSetChanged();

                    } else {

                        // This branch keeps the row and updates its icon and item in place.
                        messageDatabase.setMessageFavorite(item.id, 1);
                        holder.favouriteButton.setImageResource(R.drawable.ic_favourites);
                        item.favorite = 1;

                    }
                }
            });

            holder.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Copies item.message, so a diacritized title is not what goes to the
                    // clipboard.
                    new ClipboardHelper().copyText(context, item.message);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetWorldReadable")
                @Override
                public void onClick(View view) {

                    // Before any share path runs, these static flags are set: needsRefresh to 1
                    // and the other three to 0.
                    NewMessage.needsRefresh = 1;
                    Vip.restartFlag = 0;
                    Fivert.refreshFlag = 0;
                    Message.reloadPending = 0;

                    // Throws ClassCastException if the context given to the constructor does not
                    // implement ShareCallback.
                    ShareCallback callback = (ShareCallback) context;


                    // A hasImage other than 1 shares text, and so does hasImage 1 with sdcardPermission
                    // not 1, as no saved image can be shared then.
                    if (item.hasImage != 1 || AdConfig.sdcardPermission != 1) {

                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // "...\n" is appended to the shared text, while the callback gets the
                        // plain title with type 0.
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, holder.titleText.getText().toString() + "..." + "\n");
                        callback.shareText(shareIntent, holder.titleText.getText().toString(),0);


                    } else {

                        // A drawable on photoImage means an image was shown; the share URI then
                        // names the saved file for imageName under Android/data.
                        if (holder.photoImage.getDrawable() != null) {

                            Bitmap bm = ((BitmapDrawable) holder.photoImage.getDrawable()).getBitmap();

                            Intent share = new Intent(Intent.ACTION_SEND);
                            // getUriForFile throws IllegalArgumentException unless the authority
                            // matches a declared FileProvider whose configured paths cover the
                            // file.
                            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".MyFileProvider", new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), item.imageName));

                            share.setType("image/jpeg");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            // Without this grant the receiving app cannot read the content URI.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putExtra(Intent.EXTRA_TEXT,holder.titleText.getText().toString());

                            // Type 1 marks an image share for the callback.
                            callback.shareImage(share, holder.titleText.getText().toString(),1);

                        }else if (!item.message.isEmpty()){

                            // With no drawable yet, a non-empty message goes out as text, and only
                            // an empty one gets the toast.
                            Intent textIntent = new Intent(android.content.Intent.ACTION_SEND);
                            textIntent.setType("text/plain");
                            textIntent.putExtra(android.content.Intent.EXTRA_TEXT, holder.titleText.getText().toString() + "..." + "\n");
                            callback.shareText(textIntent, holder.titleText.getText().toString(),0);

                        }else{
                            Toast.makeText(context, "يجب تحميل الصورة", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Used only when sdcardPermission is 1 and no saved file exists. onBitmapLoaded shows and
            // saves the bitmap, onPrepareLoad shows the drawable it is given, and onBitmapFailed
            // ignores it.
            Target target = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    if(holder.photoImage!=null){
                        holder.photoImage.setImageBitmap(bitmap);

                    }
                    // cache the downloaded image on external storage
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Runs off the main thread, after the bitmap is already on screen.
                            File imageFile;
                            // Saves only while sdcardPermission is 1, and only once per imageName.
                            if(AdConfig.sdcardPermission == 1) {
                                // The same folder and name the bind checks, so the next bind of
                                // this entry loads the file instead of the URL.
                                File path = Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/");
                                imageFile = new File(path, item.imageName);
                                try {
                                    // The folder may not be there (yet).
                                    imageFile.getParentFile().mkdirs();
                                    // An existing file is kept, so the first finished download per
                                    // imageName is the one saved.
                                    if (!imageFile.exists()) {
                                        FileOutputStream fos;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            fos = new FileOutputStream(imageFile);
                                            // Saved as JPEG at quality 100, whatever the format of
                                            // the source.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                            fos.close();

                                        } else {
                                            fos = new FileOutputStream(imageFile);
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                            fos.close();
                                        }
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }


                            }

                        }
                    }).start();
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    holder.photoImage.setImageDrawable(placeHolderDrawable);
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }};

            // hasImage 0 hides the image; values other than 0 and 1 leave photoImage as this
            // holder last had it.
            if (item.hasImage == 0) {

                holder.photoImage.setVisibility(View.GONE);

            } else if (item.hasImage == 1) {

                // With sdcardPermission not 1, internetMode 0 passes imageUrl straight to the view and shows it.
                // Other values leave visibility unchanged.
                if (AdConfig.sdcardPermission != 1) {

                    if (AdConfig.internetMode == 0) {
                        Picasso.with(context)
                                .load(item.imageUrl)
                                .into(holder.photoImage);

                        holder.photoImage.setVisibility(View.VISIBLE);
                    }

                } else {

                    // sdcardPermission 1 prefers the saved file. Without it, internetMode 0 fetches through
                    // target, which writes that file, and internetMode 1 hides the image.
                    holder.photoImage.setVisibility(View.VISIBLE);

                    File path = Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/");
                    File imageFile = new File(path, item.imageName);

                    if (imageFile.exists()) {

                        // Loads the local File; the path string joins the name into the directory
                        // and names the same file checked above.
                        Picasso.with(context)
                                .load(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/" + item.imageName))
                                .into(holder.photoImage);

                    }else{if (AdConfig.internetMode == 0) {

                        holder.photoImage.setTag(target); // Picasso holds a Target only weakly
                        // NO_CACHE skips Picasso's memory-cache lookup, so the bitmap is decoded
                        // again and reaches target to be shown and saved.
                        Picasso.with(context)
                                .load(item.imageUrl)
                                .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE)
                                .into(target);
                    } else  if (AdConfig.internetMode == 1) {

                        holder.photoImage.setVisibility(View.GONE);
                    }
                    }


                }
            }

        }
    }

    /**
     * Ad rows use type 20000; all others get the base class default, 0.
     */
    @Override
    public int getItemViewType(int position) {

        // every tenth row, starting at position 5, is a banner ad
        return position % 10 == 5 ? 20000 : super.getItemViewType(position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Ad rows get the admob_news layout and all others itemmassge, the same layouts
        // MessageAdapter2 uses.
        if (viewType == 20000) {
            return new NewsAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.admob_news, parent, false));
        }

        return new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.itemmassge, parent, false));

    }

    /**
     * Holds the views of one itemmassge row; the bind resets text, icons, visibility and listeners
     * because holders are reused.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView categoryText;
        ImageView newsImage;
        ImageView copyButton;
        ImageView diacriticsButton;
        ImageView textImageButton;
        ImageView shareButton;
        ImageView favouriteButton;
        ImageView photoImage;

        public NewsViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.meesgtitle);
            categoryText = itemView.findViewById(R.id.meesgcatytitle);

            newsImage = itemView.findViewById(R.id.meesgnews);
            copyButton = itemView.findViewById(R.id.meesgcopy);
            diacriticsButton = itemView.findViewById(R.id.meesgfacbbok);
            textImageButton = itemView.findViewById(R.id.meesgwhats);
            shareButton = itemView.findViewById(R.id.meesgshare);
            favouriteButton = itemView.findViewById(R.id.meesgfivrt);
            photoImage = itemView.findViewById(R.id.photoimagmeesg);


        }
    }

    /**
     * Creates a SMART_BANNER AdView for AdConfig.bannerAdUnitId when the holder is built and
     * places it in layout_adob; a reused holder keeps its banner.
     */
    public class NewsAdViewHolder extends RecyclerView.ViewHolder {
        public NewsAdViewHolder(View view) {
            super(view);

            adView = new AdView(context);

            adView.setAdSize(AdSize.SMART_BANNER);

            adView.setAdUnitId(AdConfig.bannerAdUnitId);

            AdRequest adRequest = new AdRequest.Builder().build();


            // After both setters have run, this passes when either getter returns non-null.
            if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                adView.loadAd(adRequest);
            }
            LinearLayout linearLayout = view.findViewById(R.id.layout_adob);
            linearLayout.addView(adView);

        }

    }

}
