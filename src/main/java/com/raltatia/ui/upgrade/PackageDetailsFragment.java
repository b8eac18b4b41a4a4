/*
 * Shows one package's title, price, description and channel counts, and lays out its channels in a
 * horizontally scrolling grid with one row per kind of channel. The channel lists come by
 * reference from the hosting PackageDetailsActivity on attach, while name, description and price
 * come in the arguments built by newInstance. Items are added to a PackageDetailsAdapter column by
 * column, with blanks wherever a list is shorter. Left and right arrows are shown or hidden from
 * the first and last visible positions, after the first layout and after each scroll state change.
 */
package com.raltatia.ui.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class PackageDetailsFragment extends Fragment {

	// package info arguments
	public static final String ARG_PACKAGE_ID = "package_id";
	public static final String ARG_PACKAGE_NAME = "package_name";
	public static final String ARG_PACKAGE_DESCRIPTION = "package_description";
	public static final String ARG_PACKAGE_PRICE = "package_price";

	// hosting activity
	private PackageDetailsActivity mActivity;

	// package info
	private int mPackageId;
	private String mPackageName;
	private String mPackageDescription;
	private double mPackagePrice;

	// package channels
	private List<Channel> mLiveChannels = new ArrayList<Channel>();
	private List<Channel> mCatchUpChannels = new ArrayList<Channel>();
	private List<Channel> mRadioChannels = new ArrayList<Channel>();

	private RecyclerView mRecyclerView;
	private TextView mArrowLeft;
	private TextView mArrowRight;

	/**
	 * Only the scalar package fields go into the arguments; the channel lists are read from the
	 * activity in onAttach.
	 */
	public static PackageDetailsFragment newInstance(int packageId, String packageName, String packageDescription, double packagePrice) {
		PackageDetailsFragment fragment = new PackageDetailsFragment();

		Bundle bundle = new Bundle();
		bundle.putInt(ARG_PACKAGE_ID, packageId);
		bundle.putString(ARG_PACKAGE_NAME, packageName);
		bundle.putString(ARG_PACKAGE_DESCRIPTION, packageDescription);
		bundle.putDouble(ARG_PACKAGE_PRICE, packagePrice);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mActivity = (PackageDetailsActivity) activity;

			// receive channels from activity
			mLiveChannels = mActivity.getLiveChannels();
			mCatchUpChannels = mActivity.getCatchUpChannels();
			mRadioChannels = mActivity.getRadioChannels();

		} catch (ClassCastException e) {
			// Rethrows with a message naming the host, because the fragment depends on the
			// activity's getters.
			throw new ClassCastException(activity.toString()
					+ " must extend PackageDetailsActivity");
		}
	}

	/**
	 * Repeats the Activity overload's work, so whichever overload runs, the fields point at the
	 * activity's own lists.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mActivity = (PackageDetailsActivity) context;

			// receive channels from activity
			mLiveChannels = mActivity.getLiveChannels();
			mCatchUpChannels = mActivity.getCatchUpChannels();
			mRadioChannels = mActivity.getRadioChannels();

		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must extend PackageDetailsActivity");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read here; without them the fields keep their defaults of 0 and null.
		if (getArguments() != null) {
			this.mPackageId = getArguments().getInt(ARG_PACKAGE_ID, 0);
			this.mPackageName = getArguments().getString(ARG_PACKAGE_NAME);
			this.mPackageDescription = getArguments().getString(ARG_PACKAGE_DESCRIPTION);
			this.mPackagePrice = getArguments().getDouble(ARG_PACKAGE_PRICE, 0);
		}
		return inflater.inflate(R.layout.fragment_package_details, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// fill package information
		TextView title = (TextView) view.findViewById(R.id.title);
		// The price is joined as a double, so 9.99 shows "Name - $9.99 /mo" and 10 shows "Name -
		// $10.0 /mo".
		title.setText(mPackageName + " - $" + mPackagePrice + " /mo");

		TextView description = (TextView) view.findViewById(R.id.description);
		description.setText(mPackageDescription);

		TextView liveChannelsTitle = (TextView) view.findViewById(R.id.live_channels_title);
		liveChannelsTitle.setText(mLiveChannels.size() + " Live Channels");

		TextView catchupChannelsTitle = (TextView) view.findViewById(R.id.catchup_channels_title);
		catchupChannelsTitle.setText(mCatchUpChannels.size() + " Free\nCatchUp TV Channels");

		TextView radioChannelsTitle = (TextView) view.findViewById(R.id.radio_channels_title);
		radioChannelsTitle.setText(mRadioChannels.size() + " Radio Channels");
		// The radio heading is hidden when there are no radio channels, matching the grid, which
		// then has no radio row.
		if (mRadioChannels.size() == 0) {
			radioChannelsTitle.setVisibility(View.GONE);
		}

		Button backToOffers = (Button) view.findViewById(R.id.back_to_offers);
		backToOffers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// return to Offers activity
				Intent intent = new Intent(mActivity, ChoosePackageActivity.class);

				if (mActivity.getSelectedChannelId() > 0) {
					intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_ID, mActivity.getSelectedChannelId());
					intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_NAME, mActivity.getSelectedChannelName());
				}

				if (mActivity.getSelectedVideoId() > 0) {
					intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_VIDEO_ID, mActivity.getSelectedVideoId());
				}

				startActivity(intent);
			}
		});
		// Initial focus goes to the button; the grid itself is made non-focusable below.
		backToOffers.requestFocus();

		mArrowLeft = (TextView) view.findViewById(R.id.arrow_left);
		mArrowRight = (TextView) view.findViewById(R.id.arrow_right);

		// grid of package channels
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
		mRecyclerView.setFocusable(false);

		// With a horizontal GridLayoutManager the span count is the number of rows: live and
		// catch-up always, and radio only when it has channels.
		int spanCount = 2;
		if (mRadioChannels.size() > 0) {
			spanCount++;
		}
		// init layout manager
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount, LinearLayoutManager.HORIZONTAL, false);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setHasFixedSize(true);

		PackageDetailsAdapter adapter = new PackageDetailsAdapter(mActivity);
		// maxItems becomes the length of the longest list, which sets the number of columns.
		int maxItems = 0;

		if (mLiveChannels.size() > maxItems)
			maxItems = mLiveChannels.size();
		if (mCatchUpChannels.size() > maxItems)
			maxItems = mCatchUpChannels.size();
		if (mRadioChannels.size() > maxItems)
			maxItems = mRadioChannels.size();

		if (maxItems > 0) {
			// Each pass adds one column in row order, live then catch-up then radio, padding with
			// blanks; e.g. 3 live, 1 catch-up and no radio give L0, C0, L1, blank, L2, blank,
			// which fills 3 columns of 2 rows.
			for (int i = 0; i < maxItems; i++) {
				if (mLiveChannels.size() > i) {
					adapter.addChannel(mLiveChannels.get(i), null);
				} else {
					adapter.addBlank();
				}
				if (mCatchUpChannels.size() > i) {
					adapter.addChannel(mCatchUpChannels.get(i), null);
				} else {
					adapter.addBlank();
				}
				// With no radio channels no radio cell is added at all, so each column holds
				// exactly the 2 spans.
				if (mRadioChannels.size() > 0) {
					if (mRadioChannels.size() > i) {
						adapter.addChannel(mRadioChannels.get(i), null);
					} else {
						adapter.addBlank();
					}
				}
			}
		}

		mRecyclerView.setAdapter(adapter);

		// Arrow state needs laid-out positions, so it is computed on the first global layout, and
		// the listener then removes itself so that it runs only once.
		mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// init left/right arrows visibility
				updateArrows();

				mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// Arrows are refreshed on each scroll state change, not on every scrolled pixel.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// adjust left/right arrows visibility
				updateArrows();
			}
		});
	}

	/*
	* Method displays/hides left and right arrows over the wrapped recycler view
	* based on the position of the first and last visible item positions.
	*/
	private void updateArrows() {
		// findFirstVisibleItemPosition returns -1 for an empty grid, which keeps the left arrow
		// hidden.
		int firstVisible = ((GridLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		if (firstVisible > 0) {
			mArrowLeft.setVisibility(View.VISIBLE);
		} else {
			mArrowLeft.setVisibility(View.INVISIBLE);
		}

		int lastVisible = ((GridLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
		// With no items lastVisible is -1 and the bound is also -1, so the right arrow is hidden;
		// otherwise it shows while the last item is not yet on screen.
		if (lastVisible < mRecyclerView.getAdapter().getItemCount() - 1) {
			mArrowRight.setVisibility(View.VISIBLE);
		} else {
			mArrowRight.setVisibility(View.INVISIBLE);
		}
	}
}
