/*
 * Shows the activity's loaded packages in a horizontal list, with left and right arrows that
 * appear only when cards lie off screen on that side, and a back button. In onAttach it takes the
 * activity's package list by reference, so it must be attached to ChoosePackageActivity after the
 * packages and their channels are loaded. Clicking a card turns the clicked view into an adapter
 * position and passes that package to the activity's onPackageSelected. The back button's target
 * depends on the activity's selected channel and video ids.
 */
package com.raltatia.ui.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.model.Package;
import com.raltatia.ui.welcome.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;

public class ChoosePackageFragment extends Fragment {

    private ChoosePackageActivity mActivity;
    /**
     * This empty list is replaced in onAttach by the activity's own list.
     */
    private List<Package> mPackages = new ArrayList<>();
    private TextView mArrowLeft;
    private TextView mArrowRight;
    private RecyclerView mRecyclerView;

    public static ChoosePackageFragment newInstance() {
        return new ChoosePackageFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivity = (ChoosePackageActivity) context;
            mPackages = mActivity.getPackages();
        } catch (ClassCastException e) {
            // Rethrown with a message that names the context which failed the cast.
            throw new ClassCastException(context.toString() + " must extend ChoosePackageActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_package, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.title);
        // A channel filter gives a fixed title; otherwise the app name is formatted into the
        // general title.
        if(mActivity.getSelectedChannelId() > 0) {
            title.setText(R.string.channel_available_packages_title);
        } else {
            title.setText(String.format(getString(R.string.find_package_title), getString(R.string.app_name)));
        }
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        // The scheme prefix is stripped from the address and a path appended, then the result goes
        // into the format string and is rendered as HTML.
        subtitle.setText(Html.fromHtml(String.format(getString(R.string.visit_purchase_package), "http://www.vendor.example".replace("http://", "") + "/offers")));

        mArrowLeft = (TextView) view.findViewById(R.id.arrow_left);
        mArrowRight = (TextView) view.findViewById(R.id.arrow_right);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setHasFixedSize(true);

        ChoosePackageAdapter adapter = new ChoosePackageAdapter(getActivity());
        // One click listener serves every card. No focus listeners are given, so each card gets
        // null.
        if(mPackages.size() > 0) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked card's adapter position selects the package from the adapter
                    // attached to the list.
                    int location = mRecyclerView.getChildAdapterPosition(v);
                    Package currentPackage = ((ChoosePackageAdapter)mRecyclerView.getAdapter()).getItem(location);
                    mActivity.onPackageSelected(currentPackage);
                }
            };

            for (Package currentPackage : mPackages) {
                adapter.addItem(currentPackage, null, clickListener);
            }
        }
        mRecyclerView.setAdapter(adapter);
        // The visible positions are known only after the first layout, so the arrows are set then.
        // The listener removes itself, so it runs once.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateArrows();
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The arrows are recomputed on each scroll state change, including when scrolling stops.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                updateArrows();
            }
        });

        Button backBtn = (Button) view.findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a channel and a video, back finishes this screen. With a channel only, it
                // opens ChannelActivity on its player, clearing activities above it. Without a
                // channel, it opens WelcomeActivity the same way.
                if(mActivity.getSelectedChannelId() > 0) {
                    if(mActivity.getSelectedVideoId() > 0) {
                        mActivity.finish();
                    } else {
                        Intent launchIntent = new Intent(mActivity, ChannelActivity.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                        startActivity(launchIntent);
                    }
                } else {
                    Intent launchIntent = new Intent(mActivity, WelcomeActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }
        });
        // Focus starts on the back button, not on the first card.
        backBtn.requestFocus();
    }

    /**
     * Example: with 5 cards and cards 1 to 3 visible, both arrows show; with 0 to 2 visible, only
     * the right one shows. With no cards both positions are -1, so both arrows are hidden.
     */
    private void updateArrows() {
        int firstPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if(firstPosition > 0) {
            mArrowLeft.setVisibility(View.VISIBLE);
        } else {
            mArrowLeft.setVisibility(View.INVISIBLE);
        }

        int lastPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        if(lastPosition < mRecyclerView.getAdapter().getItemCount() - 1) {
            mArrowRight.setVisibility(View.VISIBLE);
        } else {
            mArrowRight.setVisibility(View.INVISIBLE);
        }
    }
}
