/*
 * Copies a string to the system clipboard and reports success as a boolean. Below Honeycomb it
 * uses the old text clipboard service; otherwise it uses the ClipData-based service.
 */
package com.velbenor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.widget.Toast;

public class ClipboardHelper {
   @SuppressLint("NewApi")
   public boolean copyText(final Context context, final String text) {
 	  boolean status = false;
       try {
         // The fixed toast shows before any copying, so it appears even when the copy then fails.
         Toast.makeText(context, "\u062a\u0645 \u0627\u0644\u0646\u0633\u062e \u0627\u0644\u0649 \u0627\u0644\u062d\u0627\u0641\u0638\u0629", Toast.LENGTH_SHORT).show();
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
             @SuppressWarnings("deprecation")
             ClipboardManager clipboard = (ClipboardManager) context
                     .getSystemService(Context.CLIPBOARD_SERVICE);
             clipboard.setText(text);
         } 
         else { 
             android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                     .getSystemService(Context.CLIPBOARD_SERVICE);
            // Only this path appends a newline and a space to the copied text.
            ClipData clip = ClipData.newPlainText("\u062a\u0645 \u0627\u0644\u0646\u0633\u062e \u0628\u0646\u062c\u0627\u062d",
            		text+"\n "); 
             clipboard.setPrimaryClip(clip);
         }
         status = true;
     } catch (final Exception e) {
     }
      // True only when every step ran without an exception; any exception is swallowed and yields
      // false.
      return status;
   } 
}
