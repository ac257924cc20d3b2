/*
 * Each test launches MainActivity through Robolectric, which performs the first deal load, then
 * drives buttons, menu items and rows and checks lists, toasts, started intents, alarms and
 * notifications. The menu is built once per launch and is shared with select, which picks an item
 * and returns the intent it started. click idles the main looper after each tap so posted results
 * are applied. Image loads run on ImageLoader's own thread pool rather than on the overridden
 * AsyncTask executor, so those tests poll with waitFor instead.
 */
package com.pelvaren.toydeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// Runs against stubs/catalog_server.py, which serves stubs/deals.json four deals a page
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private Menu menu;

	@Before
	public void launch() {
		// Runs each AsyncTask's background work on the calling thread, so a load needs only a
		// main-looper idle to deliver its results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu = menuOf(activity);
	}

	// the options menu as the window builds it for the action bar
	private static Menu menuOf(MainActivity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private Intent select(int id) {
		activity.onOptionsItemSelected(menu.findItem(id));
		// getNextStartedActivity consumes the intent it returns and gives null when nothing was
		// started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private String name(int position) {
		return activity.dealsList.get(position).getProductName();
	}

	private String text(View row, int... ids) {
		String text = "";
		// Every field ends with "|", so an empty view still shows up: a name followed by two empty
		// views gives "Name|||".
		for (int id : ids)
			text += ((TextView) row.findViewById(id)).getText() + "|";
		return text;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so a
		// posted setImageBitmap can run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean imagesShown() {
		for (int i = 0; i < activity.list.getChildCount(); i++)
			if (((ImageView) activity.list.getChildAt(i).findViewById(R.id.image)).getDrawable() == null)
				return false;
		// Needs at least one row, so an empty list does not count as all images shown.
		return activity.list.getChildCount() > 0;
	}

	@Test
	public void launchShowsDialogListsLatestDealsAndAd() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Connecting server", shadowOf(dialog).getTitle());
		// The connecting dialog was created at launch and has already been dismissed once the load
		// finished.
		assertTrue(!dialog.isShowing());
		assertEquals(4, activity.list.getAdapter().getCount());
		assertEquals("LEGO City Fire Station", name(0));
		assertEquals("Ad", ((AdView) activity.findViewById(R.id.adView)).getText().toString());
	}

	@Test
	public void rowShowsDealAndDiscountOnlyWhenNotZero() {
		View row = activity.list.getChildAt(0);
		assertEquals("Amazon|2026-12-15|Sale Price: $59.99|25.00% Off|$79.99|",
				text(row, R.id.siteName, R.id.addedDate, R.id.price, R.id.discount, R.id.originalPrice));
		TextView original = row.findViewById(R.id.originalPrice);
		// Masking with the flag checks only the strike-through bit and ignores any other paint
		// flags.
		assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

		row = activity.list.getChildAt(1);
		assertEquals("Disney Frozen Elsa Singing Doll|||", text(row, R.id.productName, R.id.discount, R.id.originalPrice));
		original = row.findViewById(R.id.originalPrice);
		assertEquals(0, original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		// Passing row 0 as the convert view checks that reusing a row with a discount clears its
		// discount and original price texts.
		row = activity.adapter.getView(1, activity.list.getChildAt(0), activity.list);
		assertEquals("Disney Frozen Elsa Singing Doll|||", text(row, R.id.productName, R.id.discount, R.id.originalPrice));
	}

	@Test
	public void nextPagesThroughAndLatestGoesBack() {
		// With four deals a page, each tap moves on by one page, and btnLatest returns to the
		// first.
		click(R.id.btnNext);
		assertEquals("LEGO Friends Heartlake Cafe", name(0));
		click(R.id.btnNext);
		assertEquals("Fisher-Price Rock-a-Stack", name(0));
		click(R.id.btnLatest);
		assertEquals("LEGO City Fire Station", name(0));
	}

	@Test
	public void storeAndBrandButtonsListOnlyTheirDeals() {
		click(R.id.btnWalmart);
		assertEquals(3, activity.dealsList.size());
		for (Deal deal : activity.dealsList)
			assertEquals("Walmart", deal.getSiteName());
		// a load's deals are listed when it ends, and a later tap's alone
		activity.findViewById(R.id.btnAmazon).performClick();
		// Without an idle, the Amazon results are not yet delivered, yet the list is already
		// empty.
		assertEquals(0, activity.list.getAdapter().getCount());
		click(R.id.btnFisherPrice);
		assertEquals(2, activity.dealsList.size());
		for (Deal deal : activity.dealsList)
			assertTrue(deal.getProductName().startsWith("Fisher-Price"));
	}

	@Test
	public void failedLoadShowsToast() {
		// a 404, then no server
		for (String url : new String[] { "http://catalog.example/none", "http://catalog.example:9/" }) {
			ShadowToast.reset();
			// Runs the activity's inner task directly on a URL that must fail, bypassing the
			// buttons.
			activity.new JSONAsyncTask().execute(url);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Unable to fetch data from server", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void tappingRowOpensDealInBrowser() {
		activity.list.getChildAt(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://walmart.example/2", intent.getDataString());
	}

	@Test
	public void rowImagesLoadIntoCachesAndClearCacheReloadsThem() throws InterruptedException {
		waitFor(this::imagesShown);
		ImageView image = activity.list.getChildAt(0).findViewById(R.id.image);
		// The images served for the test are 8 pixels wide.
		assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		File cacheDir = activity.getCacheDir();
		assertTrue(cacheDir.list().length > 0);

		// Calls the activity's listener directly with a null view; the next assertion shows that
		// the cache folder is emptied before it returns.
		activity.listener.onClick(null);
		assertEquals(0, cacheDir.list().length);
		waitFor(() -> cacheDir.list().length > 0 && imagesShown());
	}

	@Test
	public void missingImageLeavesRowEmpty() throws InterruptedException {
		ImageView image = activity.list.getChildAt(0).findViewById(R.id.image);
		// The server has no such image, so getBitmap returns null and the view keeps the null
		// drawable DisplayImage set.
		activity.adapter.imageLoader.DisplayImage("http://catalog.example/images/none.png", image);
		// A fixed wait rather than waitFor, since the expected outcome is that nothing changes.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(image.getDrawable());
	}

	@Test
	public void shareItemSharesMarketLink() {
		// ShareActionProvider keeps its share intent in the ActivityChooserModel stored under the
		// default history file name.
		Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("market://details?id=com.pelvaren.toydeals"));
	}

	@Test
	public void marketItemsOpenStoreOrShowError() {
		assertEquals("market://details?id=com.pelvaren.toydeals", select(R.id.rate_our_app).getDataString());
		assertEquals("market://details?id=com.hotdailydeals.bestdeals", select(R.id.best_deals_app).getDataString());
		// With this set, starting an activity that nothing resolves throws, so the toast shows
		// that the activity catches the failure.
		shadowOf(activity.getApplication()).checkActivities(true);
		for (int id : new int[] { R.id.rate_our_app, R.id.best_deals_app }) {
			ShadowToast.reset();
			select(id);
			assertEquals("An error has occurred, sorry for the inconveniences.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void dailyNotificationItemSetsAlarmThatPostsNotificationAndCancelsIt() throws Exception {
		// an afternoon here, when the 12-hour clock would give 23:00
		int offset = (14 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
		assertEquals("Turn On Daily Notification", menu.findItem(R.id.alarm_on_off).getTitle());
		select(R.id.alarm_on_off);
		assertEquals("Turn Off Daily Notification", menu.findItem(R.id.alarm_on_off).getTitle());
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// One day in milliseconds, so the alarm repeats daily.
		assertEquals(86400000, alarm.interval);
		Calendar firing = Calendar.getInstance();
		firing.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(11, firing.get(Calendar.HOUR_OF_DAY));
		long untilFiring = alarm.triggerAtTime - System.currentTimeMillis();
		// Because it is now 14:xx locally, the next 11:00 is tomorrow, which puts the trigger
		// between zero and one day ahead.
		assertTrue(untilFiring > 0 && untilFiring <= 86400000);

		// Sends the alarm's PendingIntent as AlarmManager would, which reaches the receiver that
		// posts the notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(shadowOf(activity.getSystemService(NotificationManager.class))
				.getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

		// the saved state titles the item at the next launch
		Menu relaunched = menuOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("Turn Off Daily Notification", relaunched.findItem(R.id.alarm_on_off).getTitle());
		// select still uses the first activity and its menu, so turning the alarm off goes through
		// the original instance.
		select(R.id.alarm_on_off);
		assertEquals(0, alarms.getScheduledAlarms().size());
		// A freshly built menu shows the title as it now follows from the saved state.
		assertEquals("Turn On Daily Notification", menuOf(activity).findItem(R.id.alarm_on_off).getTitle());
	}
}
