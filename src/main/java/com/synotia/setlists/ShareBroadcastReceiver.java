/*
 * Accepts broadcasts and ignores them, since onReceive has an empty body and delivery changes
 * nothing.
 */
package com.synotia.setlists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShareBroadcastReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
   }
}
