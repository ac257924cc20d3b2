/*
 * Shows a paged, filterable list of toy deals fetched as JSON and manages a daily reminder alarm
 * from the options menu. Every button sets url and pageIndex and calls startLoading, which
 * replaces dealsList, starts a JSONAsyncTask and installs a new LazyImageLoadAdapter over that
 * new, still empty list. The task parses deals off the UI thread and appends them to the same list
 * when it finishes. Row clicks come back through onItemClick, which opens the deal's link, and the
 * menu toggle stores an on/off flag in private SharedPreferences while scheduling or cancelling a
 * repeating AlarmManager broadcast to MyReceiver.
 */
package com.pelvaren.toydeals;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private Button btnNext;
	private Button btnLatest;
	private Button btnAmazon;
	private Button btnWalmart;
	private Button btnTarget;
	private Button btnToysrus;
	private Button btnLego;
	private Button btnFrozen;
	private Button btnFisherPrice;

	private ShareActionProvider provider;

	LazyImageLoadAdapter adapter;
	ArrayList<Deal> dealsList;
	ListView list;
	/**
	 * Page counter for the current feed: the Next button increments it and every feed or filter
	 * button resets it to 0.
	 */
	private int pageIndex;
	/**
	 * Request URL of the current feed; the feed and filter buttons replace it and the Next button
	 * appends a page parameter to it.
	 */
	private String url;

	public static final String FIRST_RUN = "com.pelvaren.toydeals.is_first_run";
	/**
	 * NOTIFICATION is the SharedPreferences file name and IS_NOTIFICATION_ON the boolean key
	 * inside it that records whether the daily alarm is on.
	 */
	public static final String IS_NOTIFICATION_ON = "com.pelvaren.toydeals.is_notification_on";
	public static final String NOTIFICATION = "com.pelvaren.toydeals";


	SharedPreferences prefs = null;

	/**
	 * Menu titles for the alarm item; the item always offers the opposite of the stored state.
	 */
	private String dailyNotificationTitle = "Turn On Daily Notification";
	private String dailyNotificationOffTitle = "Turn Off Daily Notification";

	// Clears the image cache and redraws the list
	public View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			adapter.imageLoader.clearCache();
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		
		pageIndex = 0;
		list=(ListView)findViewById(R.id.list);
		dealsList = new ArrayList<Deal>();
		url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH";

		// startLoading creates the adapter, so adapter is only non-null after this call.
		startLoading(url);
		
		list.setAdapter(adapter);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first click makes pageIndex 1 and appends "&page=1" to the current url
				// before loading it.
				pageIndex++;
				url = url + "&page="+pageIndex;
				startLoading(url);
			}
		});


		btnLatest = (Button) findViewById(R.id.btnLatest);
		btnLatest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 0;
				url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH";
				startLoading(url);
			}
		});

		btnAmazon = (Button) findViewById(R.id.btnAmazon);
		btnAmazon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 0;
				// Store filters pass search_by=store with the store name as search_value.
				url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH&search_by=store&search_value=Amazon";
				startLoading(url);
			}
		});


		btnWalmart = (Button) findViewById(R.id.btnWalmart);
		btnWalmart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 0;
				url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH&search_by=store&search_value=walmart";
				startLoading(url);
			}
		});


		btnTarget = (Button) findViewById(R.id.btnTarget);
		btnTarget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 0;
				url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH&search_by=store&search_value=target";
				startLoading(url);
			}
		});


		btnToysrus = (Button) findViewById(R.id.btnToysrus);
		btnToysrus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 0;
				url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH&search_by=store&search_value=toysrus";
				startLoading(url);
			}
		});

		btnLego = (Button) findViewById(R.id.btnLego);
		btnLego.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 0;
				// Brand filters use search_by=brand instead of store.
				url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH&search_by=brand&search_value=lego";
				startLoading(url);
			}
		});

		btnFrozen = (Button) findViewById(R.id.btnFrozen);
		btnFrozen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 0;
				url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH&search_by=brand&search_value=frozen";
				startLoading(url);
			}
		});


		btnFisherPrice = (Button) findViewById(R.id.btnFisherPrice);
		btnFisherPrice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageIndex = 0;
				url = "http://catalog.example/mobile/get_daily_deals.php?hash=YOUR_API_HASH&search_by=brand&search_value=fisher";
				startLoading(url);
			}
		});
	}


	/**
	 * The order matters: dealsList is replaced before the task is constructed, so the task's
	 * target field captures the new list, and the adapter wraps that same list, so rows appear
	 * once onPostExecute appends to it and notifies.
	 */
	private void startLoading(String url) {
		dealsList = new ArrayList<Deal>();
		new JSONAsyncTask().execute(url);
		adapter = new LazyImageLoadAdapter(this, dealsList);
		list.setAdapter(adapter);
	}

	class JSONAsyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Shown in onPreExecute and made non-cancelable, so it blocks the screen until
		 * onPostExecute cancels it.
		 */
		ProgressDialog dialog;
		// the worker's deals, listed on the UI thread in the list this load began with
		ArrayList<Deal> deals = new ArrayList<Deal>();
		/**
		 * Captured when the task is constructed, so results go to the list of the load that
		 * started this task even if dealsList is later reassigned.
		 */
		ArrayList<Deal> target = dealsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(MainActivity.this);
			dialog.setMessage("Loading, please wait");
			dialog.setTitle("Connecting server");
			dialog.show();
			dialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// Each request gets its own client, and the finally block shuts its connection manager
			// down on every path.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpGet httpget = new HttpGet(urls[0]);
				HttpResponse response = httpclient.execute(httpget);

				int status = response.getStatusLine().getStatusCode();

				// Any status other than 200 skips parsing and falls through to return false with
				// deals left empty.
				if (status == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String data = EntityUtils.toString(entity);

					// The body must be a JSON object with a "deals" array whose entries have every
					// key read below; a missing key throws JSONException, leaving the deals parsed
					// before it in deals, so they are still listed alongside the failure toast.
					JSONObject jsono = new JSONObject(data);
					JSONArray jarray = jsono.getJSONArray("deals");

					for (int i = 0; i < jarray.length(); i++) {
						JSONObject object = jarray.getJSONObject(i);

						Deal deal = new Deal();
						deal.setProductName(object.getString("product_name"));
						deal.setSiteName(object.getString("site_name"));
						deal.setUrl(object.getString("aff_url"));
						deal.setAddedDate(object.getString("added_date"));
						deal.setImage(object.getString("image"));
						deal.setDiscount(object.getString("discount"));
						deal.setOriginalPrice(object.getString("original_price"));
						deal.setPrice(object.getString("price"));

						deals.add(deal);
					}
					return true;
				}

			} catch (ParseException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return false;
		}

		/**
		 * Runs on the UI thread, so the list the adapter reads is only modified here and not on
		 * the worker thread.
		 */
		protected void onPostExecute(Boolean result) {
			dialog.cancel();
			target.addAll(deals);
			adapter.notifyDataSetChanged();

			// A false result still adds any partial deals first, then shows the toast.
			if (result == false)
				Toast.makeText(MainActivity.this.getApplicationContext(),
						"Unable to fetch data from server", Toast.LENGTH_LONG)
						.show();

		}

	}

	public void onDestroy(){
		// Detaching the adapter on destroy drops the list's reference to it and its ImageLoader.
		list.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * mPosition indexes dealsList, the same list the current adapter shows, and the deal's aff_url
	 * is opened with ACTION_VIEW.
	 */
	public void onItemClick(int mPosition)
	{

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dealsList.get(mPosition).getUrl()));
		startActivity(browserIntent);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.toy_deals, menu);
		// ShareActionProvider exists only from API 14, so older devices get the menu without a
		// share intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			menu.findItem(R.id.menu_item_share);

			provider = (ShareActionProvider) menu.findItem(R.id.menu_item_share)
					.getActionProvider();

			if (provider != null) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);

				final String packageName = getPackageName();

				// this will be the content of the message shared by your app
				i.putExtra(Intent.EXTRA_TEXT, "Check out the Toy Deals App and save on toy deals. market://details?id=" + packageName);
				i.setType("text/plain");
				provider.setShareIntent(i);
			}
		}


		// The title reflects the stored flag, which defaults to false when it was never written.
		boolean is_notification_on = this.getSharedPreferences(NOTIFICATION, Context.MODE_PRIVATE)
				.getBoolean(IS_NOTIFICATION_ON, false);

		if (is_notification_on == true ) {
			menu.findItem(R.id.alarm_on_off).setTitle(dailyNotificationOffTitle);
		} else {
			menu.findItem(R.id.alarm_on_off).setTitle(dailyNotificationTitle);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.rate_our_app:
			try 
			{
				final String packageName = getPackageName();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));

			} 
			catch (Exception e) 
			{
				Toast.makeText(getApplicationContext(), "An error has occurred, sorry for the inconveniences.", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.alarm_on_off:
			// Reads the stored flag, not the item title, to decide which way to toggle, and sets
			// the title to the action now available.
			boolean is_notification_on = this.getSharedPreferences(NOTIFICATION, Context.MODE_PRIVATE)
			.getBoolean(IS_NOTIFICATION_ON, false);

			if (is_notification_on)
			{
				item.setTitle(dailyNotificationTitle);
				turnOffNotification();
			}
			else
			{
				item.setTitle(dailyNotificationOffTitle);
				turnOnNotification();
			}
			break;
			
		case R.id.best_deals_app:
			try 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hotdailydeals.bestdeals")));

			} 
			catch (Exception e) 
			{
				Toast.makeText(getApplicationContext(), "An error has occurred, sorry for the inconveniences.", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * commit writes synchronously, so the next onCreateOptionsMenu or toggle sees the new value.
	 */
	private void setNotification(boolean isNotify)
	{
		SharedPreferences prefs = getSharedPreferences(NOTIFICATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_NOTIFICATION_ON, isNotify);
		edit.commit();
	}

	/**
	 * Schedules a daily alarm at 11:00:00 local time: at 09:00 the first firing is 11:00 today, at
	 * 14:30 it is past today's time so one day is added, giving 11:00 tomorrow. RTC alarms use
	 * wall-clock time and do not wake the device.
	 */
	private void turnOnNotification() 
	{
		Intent myIntent = new Intent(this, MyReceiver.class);
		// Request code 0 with an intent for MyReceiver must match the one built in
		// turnOffNotification so cancel finds this alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

		Calendar firingCal = Calendar.getInstance();
		Calendar currentCal = Calendar.getInstance();

		firingCal.set (Calendar.HOUR_OF_DAY, 11);
		firingCal.set (Calendar.MINUTE,0);
		firingCal.set (Calendar.SECOND,0);
		long intendedTime = firingCal.getTimeInMillis();
		long currentTime = currentCal.getTimeInMillis();

		// A current time exactly equal to 11:00:00 still fires today.
		if(intendedTime >= currentTime) 
		{
			alarmManager.setRepeating(AlarmManager.RTC, intendedTime, AlarmManager.INTERVAL_DAY, pendingIntent);
		} 
		else
		{
			firingCal.add(Calendar.DATE, 1);
			intendedTime = firingCal.getTimeInMillis();
			alarmManager.setRepeating(AlarmManager.RTC, intendedTime, AlarmManager.INTERVAL_DAY, pendingIntent);
		}
		setNotification(true);
	}

	private void turnOffNotification()
	{

		Intent intentstop = new Intent(this, MyReceiver.class);
		// Rebuilds a PendingIntent equal to the scheduled one, which is what AlarmManager.cancel
		// matches on.
		PendingIntent senderstop = PendingIntent.getBroadcast(this, 0, intentstop, 0);
		AlarmManager alarmManagerstop = (AlarmManager)getSystemService(ALARM_SERVICE);

		alarmManagerstop.cancel(senderstop);
		setNotification(false);
	}
}
