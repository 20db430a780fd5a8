/*
 * Contract for launching an Intent, with or without result, tagged by receiver and code.
 */
package com.velbenor;

import android.content.Intent;

public interface IntentLauncher {

	public abstract void startIntentForResult(Intent intent, String receiver,
			int resultcode);

	public abstract void startIntent(Intent intent, String receiver,
			int resultcode);

}
