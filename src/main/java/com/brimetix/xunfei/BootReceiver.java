package com.brimetix.xunfei;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the boot broadcasts to the running TTS service, which reloads the stored settings. With
 * no running service, a broadcast does nothing.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		TextToSpeakService service = TextToSpeakService.getInstance();
		if (service == null) {
			return;
		}
		if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
			service.onLockedBootCompleted();
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			service.onUnlockedBootCompleted();
		}
	}
}
