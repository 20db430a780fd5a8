/*
 * Lists CategoryItem messages in a RecyclerView with a banner ad row at every position whose last
 * digit is 5. getItemViewType picks the row kind, onCreateViewHolder inflates the matching holder,
 * and onBindViewHolder maps the position back to a message index, fills the views and wires the
 * buttons. The buttons update the new and favorite flags through MessageDatabase, open
 * FullinfoMessg, and copy, share or render the title text. Images come through Picasso from a copy
 * saved under Android/data or from imageUrl, and a download can be saved there for later binds.
 * Sharing casts the context to ShareCallback, so the context must implement it.
 */
package com.velbenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so every MessageAdapter2 instance reads the list most recently handed to any
     * constructor; the bind code indexes into it and the click handlers change its items in place.
     */
    public static List<CategoryItem> messages;
    /**
     * Overwritten with the adapter position on every bind, so it holds only the position of the
     * last row bound, in whatever order RecyclerView binds them.
     */
    public int position;
    Context context;
    /**
     * Each MessageAdViewHolder constructor replaces this, so it refers only to the banner created
     * most recently.
     */
    private AdView adView;

    /**
     * Stores the list reference itself, so favorite and new-flag changes made by clicks show up in
     * that same list.
     */
    public MessageAdapter2(List<CategoryItem> list, Context context) {
        messages = list;
        this.context = context;
    }

    /**
     * Example: 6 messages give 6 + 9/9 = 7 rows with the ad at position 5; 15 messages give 15 +
     * 18/9 = 17 rows with ads at 5 and 15; an empty list gives 0 rows.
     */
    @Override
    public int getItemCount() {
        // The ad rows come on top of the messages: one after the fifth message and after every
        // ninth one from there, none after the last.
        return messages.size() + (messages.size() + 3) / 9;
    }

    /**
     * Draws the text in two halves on a bitmap two thirds as wide as the measured text and four
     * lines tall. Example: width 300 gives thirdWidth 100 and a 200 px wide bitmap; line height 42
     * gives height 168, with baselines at (84, 84) and (84, 163). Empty or very short text gets a
     * bitmap one pixel wide, as Bitmap.createBitmap rejects width 0.
     */
    public Bitmap renderTextBitmap(String text, int id) {
        // Anti-aliased red 35 px text, left-aligned so each drawText call starts exactly at its x
        // coordinate.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(35.0f);
        paint.setColor(Color.RED);
        paint.setTextAlign(Paint.Align.LEFT);
        float measureText = paint.measureText(text);
        int textWidth = (int) (measureText + 0.5f);
        // Integer division; a text 1 or 2 px wide gives thirdWidth 0, which is where the
        // Math.max(1, ...) below takes over.
        int thirdWidth = textWidth / 3;
        int remainingWidth = textWidth - thirdWidth;
        // ascent is negative, so descent minus ascent is the full line height, rounded to the
        // nearest pixel.
        int lineHeight = (int) (paint.descent() + (-paint.ascent()) + 0.5d);
        int bitmapHeight = lineHeight * 4;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, thirdWidth * 2), bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int length = text.length();
        // For an odd length the second half gets the extra character: "abcde" draws "ab" on the
        // first line and "cde" on the second.
        int half = length / 2;
        int halfHeight = bitmapHeight / 2;
        // Both halves start at x = halfHeight, so the left inset follows the text size rather than
        // the text width.
        canvas.drawText(text.substring(0, half), halfHeight, halfHeight, paint);
        // The second baseline sits 5 px above the bottom edge of the bitmap.
        canvas.drawText(text.substring(half, length), halfHeight, bitmapHeight - 5, paint);
        return bitmap;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Ad rows return here: their banner is created and loaded once in the MessageAdViewHolder
        // constructor, not on each bind.
        if (getItemViewType(position) == 20000) {
            return;
        }
        // The cast holds because every non-ad view type gets a MessageViewHolder from
        // onCreateViewHolder.
        final MessageAdapter2.MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
        // The message's place in the list: the ad rows above this row are not messages.
        final int index = position - (position + 5) / 10;
        // Example: position 16 gives 16 - 21/10 = 14, the fifteenth message; position 4 gives 4 -
        // 9/10 = 4, as no ad row comes before it.
        final CategoryItem categoryItem = messages.get(index);
        // A load still running for the row this holder showed before must not land on this one.
        Picasso.with(this.context).cancelRequest(messageViewHolder.photoImage);
        // Downloads made through imageTarget are keyed by the Target kept in the tag, not by the
        // ImageView, so they need their own cancel.
        if (messageViewHolder.photoImage.getTag() instanceof Target) Picasso.with(this.context).cancelRequest((Target) messageViewHolder.photoImage.getTag());
        // A text-image click hides titleText on this holder, so binding shows it again before the
        // row is reused.
        messageViewHolder.titleText.setVisibility(View.VISIBLE);
        // Both typefaces are read from the assets again on every bind: bold for the category,
        // normal for the title.
        Typeface boldTypeface = Typeface.createFromAsset(this.context.getAssets(), "h_ar_b.ttf");
        messageViewHolder.titleText.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "h_ar_normal.ttf"));
        messageViewHolder.categoryText.setTypeface(boldTypeface);
        // An textSize of 0 keeps the layout's text size. Any other value is applied in sp to both
        // title and category.
        if (AdConfig.textSize != 0) {
            messageViewHolder.titleText.setTextSize(AdConfig.textSize);
            messageViewHolder.categoryText.setTextSize(AdConfig.textSize);
        }
        // newFlag 0 hides the badge; any other value shows it.
        if (categoryItem.newFlag == 0) {
            messageViewHolder.newsImage.setVisibility(View.GONE);
        } else {
            messageViewHolder.newsImage.setVisibility(View.VISIBLE);
        }
        // A click clears the flag in MessageDatabase and in categoryItem, so a later rebind keeps
        // the badge hidden, then opens FullinfoMessg with the index, category and message captured
        // at this bind.
        messageViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (categoryItem.newFlag != 0) {
                    new MessageDatabase(MessageAdapter2.this.context).setMessageNew(categoryItem.id, 0);
                    categoryItem.newFlag = 0;
                    messageViewHolder.newsImage.setVisibility(View.GONE);
                }
                Intent intent = new Intent(MessageAdapter2.this.context, FullinfoMessg.class);
                // "idm" carries the message's place in the list, which FullinfoMessg pages
                // through.
                intent.putExtra("idm", index);
                intent.putExtra("caty", categoryItem.category);
                intent.putExtra("messg", categoryItem.message);
                MessageAdapter2.this.context.startActivity(intent);
            }
        });
        // The same steps as the row click, attached to the category text, which takes its own
        // clicks once it has a listener.
        messageViewHolder.categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (categoryItem.newFlag != 0) {
                    new MessageDatabase(MessageAdapter2.this.context).setMessageNew(categoryItem.id, 0);
                    categoryItem.newFlag = 0;
                    messageViewHolder.newsImage.setVisibility(View.GONE);
                }
                Intent intent = new Intent(MessageAdapter2.this.context, FullinfoMessg.class);
                intent.putExtra("idm", index);
                intent.putExtra("caty", categoryItem.category);
                intent.putExtra("messg", categoryItem.message);
                MessageAdapter2.this.context.startActivity(intent);
            }
        });
        // The same steps again for the title text.
        messageViewHolder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (categoryItem.newFlag != 0) {
                    new MessageDatabase(MessageAdapter2.this.context).setMessageNew(categoryItem.id, 0);
                    categoryItem.newFlag = 0;
                    messageViewHolder.newsImage.setVisibility(View.GONE);
                }
                Intent intent = new Intent(MessageAdapter2.this.context, FullinfoMessg.class);
                intent.putExtra("idm", index);
                intent.putExtra("caty", categoryItem.category);
                intent.putExtra("messg", categoryItem.message);
                MessageAdapter2.this.context.startActivity(intent);
            }
        });
        this.position = position;
        // Replaces the title with the diacritized message. Copy, share and the text image read
        // titleText, so afterwards they use this text.
        messageViewHolder.diacriticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new DiacriticInserter is built from the adapter's context on each tap.
                messageViewHolder.titleText.setText(new DiacriticInserter(MessageAdapter2.this.context).insertDiacritics(categoryItem.message));
            }
        });
        // A long press on the title does what the diacritics button does.
        messageViewHolder.titleText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                messageViewHolder.titleText.setText(new DiacriticInserter(MessageAdapter2.this.context).insertDiacritics(categoryItem.message));
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        // Set after the listeners so each bind restores the plain message, replacing diacritized
        // text left from the row this holder showed before.
        messageViewHolder.titleText.setText(categoryItem.message);
        messageViewHolder.categoryText.setText(categoryItem.category);
        // favorite 0 shows the off icon; any other value shows the on icon.
        if (categoryItem.favorite == 0) {
            messageViewHolder.favouriteButton.setImageResource(R.drawable.ic_favourites_off);
        } else {
            messageViewHolder.favouriteButton.setImageResource(R.drawable.ic_favourites);
        }
        // Toggle: favorite 1 is written as 0 with a removal toast, any other value is written as 1
        // with an added toast; MessageDatabase, the icon and categoryItem change together so a
        // rebind draws the same state.
        messageViewHolder.favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDatabase messageDatabase = new MessageDatabase(MessageAdapter2.this.context);
                if (categoryItem.favorite == 1) {
                    messageDatabase.setMessageFavorite(categoryItem.id, 0);
                    messageViewHolder.favouriteButton.setImageResource(R.drawable.ic_favourites_off);
                    Toast.makeText(MessageAdapter2.this.context, "تمت الازالة من المفضلة", Toast.LENGTH_SHORT).show();
                    categoryItem.favorite = 0;
                    return;
                }
                messageDatabase.setMessageFavorite(categoryItem.id, 1);
                messageViewHolder.favouriteButton.setImageResource(R.drawable.ic_favourites);
                Toast.makeText(MessageAdapter2.this.context, "تمة الاضافة الى المفضلة", Toast.LENGTH_SHORT).show();
                categoryItem.favorite = 1;
            }
        });
        messageViewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies what the title shows, which is the diacritized text after a diacritics
                // tap or a long press.
                new ClipboardHelper().copyText(MessageAdapter2.this.context, messageViewHolder.titleText.getText().toString());
            }
        });
        messageViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint({"SetWorldReadable"})
            public void onClick(View view) {
                // Before any share path runs, these static flags are set: reloadPending to 1 and
                // the other three to 0.
                Message.reloadPending = 1;
                Fivert.refreshFlag = 0;
                NewMessage.needsRefresh = 0;
                Vip.restartFlag = 0;
                // Throws ClassCastException if the context given to the constructor does not
                // implement ShareCallback.
                ShareCallback shareCallback = (ShareCallback) MessageAdapter2.this.context;
                // A hasImage other than 1 shares text, and so does hasImage 1 with sdcardPermission
                // not 1, as no saved image can be shared then.
                if (categoryItem.hasImage != 1 || AdConfig.sdcardPermission != 1) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // "...\n" is appended to the shared text, while the callback's second argument
                    // is the plain title, with type 0.
                    intent.putExtra(Intent.EXTRA_TEXT, messageViewHolder.titleText.getText().toString() + "...\n");
                    shareCallback.shareText(intent, messageViewHolder.titleText.getText().toString(), 0);
                } else {
                    // A drawable on photoImage means an image was shown; the share URI then names
                    // the saved file for imageName under Android/data.
                    if (messageViewHolder.photoImage.getDrawable() != null) {
                        Bitmap bitmap = ((BitmapDrawable) messageViewHolder.photoImage.getDrawable()).getBitmap();
                        Intent imageIntent = new Intent(Intent.ACTION_SEND);
                        // getUriForFile throws IllegalArgumentException unless the authority,
                        // package name plus ".MyFileProvider", matches a declared FileProvider
                        // whose configured paths cover the file.
                        Uri uri = FileProvider.getUriForFile(MessageAdapter2.this.context, MessageAdapter2.this.context.getPackageName() + ".MyFileProvider", new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), categoryItem.imageName));
                        imageIntent.setType("image/jpeg");
                        imageIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the receiver open the content URI.
                        imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        imageIntent.putExtra(Intent.EXTRA_TEXT, messageViewHolder.titleText.getText().toString());
                        // Type 1 tells the callback this is an image share; the text paths pass 0.
                        shareCallback.shareImage(imageIntent, messageViewHolder.titleText.getText().toString(), 1);
                    } else if (!categoryItem.message.isEmpty()) {
                        Intent textIntent = new Intent(Intent.ACTION_SEND);
                        textIntent.setType("text/plain");
                        textIntent.putExtra(Intent.EXTRA_TEXT, messageViewHolder.titleText.getText().toString() + "...\n");
                        shareCallback.shareText(textIntent, messageViewHolder.titleText.getText().toString(), 0);
                    } else {
                        Toast.makeText(MessageAdapter2.this.context, "يجب تحميل الصورة", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Renders the current title into a bitmap, hides the title, and writes a copy of that
        // bitmap as a PNG named after categoryItem.id.
        messageViewHolder.textImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final Bitmap renderTextBitmap = MessageAdapter2.this.renderTextBitmap(messageViewHolder.titleText.getText().toString(), categoryItem.id);
                    messageViewHolder.titleText.setVisibility(View.GONE);
                    Bitmap createBitmap = Bitmap.createBitmap(renderTextBitmap);
                    // The path is the data directory followed by /data/com.velbenor/, so id 42
                    // gives 42.png in that folder; an IOException is only printed, and the title
                    // stays hidden until the next bind.
                    FileOutputStream fileOutputStream = new FileOutputStream(Environment.getDataDirectory() + "/data/com.velbenor/" + categoryItem.id + ".png");
                    createBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    createBitmap.recycle();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Used only when sdcardPermission is 1 and no saved file exists. onPrepareLoad shows the
        // drawable it is given, onBitmapFailed ignores it, and onBitmapLoaded shows the bitmap and
        // saves it.
        Target imageTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable drawable) {
                messageViewHolder.photoImage.setImageDrawable(drawable);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                if (messageViewHolder.photoImage != null) {
                    messageViewHolder.photoImage.setImageBitmap(bitmap);
                }
                // cache the downloaded image on external storage
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The same folder and name the bind checks, so the next bind of this
                        // message loads the file instead of the URL.
                        File file = new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), categoryItem.imageName);
                        try {
                            // The folder may not be there (yet).
                            file.getParentFile().mkdirs();
                            // An existing file is left as it is, so the first finished download
                            // per imageName is the one kept.
                            if (!file.exists()) {
                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                // Saved as JPEG at quality 100, whatever the format of the source.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };
        // hasImage 0 hides the image; values other than 0 and 1 leave photoImage as this holder
        // last had it.
        if (categoryItem.hasImage == 0) {
            messageViewHolder.photoImage.setVisibility(View.GONE);
        } else if (categoryItem.hasImage == 1) {
            // With sdcardPermission not 1, internetMode 0 passes imageUrl straight to the view and shows it.
            // Other internetMode values leave visibility unchanged.
            if (AdConfig.sdcardPermission != 1) {
                if (AdConfig.internetMode == 0) {
                    Picasso.with(this.context).load(categoryItem.imageUrl).into(messageViewHolder.photoImage);
                    messageViewHolder.photoImage.setVisibility(View.VISIBLE);
                }
            } else {
                // sdcardPermission 1 prefers the file saved under Android/data. Without it, internetMode 0
                // fetches through imageTarget, which writes that file, and internetMode 1 hides the
                // image.
                messageViewHolder.photoImage.setVisibility(View.VISIBLE);
                if (new File(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/"), categoryItem.imageName).exists()) {
                    // Picasso loads the local File; the path string joins the name into the
                    // directory and names the same file checked above.
                    Picasso.with(this.context).load(Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/" + categoryItem.imageName)).into(messageViewHolder.photoImage);
                } else if (AdConfig.internetMode == 0) {
                    messageViewHolder.photoImage.setTag(imageTarget); // Picasso holds a Target only weakly
                    // NO_CACHE skips Picasso's memory-cache lookup, so the bitmap is decoded again
                    // and handed to imageTarget to be shown and saved.
                    Picasso.with(this.context).load(categoryItem.imageUrl).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE).into(imageTarget);
                } else if (AdConfig.internetMode == 1) {
                    messageViewHolder.photoImage.setVisibility(View.GONE);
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 20000 gets the admob_news layout and every other type the itemmassge layout;
        // passing false uses the parent only for layout params.
        if (viewType == 20000) {
            return new MessageAdViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.admob_news, viewGroup, false));
        }
        return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemmassge, viewGroup, false));
    }

    /**
     * Holds the views of one itemmassge row; onBindViewHolder resets text, icons, visibility and
     * listeners on each bind because RecyclerView reuses holders.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView categoryText;
        ImageView copyButton;
        ImageView diacriticsButton;
        ImageView favouriteButton;
        ImageView newsImage;
        ImageView photoImage;
        ImageView shareButton;
        TextView titleText;
        ImageView textImageButton;

        private MessageViewHolder(View view) {
            super(view);
            this.titleText = view.findViewById(R.id.meesgtitle);
            this.categoryText = view.findViewById(R.id.meesgcatytitle);
            this.newsImage = view.findViewById(R.id.meesgnews);
            this.copyButton = view.findViewById(R.id.meesgcopy);
            this.diacriticsButton = view.findViewById(R.id.meesgfacbbok);
            this.textImageButton = view.findViewById(R.id.meesgwhats);
            this.shareButton = view.findViewById(R.id.meesgshare);
            this.favouriteButton = view.findViewById(R.id.meesgfivrt);
            this.photoImage = view.findViewById(R.id.photoimagmeesg);
        }
    }

    /**
     * Builds a SMART_BANNER AdView for AdConfig.bannerAdUnitId and starts loading it when the
     * holder is created; as holders are reused, one banner serves many ad rows.
     */
    public class MessageAdViewHolder extends RecyclerView.ViewHolder {
        private MessageAdViewHolder(View view) {
            super(view);
            MessageAdapter2.this.adView = new AdView(MessageAdapter2.this.context);
            MessageAdapter2.this.adView.setAdSize(AdSize.SMART_BANNER);
            MessageAdapter2.this.adView.setAdUnitId(AdConfig.bannerAdUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            // After both setters have run, this passes when either getter returns non-null.
            if (MessageAdapter2.this.adView.getAdSize() != null || MessageAdapter2.this.adView.getAdUnitId() != null) {
                MessageAdapter2.this.adView.loadAd(adRequest);
            }
            ((LinearLayout) view.findViewById(R.id.layout_adob)).addView(MessageAdapter2.this.adView);
        }
    }
}
