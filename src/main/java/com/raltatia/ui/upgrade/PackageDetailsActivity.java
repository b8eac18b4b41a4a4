/*
 * Shows the details of one upgrade package: it puts up a loading fragment, asks the Api for the
 * package whose ID came in the intent, parses the reply into live, catch-up and radio channel
 * lists plus name, description and price, and then swaps in a PackageDetailsFragment. If the
 * request or the parsing fails, it swaps in a reused ErrorFragment instead. The channel lists are
 * owned here and handed out by getter, so the details fragment reads them after the response has
 * filled them. The selected channel and video extras are only carried through, and sent back to
 * ChoosePackageActivity when the user leaves the details view.
 */
package com.raltatia.ui.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageDetailsActivity extends NetworkDisconnectedActivity {

	private static final String TAG = PackageDetailsActivity.class.getName();

	// intent extras
	public static final String EXTRA_PACKAGE_ID = "package_id";
	/**
	 * Optional extras that this activity only passes back to ChoosePackageActivity; an ID of 0
	 * means nothing was selected.
	 */
	public static final String EXTRA_SELECTED_CHANNEL_ID = "selected_channel_id";
	public static final String EXTRA_SELECTED_CHANNEL_NAME = "selected_channel_name";
	public static final String EXTRA_SELECTED_VIDEO_ID = "selected_video_id";

	// fragment tags
	public static final String FRAGMENT_PACKAGE_DETAILS = "package_details_fragment";

	// Api instance
	private Api mApi;

	// error fragment instance
	private ErrorFragment mErrorFragment;

	// layout elements
	private TextView mBreadcrumbs;

	// selected package ID
	private int mPackageId;

	// package details
	private String mPackageName;
	private String mPackageDescription;
	private double mPackagePrice;
	private boolean mPackageHasSubscription;

	// package channels
	private List<Channel> mLiveChannels = new ArrayList<Channel>();
	private List<Channel> mCatchUpChannels = new ArrayList<Channel>();
	private List<Channel> mRadioChannels = new ArrayList<Channel>();

	private int mSelectedChannelId = 0;
	/**
	 * This default is replaced in onCreate by getStringExtra, which gives null when the extra is
	 * absent.
	 */
	private String mSelectedChannelName = "";
	private int mSelectedVideoId = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_package_details);

		// Api instance
		mApi = Api.getInstance(getApplicationContext());

		// find breadcrumbs
		mBreadcrumbs = (TextView) findViewById(R.id.breadcrumbs);

		// show the loading fragment
		if (savedInstanceState == null) {
			// Only on a first start; after recreation the fragment manager restores whatever
			// fragment was in the container, and adding a loading fragment again would replace it.
			LoadingFragment loadingFragment = LoadingFragment.newInstance(getString(R.string.upgrade_package_details));
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.replace(R.id.container, loadingFragment);
			transaction.commit();
		}

		// fetch extras
		mPackageId = getIntent().getIntExtra(EXTRA_PACKAGE_ID, 0);
		// Missing int extras default to 0, which the back navigation treats as no selection.
		mSelectedChannelId = getIntent().getIntExtra(EXTRA_SELECTED_CHANNEL_ID, 0);
		mSelectedChannelName = getIntent().getStringExtra(EXTRA_SELECTED_CHANNEL_NAME);
		mSelectedVideoId = getIntent().getIntExtra(EXTRA_SELECTED_VIDEO_ID, 0);

		// load package details
		loadPackageDetails();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// While the package is loading its request is cancelled, so no answer changes fragments
		// after the state is saved; onRestart asks again. ChoosePackageActivity's detail requests
		// have the same tag, so nothing is cancelled once the package has come.
		if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment) {
			mApi.cancelAll("Api:getPackage");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a request that onStop cancelled is sent again; a details or error fragment that is
		// already showing is left as it is.
		if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment) {
			loadPackageDetails();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment packageDetailsFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_PACKAGE_DETAILS);
		// Only the visible details view leads back to the offers screen; from the loading or error
		// fragment the default back behaviour applies.
		if (packageDetailsFragment != null && packageDetailsFragment.isVisible()) {
			// return to Offers activity
			Intent intent = new Intent(PackageDetailsActivity.this, ChoosePackageActivity.class);
			// CLEAR_TOP brings back an existing ChoosePackageActivity in the task, if one is
			// running, and closes the activities above it, this one included.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (mSelectedChannelId > 0) {
				// The name is passed only together with a positive channel ID.
				intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_ID, mSelectedChannelId);
				intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_NAME, mSelectedChannelName);
			}

			// The video ID is sent on its own, whether or not a channel was selected.
			if (mSelectedVideoId > 0) {
				intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_VIDEO_ID, mSelectedVideoId);
			}

			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns the list itself, so the fragment works on the same channels that loadPackageDetails
	 * appended.
	 */
	public List<Channel> getLiveChannels() {
		return this.mLiveChannels;
	}

	public List<Channel> getCatchUpChannels() {
		return this.mCatchUpChannels;
	}

	public List<Channel> getRadioChannels() {
		return this.mRadioChannels;
	}

	/**
	 * Prefixes a separator, so "Sports" shows as " / Sports".
	 */
	public void setBreadcrumbs(String breadcrumbs) {
		mBreadcrumbs.setText(" / " + breadcrumbs);
	}

	/**
	 * Called from the response handler once every package field is set; the channel lists are not
	 * put in the arguments, because the fragment reads them from this activity when it is
	 * attached.
	 */
	public void openPackageDetails() {
		// re-apply immersive
		setImmersiveMode();

		setBreadcrumbs(mPackageName);

		PackageDetailsFragment packageDetailsFragment = PackageDetailsFragment.newInstance(mPackageId, mPackageName, mPackageDescription, mPackagePrice);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// onBackPressed looks up this tag to tell whether the details view is showing.
		transaction.replace(R.id.container, packageDetailsFragment, FRAGMENT_PACKAGE_DETAILS);

		transaction.commit();
	}

	/**
	 * Method loads details for the package of the selected ID.
	 */
	private void loadPackageDetails() {
		// load package details
		mApi.getPackage(
				mPackageId,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A body status other than 200 is shown as a server error, even though
							// Volley delivered the response as a success.
							if (response.getInt("status") == 200) {
								JSONObject jsonDetails = response.getJSONObject("details");

								// traverse live channels list
								if (jsonDetails.has("live_channels")) {
									JSONArray jsonChannels = jsonDetails.getJSONArray("live_channels");

									for (int i = 0; i < jsonChannels.length(); i++) {
										JSONObject jsonChannel = jsonChannels.getJSONObject(i);
										int channelNumber;
										// getInt throws when stb_number is missing or not a
										// number, so the channel falls back to its ID as its
										// number; e.g. {"id": 42, ...} gives number 42 and ID 42.
										try {
											channelNumber = jsonChannel.getInt("stb_number");
										} catch (JSONException e) {
											channelNumber = jsonChannel.getInt("id");
										}
										Channel channel = new Channel(channelNumber, jsonChannel.getString("name"));
										channel.setId(jsonChannel.getInt("id"));

										// set channel thumbnail URL
										JSONObject jsonChannelImage = jsonChannel.getJSONObject("img");
										// Live and catch-up channels use the medium image, radio
										// channels the small one.
										String imageUrl = jsonChannelImage.getString("medium");
										channel.setImageUrl(imageUrl);

										mLiveChannels.add(channel);
									}
								}

								// traverse catch-up channels list
								if (jsonDetails.has("catchup_channels")) {
									JSONArray jsonChannels = jsonDetails.getJSONArray("catchup_channels");

									for (int i = 0; i < jsonChannels.length(); i++) {
										JSONObject jsonChannel = jsonChannels.getJSONObject(i);
										int channelNumber;
										try {
											channelNumber = jsonChannel.getInt("stb_number");
										} catch (JSONException e) {
											channelNumber = jsonChannel.getInt("id");
										}
										Channel channel = new Channel(channelNumber, jsonChannel.getString("name"));
										channel.setId(jsonChannel.getInt("id"));

										// set channel thumbnail URL
										JSONObject jsonChannelImage = jsonChannel.getJSONObject("img");
										String imageUrl = jsonChannelImage.getString("medium");
										channel.setImageUrl(imageUrl);

										// set the catch up flag to true
										channel.setIsCatchUpTv(true);

										mCatchUpChannels.add(channel);
									}
								}

								// traverse radio channels list
								if (jsonDetails.has("radio_channels")) {
									JSONArray jsonChannels = jsonDetails.getJSONArray("radio_channels");

									for (int i = 0; i < jsonChannels.length(); i++) {
										JSONObject jsonChannel = jsonChannels.getJSONObject(i);
										int channelNumber;
										try {
											channelNumber = jsonChannel.getInt("stb_number");
										} catch (JSONException e) {
											channelNumber = jsonChannel.getInt("id");
										}
										Channel channel = new Channel(channelNumber, jsonChannel.getString("name"));
										channel.setId(jsonChannel.getInt("id"));

										// set channel thumbnail URL
										JSONObject jsonChannelImage = jsonChannel.getJSONObject("img");
										String imageUrl = jsonChannelImage.getString("small");
										channel.setImageUrl(imageUrl);

										// set the radio flag to TRUE
										channel.setIsRadio(true);

										mRadioChannels.add(channel);
									}
								}

								// extract package details
								mPackageName = jsonDetails.getString("name");
								// The name above and these fields are required; a missing one
								// throws, and the whole response is reported as a JSON error
								// instead of opening the details.
								mPackageDescription = jsonDetails.getString("description");
								mPackagePrice = jsonDetails.getDouble("price");
								mPackageHasSubscription = jsonDetails.getBoolean("has_subscription");

								// replace loading fragment with package details fragment
								openPackageDetails();
							} else {
								// The title joins the body's status and title; e.g. status 403
								// with title "Forbidden" gives "403. Forbidden", and the reason
								// becomes the message.
								ErrorFragment errorFragment = getErrorFragment(
										response.getString("status") + ". " + response.getString("title"),
										response.getString("reason"));
								showErrorFragment(errorFragment);

								// By now showErrorFragment has run executePendingTransactions, so
								// the fragment has already been added when its button is set up.
								errorFragment.setButtonDefaultAction();
							}

						} catch (JSONException e) {
							// Any missing or mistyped key, in a channel or in the details, ends
							// the parsing here; an empty exception message falls back to toString.
							Log.e(TAG, (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));

							ErrorFragment errorFragment = getErrorFragment(
									getResources().getString(R.string.json_error_title),
									getResources().getString(R.string.json_error_message));
							showErrorFragment(errorFragment);
							errorFragment.setButtonDefaultAction();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Volley errors may carry no message, so the error's toString is logged
						// instead.
						Log.e(TAG, (!TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString()));

						ErrorFragment errorFragment = getErrorFragment(
								getResources().getString(R.string.communication_error_title),
								getResources().getString(R.string.communication_error_details));
						showErrorFragment(errorFragment);
						errorFragment.setButtonDefaultAction();
					}
				});
	}

	/**
	 * Keeps one ErrorFragment for the activity; the first call creates it with the texts, and
	 * later calls only update title and message on that same instance.
	 */
	private ErrorFragment getErrorFragment(String errorTitle, CharSequence errorMessage) {
		// reuse error fragment instance
		if (null == mErrorFragment) {
			mErrorFragment = ErrorFragment.newInstance(errorTitle, errorMessage);
		} else {
			mErrorFragment.setTitle(errorTitle);
			mErrorFragment.setMessage(errorMessage);
		}

		return mErrorFragment;
	}

	private void showErrorFragment(ErrorFragment errorFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.replace(R.id.container, errorFragment);
		transaction.commit();

		// Applies the replacement at once instead of at a later point on the main thread, so the
		// fragment is attached when the caller goes on to configure its button.
		fragmentManager.executePendingTransactions();
	}

	/**
	 * Read by PackageDetailsFragment to build its back-to-offers intent.
	 */
	public int getSelectedChannelId() {
		return mSelectedChannelId;
	}

	public String getSelectedChannelName() {
		return mSelectedChannelName;
	}

	public int getSelectedVideoId() {
		return mSelectedVideoId;
	}
}
