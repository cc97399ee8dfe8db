package com.zenvitia.newdjoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void startCreatesTheChannel() {
		final AudioCacheService service = host.start(AudioCacheService.ACTION_START);
		final NotificationChannel channel = ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel("audio_cache");
		assertEquals(service.getString(R.string.audio_manager_notification_channel), channel.getName());
	}
}
