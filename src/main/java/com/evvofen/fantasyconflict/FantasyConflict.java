/*
 * Starts the game activity: it checks external storage state and free space, then either shows a
 * blocking dialog whose Ok button finishes the activity, or connects Tapjoy, inflates the main
 * layout and makes sure the game archive on external storage matches the bundled asset. When the
 * copy is stale, DataCopyThread copies it in the background and posts a message to
 * completionHandler on the UI thread, which then calls setupGameView and setupViews. When the copy
 * is current, onCreate calls them directly. The shared skipNative flag decides whether the
 * lifecycle callbacks touch Tapjoy, Flurry and the ad view.
 */
package com.evvofen.fantasyconflict;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.evvofen.dagor.Dagor;
import com.evvofen.dagor.MainApp;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.market.billing.core.Billing;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class FantasyConflict extends MainApp implements DialogInterface.OnDismissListener, TapjoyEarnedPointsNotifier, TapjoyNotifier
{
	/**
	 * Text for the blocking dialog in onCreate; the free-space message replaces the storage
	 * message when both checks fail.
	 */
	private String dialogMessage;
	/**
	 * Ends in a slash, so file names such as archiveName are appended directly.
	 */
	private String dataDir; // = externalDir + "/FantasyConflict/";
	public String archiveName = "FantasyConflict.7z";
	public String[] requiredFiles = {"fantasyconflict.bkp", "fantasyconflict.cfg"};
	private String dataDirName = "/FantasyConflict/";
	private File externalDir;
	boolean storageReadable = false;
	boolean storageWritable = false;
	
	
	/**
	 * Runs before onCreate: builds dataDir from the external storage root and passes it to
	 * setRootPath, then turns on Dagor and Billing debug logging when the named key file exists.
	 */
	public FantasyConflict()
	{
		if(Dagor.DEBUG) Log.v("dagor-Android", "* FantasyConflict ctor");
		externalDir = Environment.getExternalStorageDirectory();
		dataDir = externalDir.getAbsolutePath() + dataDirName;
		setRootPath(dataDir);
		
		if(Dagor.DEBUG) Log.d("dagor-Android","Check android debug messages...");
		if(Dagor.IsKeyFileExist("a7206556-aa33-4e65-b091-85449270809e"))
		{
			Log.d("dagor-Android","Enable android debug messages...");
			Dagor.DEBUG = true;
			Billing.DEBUG = true;
		}
	}
	
	
	/**
	 * Returns false when the data dir or the archive copy is missing, or when the copy's length
	 * differs from the asset's available() count. Only the size is compared, so a copy of equal
	 * length counts as current. An IOException opening the asset becomes a RuntimeException. As a
	 * side effect it touches a marker file if a ModernConflict directory exists beside the data
	 * dir.
	 */
	private boolean isArchiveUpToDate()
	{
		File f = new File(dataDir);
		if(!f.exists())
			return false;

		String mcDataPath = externalDir.getAbsolutePath() + "/ModernConflict/";
		File mcDataDir = new File(mcDataPath);
		if(mcDataDir.exists())
		{
			// Touch a marker file in the Modern Conflict data dir
			try
			{
				File mcFile = new File(mcDataPath + "/540025b7-bf8d-45ab-ac85-de32d35b7ad0");
				mcFile.createNewFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		f = new File(dataDir + archiveName);
		if(!f.exists())
			return false;
		
		InputStream testIS;
		try
		{
			testIS = getAssets().open(archiveName);
			int assetSize = testIS.available();
			testIS.close();
			// Example: a 1000-byte copy against an asset reporting 1200 returns false, and
			// startDataCopy starts a new copy.
			if(f.length() != assetSize)
			{
				if(Dagor.DEBUG) Log.v("dagor-Android", "file '" + archiveName + "' changed. Old size " + f.length() + ", new size " + assetSize);
				return false;
			}
		} catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
		
		return true;
	}
	
	
	/**
	 * True only if the data dir and every name in requiredFiles exist; callers only log the
	 * result.
	 */
	private boolean hasRequiredFiles()
	{
		File f = new File(dataDir);
		if(!f.exists())
			return false;
		
		for(String filename : requiredFiles)
		{
			f = new File(dataDir + filename);
			if(!f.exists())
				return false;
		}
		return true;
	}
	
	
	/**
	 * Background copier; state is 1 while run executes and is set back to 0 by the completion
	 * handler.
	 */
	private final class DataCopyThread extends Thread
	{
		Handler handler;
		int     state;
		FantasyConflict owner;
		
		DataCopyThread(Handler h, FantasyConflict activity)
		{
			handler = h;
			owner = activity;
		}
		
		public final void reset()
		{ state = 0; }
		
		/**
		 * Repeats the size check, copies only if it fails, waits 100 ms, then posts the completion
		 * message.
		 */
		@Override
		public final void run()
		{
			state = 1;
			
			try
			{
				File outf = new File(owner.dataDir + archiveName);
				InputStream testIS;
				try
				{
					testIS = getAssets().open(archiveName);
					boolean changed = !outf.exists() || outf.length() != testIS.available();
					testIS.close();
					if(changed)
					{
						if(Dagor.DEBUG) Log.v("dagor-Android", "Copy file '" + archiveName + "' to sdcard");
						
						// Creates the parent dir in case it disappeared after startDataCopy
						// created it.
						outf.getParentFile().mkdirs();
						
						InputStream is = getAssets().open(archiveName);
						OutputStream os = new FileOutputStream(outf);
						byte[] bytes = new byte[1024];
						int read;
						// The copy stops at the first read that returns 0 or -1. The partial file
						// is left in place if the copy fails.
						try
						{
							while ((read = is.read(bytes)) > 0)
							{
								os.write(bytes, 0, read);
							}
						} finally
						{
							is.close();
							os.close();
						}
					}
				} catch(IOException ioe)
				{
					// A copy failure, such as a full or removed card, shows the storage error dialog,
					// whose Ok finishes the activity. No completion message is sent, so the game view
					// is never set up.
					showErrorDialog("Unable to write game data. Unlock data storage on your device and try again.");
					return;
				}
				// An interrupt during this sleep only skips the wait; control falls through to the
				// completion message.
				Thread.sleep(100);
			} catch(InterruptedException e)
			{
				if(Dagor.DEBUG) Log.e("ERROR", "Thread Interrupted");
			}
			// arg1 = 100 is the completion code that completionHandler tests with >= 100.
			Message msg = handler.obtainMessage();
			msg.arg1 = 100;
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Assigned only in startDataCopy, so it is set whenever completionHandler receives a message
	 * from the copy.
	 */
	DataCopyThread copyThread;
	/**
	 * Created while the activity field is initialised, so it is bound to the UI thread's looper.
	 * setupGameView and setupViews therefore run on the UI thread, not the copy thread.
	 */
	final Handler completionHandler = new Handler()
	{
		@Override
		public final void handleMessage(Message msg)
		{
			if(msg.arg1 >= 100)
			{
				copyThread.reset();
				
				if(!hasRequiredFiles())
				{
					if(Dagor.DEBUG) Log.v("dagor-Android", "Found missed save files!");
				}
				
				Log.v("dagor-Android", "Go-go-go!");
				setupGameView();
				setupViews();
			}
		}
	};
	
	/**
	 * Returns false when the archive is current, so onCreate sets up views itself; true means
	 * setup is deferred to completionHandler. The data dir is created before the thread starts.
	 * The .nomedia files are created while the copy runs; createNewFile throws IOException if the
	 * music or sounds dir is missing, and a failure on the first file skips the second.
	 */
	private boolean startDataCopy()
	{
		if(isArchiveUpToDate())
			return false;
		
		File f = new File(dataDir);
		if(!f.exists())
		{
			if(Dagor.DEBUG) Log.v("dagor-Android", "Create data dir: " + dataDir);
			f.mkdirs();
		}
		
		copyThread = new DataCopyThread(completionHandler, this);
		copyThread.start();
		
		// Prevent Fantasy Conflict data from showing in Android gallery and media player
		try
		{
			File noMediaFile = new File(dataDir + "/music/.nomedia");
			noMediaFile.createNewFile();
			noMediaFile = new File(dataDir + "/sounds/.nomedia");
			noMediaFile.createNewFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Hides the loading image, text and progress bar; onTeardownUi shows the same three views
	 * again.
	 */
	@Override
	public final void onSetupUi()
	{
		findViewById(R.id.loading).setVisibility(View.GONE);
		findViewById(R.id.loading_text).setVisibility(View.GONE);
		findViewById(R.id.progressbar).setVisibility(View.GONE);
	}

	@Override
	public final void onTeardownUi()
	{
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Credits Tapjoy points to the game through Dagor.AddMoney.
	 */
	@Override
	public final void earnedTapPoints(int tapPointsEarned)
	{
		if(Dagor.DEBUG) Log.d("dagor-Android","You've just earned " + tapPointsEarned + " Tap Points!");
		
		Dagor.AddMoney(tapPointsEarned);
	}

	/**
	 * Answer to the getTapPoints call in onResume; the total is only logged.
	 */
	@Override
	public final void getUpdatePoints(String currencyName, int pointTotal)
	{
		if(Dagor.DEBUG) Log.d("dagor-Android","currencyName: " + currencyName);
		if(Dagor.DEBUG) Log.d("dagor-Android","pointTotal: " + pointTotal);
	}

	@Override
	public final void getUpdatePointsFailed(String error)
	{
		if(Dagor.DEBUG) Log.e("dagor-Android","getTapPoints error: " + error);

		if(Dagor.DEBUG) Log.e("dagor-Android","Unable to retrieve tap points from server.");
	}
	
	/**
	 * Maps a purchase state to a string resource; CANCELED and REFUNDED share one message, and any
	 * other state returns null.
	 */
	@Override
	protected final String getStoreMessage(Billing.PurchaseState transactionState)
	{
		String message = null;
		switch (transactionState)
		{
			case CANCELED: 
			case REFUNDED: {
				message = getString(R.string.transaction_canceled);
				break;
			}
			case FAILED: {
				message = getString(R.string.transaction_failed);
				break;
			}
			case PURCHASED: {
				message = getString(R.string.transaction_success);
				break;
			}
			case PENDING: {
				message = getString(R.string.menu_transaction_approved);
				break;
			}
		}
		return message;
	}

	@Override
	protected final void onShowOffers()
	{
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	@Override
	protected final void onLogEventParams(String eventName, HashMap params)
	{
		FlurryAgent.logEvent(eventName, params);
	}

	/**
	 * begin = true starts a Flurry timed event via logEvent(name, true); false ends the event with
	 * the same name.
	 */
	@Override
	protected final void onLogTimedEvent(String eventName, boolean begin)
	{
		if(begin)
		{
			if(Dagor.DEBUG) Log.v("dagor-Android", "Start timed event: " + eventName);
			FlurryAgent.logEvent(eventName, begin);
		}
		else
		{
			if(Dagor.DEBUG) Log.v("dagor-Android", "Finish timed event: " + eventName);
			FlurryAgent.endTimedEvent(eventName);
		}
	}

	@Override
	protected final void onLogEvent(String eventName)
	{
		FlurryAgent.logEvent(eventName);
	}
	
	/**
	 * Wraps keyboardInput in a centred full-screen LinearLayout, hidden at first, then inserts
	 * gameView into mainLayout and an AdView into admobLayout, and then requests an ad.
	 */
	final protected void setupViews()
	{
		if(Dagor.DEBUG) Log.e("dagor-Android", "setup view");
		
		{
			LinearLayout keyboardView = new LinearLayout(this);
			
			keyboardView.addView(keyboardInput);
			keyboardView.setGravity(Gravity.CENTER);
			addContentView(keyboardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			
			keyboardInput.setVisibility(View.GONE);
		}
		
		FrameLayout mainFrame = findViewById(R.id.mainLayout);
		if(mainFrame != null)
		{
			// Add the gameView to the layout as the first child, so it is
			// drawn below all other UI elements.
			mainFrame.addView(gameView, 0, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT));
		}
		else if(Dagor.DEBUG) Log.e("dagor-Android", "Failed to find mainLayout");
		
		FrameLayout frameLayout = findViewById(R.id.admobLayout);
		if(frameLayout != null)
		{
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			// Either side passing its threshold picks the leaderboard: 1280x800 and 640x960 both
			// do, while 800x480 gets BANNER.
			boolean useTablet = (width >= 960) || (height >= 640);

			AdSize adSize = useTablet ? AdSize.IAB_LEADERBOARD : AdSize.BANNER;
			adView = new AdView(this, adSize, "YOUR_ADMOB_PUBLISHER_ID");
			frameLayout.addView(adView);
		}
		else if(Dagor.DEBUG) Log.v("dagor-Android", "Failed to find admobLayout");
		
		onAdViewAdded();
		if(Dagor.DEBUG) Log.v("dagor-Android", "Before request");
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		if(Dagor.DEBUG) Log.v("dagor-Android", "After request");
	}
	
	/**
	 * Places admobLayout with RelativeLayout rules, always centred horizontally; the default case
	 * matches ADS_POS_TOP.
	 */
	@Override
	protected final void setAdPosition(AdPosition position)
	{
		FrameLayout frameLayout = findViewById(R.id.admobLayout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if(frameLayout != null)
		{
			switch (position)
			{
				case ADS_POS_BOTTOM:
				{
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					frameLayout.setLayoutParams(layoutParams);
				}
					break;
				case ADS_POS_MIDDLE:
				{
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					frameLayout.setLayoutParams(layoutParams);
				}
					break;
				case ADS_POS_TOP:
				{
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					frameLayout.setLayoutParams(layoutParams);
				}
					break;
				default:
				{
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					frameLayout.setLayoutParams(layoutParams);
				}
					break;
			}
		}
		else if(Dagor.DEBUG) Log.v("dagor-Android", "Failed to find frameLayout");
	}
	
	
	/**
	 * Checks storage state, registers SKUs and billing keys, runs MainApp setup, checks free
	 * space, then either blocks with a dialog or starts the game.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if(Dagor.DEBUG) Log.v("dagor-Android","* FantasyConflict onCreate");
		
		// Checking storage read and write access
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			// We can read and write the media
			storageReadable = true;
			storageWritable = true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
		{
			// We can only read the media
			storageReadable = true;
			storageWritable = false;
			// Read-only media cannot take the archive copy, so the game is not started.
			skipNative = true;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			storageReadable = false;
			storageWritable = false;
			skipNative = true;
		}
		
		if(skipNative)
		{
			dialogMessage = "Unable to write game data. Unlock data storage on your device and try again.";
		}
		
		// Gold packs are registered with true and remove-ads with false.
		addSku("fc_gold_pack_1", true);
		addSku("fc_gold_pack_2", true);
		addSku("fc_gold_pack_3", true);
		addSku("fc_remove_ads", false);

		setPublicKey("YOUR_BILLING_PUBLIC_KEY");
		setAppId("YOUR_APP_ID");
		// Called after the SKUs, public key and app id are set, so they are in place before
		// MainApp's onCreate runs.
		super.onCreate(savedInstanceState);
		
		setPakPath(archiveName);
		
		long freeSpaceMb;
		StatFs stats = new StatFs(externalDir.getPath());
		// The product is taken in double so a large block count times the block size cannot
		// overflow int; e.g. 20000 blocks of 4096 bytes give 81,920,000 bytes, which is 78 MB and
		// passes the 70 MB check.
		double sdAvailSize = (double) stats.getAvailableBlocks() * stats.getBlockSize();
		freeSpaceMb = (long) (sdAvailSize / 1048576);
		if(freeSpaceMb < 70)
		{
			skipNative = true;
			dialogMessage = "Not enough free disk space to copy data! You should free at least 10 Mb of disk space.";
		}
		
		// The dialog is not cancelable, so Back cannot dismiss it; only Ok, which finishes the
		// activity, closes it.
		if(skipNative)
		{
			AlertDialog dlg = new AlertDialog.Builder(this)
				.create();
			dlg.setCancelable(false);
			dlg.setMessage(dialogMessage);
			dlg.setButton("Ok", new DialogInterface.OnClickListener()
				{ 
					public void onClick(DialogInterface dialog, int which)
					{ 
						finish();
					}
				});
			dlg.show();
		}
		else
		{
			TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
			TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
			
			// Must come before startDataCopy, because setupViews looks up mainLayout and
			// admobLayout in this layout.
			setContentView(R.layout.main);
			
			// No copy was needed, so the game view is set up now rather than from
			// completionHandler.
			if(!startDataCopy())
			{
				if(!hasRequiredFiles())
				{
					if(Dagor.DEBUG) Log.v("dagor-Android", "Found missed save files!");
				}
				
				setupGameView();
				setupViews();
			}
		}
	}
	
	/**
	 * adView exists only if setupViews ran, which needs skipNative false; the null check also
	 * covers a missing admobLayout.
	 */
	@Override
	public void onDestroy()
	{
		if(!skipNative)
		{
			if(adView != null)
			{
				adView.destroy();
			}
		}
		super.onDestroy();
	}
	
	
    /**
     * No dialog ids are handled; every id returns null.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			default:
				return null;
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	}

	/**
	 * Runs the same setup steps as completionHandler when a dialog that uses this listener closes.
	 */
	@Override
	public void onDismiss(DialogInterface dlg)
	{
		if(!hasRequiredFiles())
		{
			if(Dagor.DEBUG) Log.v("dagor-Android", "Found missed save files!");
		}
		
		setupGameView();
		setupViews();
	}
	
	/**
	 * Tapjoy is only connected when skipNative is false, so it is paused only then.
	 */
	@Override
	protected void onPause()
	{
		if(Dagor.DEBUG) Log.v("dagor-Android", "** FantasyConflict onPause");
		super.onPause();
		if(!skipNative)
		{
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		}
	}
	
	/**
	 * Asks Tapjoy for the point total; the reply arrives in getUpdatePoints or
	 * getUpdatePointsFailed.
	 */
	@Override
	protected void onResume()
	{
		if(Dagor.DEBUG) Log.v("dagor-Android", "** FantasyConflict onResume");
		super.onResume();
		if(!skipNative)
		{
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		}
	}
	
	/**
	 * Opens a Flurry session; a restart within 60000 ms (60 s) continues the previous session.
	 */
	@Override
	public void onStart()
	{
		if(Dagor.DEBUG) Log.v("dagor-Android","* FantasyConflict onStart");
		super.onStart();
		if(!skipNative)
		{
			FlurryAgent.setContinueSessionMillis(60000);
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			
			if(Dagor.DEBUG) Log.i("dagor-Android", "Start Flurry session...");
		}
	}
	
	/**
	 * Ends the Flurry session opened in onStart, under the same skipNative check.
	 */
	@Override
	public void onStop()
	{
		if(Dagor.DEBUG) Log.v("dagor-Android","* FantasyConflict onStop");
		super.onStop();
		if(!skipNative)
		{
			FlurryAgent.onEndSession(this);
			if(Dagor.DEBUG) Log.i("dagor-Android", "Stop Flurry session");
			storageReadable = false;
			storageWritable = false;
		}
	}
	
	/**
	 * Logs the call, then passes it on to MainApp's onClose.
	 */
	@Override
	public final void onClose()
	{
		if(Dagor.DEBUG) Log.v("dagor-Android","* FantasyConflict onClose");
		super.onClose();
	}
}
