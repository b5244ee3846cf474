/*
 * Shows a grid of item thumbnails for the category in AnalyticsMainApp.currentType and draws a
 * lock badge over each item whose state string in the matching MainSanta list is "lock". Tapping
 * an unlocked item passes its position to the SantaView from MainSanta.santaViewHolder and closes
 * the screen. Tapping a locked item remembers its position and offers a rewarded ad. Earning the
 * reward marks that item "unlock", saves the lists through MainSanta.saveLists and closes the
 * screen. The image lists in AnalyticsMainApp and the state lists in MainSanta are read at the
 * same position, so for each category they must line up entry for entry.
 */
package com.bradezo.emoji.construct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import util.ImageUtils;
import util.ScreenUtils;

import java.util.Objects;

public class levels extends Activity {

	/**
	 * Created in onCreate and cleared in onDestroy.
	 */
	private LevelAdapter adapter;
	/**
	 * Holds the view most recently built or reused by LevelAdapter.getView; it is shared across
	 * calls, so only the value that getView returns belongs to a given position.
	 */
	private ImageView imageView;
	/**
	 * Null before a load succeeds, after a load failure, and after the ad is dismissed or fails to
	 * show; showRewardedAd returns early while it is null.
	 */
	private RewardedAd rewardedAd;
	/**
	 * True from the moment loadRewardedAd sends a request until either load callback runs.
	 */
	boolean adLoading;
	/**
	 * Position of the locked item tapped last; onRewardEarned reads it later, after the ad flow.
	 */
	int selectedIndex;


	/**
	 * The "Yes" button only starts the ad flow; if no ad has loaded yet, the dialog closes and the
	 * item stays locked.
	 */
	private void onUnlockConfirmed(DialogInterface dialogInterface, int i) {
		showRewardedAd();
	}

	/**
	 * The "No" button leaves the item locked and keeps the grid open.
	 */
	private static void onUnlockCancelled(DialogInterface dialogInterface, int i) {
	}

	/**
	 * Handle item click event
	 */
	private void onLevelClicked(AdapterView<?> parent,
			View view, int position, long id) {

		// A locked item asks the user whether to unlock it by watching an ad
		boolean locked = false;
		// check if item is locked
		switch (AnalyticsMainApp.currentType) {
		case hair:
			// Only the exact string "lock" counts as locked; any other state, including "unlock",
			// lets the item be chosen.
			locked = MainSanta.hairList.get(position).getState().equals("lock");
			break;
		case eyes:
			locked = MainSanta.eyeList.get(position).getState().equals("lock");
			break;
		case lips:
			locked = MainSanta.lipList.get(position).getState().equals("lock");
			break;
		case hand:
			locked = MainSanta.handList.get(position).getState().equals("lock");
			break;
		case hat:
			locked = MainSanta.hatList.get(position).getState().equals("lock");
			break;
		case boroda:
			locked = MainSanta.beardList.get(position).getState().equals("lock");
			break;
		case msg:
			locked = MainSanta.msgList.get(position).getState().equals("lock");
			break;
		case body:
			locked = MainSanta.bodyList.get(position).getState().equals("lock");
			break;
		case other:
			locked = MainSanta.otherList.get(position).getState().equals("lock");
			break;
		}

		if (locked) {
			// Kept in a field because the reward arrives later in onRewardEarned, which unlocks
			// this index in the list for the same AnalyticsMainApp.currentType.
			selectedIndex = position;
			// The dialog does not unlock anything itself; the item is unlocked only when the ad
			// reports a reward.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.unlock_item_title);
			builder.setMessage(R.string.unlock_item_msg)
					.setPositiveButton(R.string.yes_msg, (dialog, which) -> onUnlockConfirmed(dialog, which))
					.setNegativeButton(R.string.no_msg, (dialog, which) -> onUnlockCancelled(dialog, which));
			builder.show();
			return;
		}

			// Every listed category takes the same path; if the holder returns null, no item is
			// added but the screen still closes.
			switch (AnalyticsMainApp.currentType) {
				case hair:
				case eyes:
				case lips:
				case hand:
				case hat:
				case boroda:
				case msg:
				case other:
				case body:
					SantaView santaView = MainSanta.santaViewHolder.get();
					if (santaView != null) {
						santaView.addResourceItem(position);
					}
					// Closes the grid after an item is picked and returns to the previous screen.
					finish();
					break;
			}

	}

	/**
	 * Uses the current category and selectedIndex as they are when the reward arrives; for
	 * example, tapping hat item 3 and then earning the reward sets hatList entry 3 to "unlock".
	 */
	private void onRewardEarned(RewardItem rewardItem) {
		// Handle the reward.
		Log.d("TAG", "The user earned the reward.");
		switch (AnalyticsMainApp.currentType) {
			case hair:
				MainSanta.hairList.get(selectedIndex).setState("unlock");
				break;
			case eyes:
				MainSanta.eyeList.get(selectedIndex).setState("unlock");
				break;
			case lips:
				MainSanta.lipList.get(selectedIndex).setState("unlock");
				break;
			case hand:
				MainSanta.handList.get(selectedIndex).setState("unlock");
				break;
			case hat:
				MainSanta.hatList.get(selectedIndex).setState("unlock");
				break;
			case boroda:
				MainSanta.beardList.get(selectedIndex).setState("unlock");
				break;
			case msg:
				MainSanta.msgList.get(selectedIndex).setState("unlock");
				break;
			case body:
				MainSanta.bodyList.get(selectedIndex).setState("unlock");
				break;
			case other:
				MainSanta.otherList.get(selectedIndex).setState("unlock");
				break;
		}
		// Saves the new state before closing, so the unlock is persisted and not held only in
		// memory.
		MainSanta.saveLists();
		finish();
	}

	private void loadRewardedAd() {
		adLoading = true;
		AdRequest adRequest = new AdRequest.Builder().build();

		// The load runs asynchronously; its result arrives in one of the two callbacks below, not
		// on return from this call.
		RewardedAd.load(this, Start.rewardedAdUnitId,
				adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd ad) {
						// Stored so the next "Yes" tap can show it.
						rewardedAd = ad;
						Log.d(MainSanta.adLogTag, "onAdLoaded");
						adLoading = false;
						Log.i(MainSanta.adLogTag, "Rewarded Ad Loaded");
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.d(MainSanta.adLogTag, loadAdError.getMessage());
						// Cleared so that showRewardedAd does nothing until a later load succeeds.
						rewardedAd = null;
						adLoading = false;
						Log.i(MainSanta.adLogTag, "Rewarded Ad failed toLoaded");
					}
				});
	}

	private void showRewardedAd() {
		if (rewardedAd == null) {
			Log.d("TAG", "The rewarded ad wasn't ready yet.");
			return;
		}

		// The callback is set before show so that a dismissal or a failed show is seen and
		// triggers a new load.
		rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				// Called when ad is dismissed.
				// Set the ad reference to null so you don't show the ad a second time.
				rewardedAd = null;
				Log.d(MainSanta.adLogTag, "onAdDismissedFullScreenContent");
				// Loads a fresh ad so that another unlock can be offered if the user closed the ad
				// without earning the reward and the grid is still open.
				loadRewardedAd();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				// Called when ad fails to show.
				Log.d(MainSanta.adLogTag, "onAdFailedToShowFullScreenContent");
				// A failed show drops the ad and requests a fresh one for the next unlock.
				rewardedAd = null;
				loadRewardedAd();
			}

			@Override
			public void onAdShowedFullScreenContent() {
				// Called when ad is shown.
				Log.d(MainSanta.adLogTag, "onAdShowedFullScreenContent");
			}
		});
		// onRewardEarned runs only when the ad reports an earned reward; closing the ad early
		// leaves the item locked.
		rewardedAd.show(this, rewardItem -> onRewardEarned(rewardItem));
	}

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks the screen to portrait and makes it full screen with no title; Android requires
		// the title feature to be requested before setContentView.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.choose_book);
 		// Starts loading the ad early so that it may be ready by the time a locked item is tapped.
 		loadRewardedAd();
 
		GridView grid = findViewById(R.id.gridview);

		// The adapter reads currentType on each call, so the category must be set before this
		// activity starts.
		adapter = new LevelAdapter(this);
		grid.setAdapter(adapter);
		// handle click events
		grid.setOnItemClickListener((parent, view, position, id) ->
				onLevelClicked(parent, view, position, id));
	}

	@Override
	public void onDestroy() {
		super. onDestroy();
		adapter = null;
		imageView = null;
		// Unbind the drawable image from
		// all the grid items
		GridView grid = findViewById(R.id.gridview);
		// getChildAt returns null for an index with no attached child, so the null check skips
		// positions that are off screen.
		int count = grid.getCount();
		for (int i = 0 ; i < count; i++) {
			ImageView iv = (ImageView) grid.getChildAt(i);
			if (iv != null && iv.getDrawable() != null) {
				// Detaching the callback and the drawable keeps the grid's bitmaps from holding
				// references to the views after the activity is gone.
				iv.getDrawable().setCallback(null);
				iv.setImageDrawable(null);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	public class LevelAdapter extends BaseAdapter {
		private final Context context;
		/**
		 * Constructor
		 */
		public LevelAdapter(Context context) {
			super();
			this.context = context;
		}


		@Override
		public int getCount() {
            // Returns the size of the image list for the current category, or 0 when no case
            // matches.
            switch (AnalyticsMainApp.currentType) {
                case hair:
                    return AnalyticsMainApp.hairImages.size();
                case eyes:
					return AnalyticsMainApp.eyeImages.size();
				case lips:
					return AnalyticsMainApp.lipImages.size();
				case hand:
					return AnalyticsMainApp.handImages.size();
				case hat:
					return AnalyticsMainApp.hatImages.size();
				case boroda:
					return AnalyticsMainApp.beardImages.size();
				case msg:
					return AnalyticsMainApp.msgImages.size();
				case body:
					return AnalyticsMainApp.bodyImages.size();
				case other:
					return AnalyticsMainApp.otherImages.size();
            }
            return 0;
		}

		@Override
		public Object getItem(int position) {
			// The item and its id are simply the position; callers work with indexes, not objects.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			// Each cell is a square one quarter of the screen width; for example, a 1080 px wide
			// screen gives 270 by 270 px cells.
			int width = ScreenUtils.getDisplayMetrics(getWindowManager()).widthPixels;

			// Builds a new ImageView only when the grid has no recycled view to reuse.
			if (rowView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new GridView.LayoutParams(width / 4,
																	width / 4));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(2, 2, 2, 2);
			}
			else {
				imageView = (ImageView) rowView;
			}

			// The resource id and lock flag are both taken at the same position from the current
			// category's lists.
			int picture = 0;
			boolean locked = false;
			switch (AnalyticsMainApp.currentType) {
				case hair:
					picture = AnalyticsMainApp.hairImages.get(position);
					locked = (MainSanta.hairList.get(position).getState().equals("lock"));
					break;
				case eyes:
					picture = AnalyticsMainApp.eyeImages.get(position);
					locked = (MainSanta.eyeList.get(position).getState().equals("lock"));
					break;
				case lips:
					picture = AnalyticsMainApp.lipImages.get(position);
					locked = (MainSanta.lipList.get(position).getState().equals("lock"));
					break;
				case hand:
					picture = AnalyticsMainApp.handImages.get(position);
					locked = (MainSanta.handList.get(position).getState().equals("lock"));
					break;
				case hat:
					picture = AnalyticsMainApp.hatImages.get(position);
					locked = (MainSanta.hatList.get(position).getState().equals("lock"));
					break;
				case boroda:
					picture = AnalyticsMainApp.beardImages.get(position);
					locked = (MainSanta.beardList.get(position).getState().equals("lock"));
					break;
				case msg:
					picture = AnalyticsMainApp.msgImages.get(position);
					locked = (MainSanta.msgList.get(position).getState().equals("lock"));
					break;
				case body:
					picture = AnalyticsMainApp.bodyImages.get(position);
					locked = MainSanta.bodyList.get(position).getState().equals("lock");
					break;
				case other:
					picture = AnalyticsMainApp.otherImages.get(position);
					locked = MainSanta.otherList.get(position).getState().equals("lock");
					break;
			}

			Activity activity = MainSanta.activityHolder.get();
			// Throws NullPointerException if the holder returns null; the resources used for
			// decoding come from that activity, not from the adapter's context.
			Objects.requireNonNull(activity);
			// Each thumbnail is decoded to about 128 px and then scaled to exactly 128 by 128; the
			// lock is scaled to 64 by 64, so it covers the top-left quarter of the thumbnail.
			Bitmap paintingBitmap = ImageUtils.decodeSampledBitmap(activity.getResources(), picture, 128, 128);
			paintingBitmap = Bitmap.createScaledBitmap(paintingBitmap, 128, 128, true);
			Bitmap lockImage = ImageUtils.decodeSampledBitmap(activity.getResources(), R.drawable.lock, 128, 128);
			lockImage = Bitmap.createScaledBitmap(lockImage, 64, 64, true);

			// A fresh 128 by 128 ARGB_8888 bitmap is created for each call and receives the
			// thumbnail first and then the lock, so the badge is drawn on top.
			Bitmap icon = Bitmap.createBitmap(128, 128,
					          Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas();
			paintingBitmap = paintingBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        cv.setBitmap(icon);
			cv.drawBitmap(paintingBitmap, 0, 0, null);
	        if (locked) {
				cv.drawBitmap(lockImage, 0, 0, null);
	        }
			Paint mTextPaint = new Paint();
			mTextPaint.setColor(Color.BLUE);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize((width / 4) * 9/30.0f);
			mTextPaint.setStrokeWidth(20);
			mTextPaint.setTextAlign(Paint.Align.CENTER);

			// The 128 px bitmap is stretched to the cell size by CENTER_CROP.
			Drawable drawable = new BitmapDrawable (imageView.getContext().getResources(), icon);
			imageView.setImageDrawable(drawable);

			return imageView;
		}
	}
}
