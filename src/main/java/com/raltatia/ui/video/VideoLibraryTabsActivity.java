/*
 * Base screen for the video library tabs: it wires the tab bar, swaps a loading or error fragment
 * into the shared container, and rebuilds itself when a load was cut short. onCreate gives each
 * tab a listener that sets the breadcrumb and opens that tab's screen without a transition
 * animation. onPause records whether the loading fragment was still attached, and onResume
 * recreates the activity in that case; subclasses can read the flag through isLoadCut.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;

public abstract class VideoLibraryTabsActivity extends NetworkDisconnectedActivity {
    protected TextView mTabCategories;
    protected TextView mTabNetworks;
    protected TextView mTabPopular;
    protected TextView mTabLatestEpisodes;
    protected FrameLayout mTabSearch;

    private TextView mBreadcrumbsTitle;
    /**
     * Created on the first showLoadingFragment call and reused by later calls.
     */
    private LoadingFragment mLoadingFragment;
    /**
     * Whether the loading fragment still showed when the screen paused: the screen cancelled its
     * load then, so it is built again on resume.
     */
    private boolean mLoadCut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library_tabs);

        mBreadcrumbsTitle = (TextView) findViewById(R.id.breadcrumbs);

        mTabCategories = (TextView) findViewById(R.id.tab_categories);
        // Each tab listener follows the same steps: set the breadcrumb, start that tab's activity,
        // then drop the transition.
        mTabCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_categories));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, TopLevelCategoriesActivity.class);
                startActivity(intent);
                // Passing zero for both animations makes the switch to the tab's screen happen
                // without a visible transition.
                overridePendingTransition(0, 0);
            }
        });

        mTabNetworks = (TextView) findViewById(R.id.tab_networks);
        mTabNetworks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_networks));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, NetworksActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mTabPopular = (TextView) findViewById(R.id.tab_popular);
        mTabPopular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_popular));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, PopularContentActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mTabLatestEpisodes = (TextView) findViewById(R.id.tab_latest_episodes);
        mTabLatestEpisodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, LatestEpisodesActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mTabSearch = (FrameLayout) findViewById(R.id.tab_search);
        mTabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_search));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // recreate runs the lifecycle again from onCreate, so the subclass starts its load over
        // from scratch.
        if (mLoadCut) {
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is false if no loading fragment was ever made, or if a replace (for example by
        // showErrorFragment) has already taken it out of the container.
        mLoadCut = mLoadingFragment != null && mLoadingFragment.isAdded();
    }

    protected boolean isLoadCut() {
        return mLoadCut;
    }

    protected void setBreadcrumbsTitle(String title) {
        // For example, "Networks" is shown as " / Networks".
        mBreadcrumbsTitle.setText(" / " + title);
    }

    protected void showLoadingFragment(String title) {
        if (mLoadingFragment == null) {
            mLoadingFragment = LoadingFragment.newInstance(title);
        }

        // The message and display flags are applied on every call, so a new title shows even when
        // the fragment is already on screen.
        mLoadingFragment.setMessage(title);
        mLoadingFragment.setLogoHidden(true);
        mLoadingFragment.setTaglineHidden(true);
        mLoadingFragment.setAlternateMessage(true);

        // Adding only when the fragment is not already attached avoids committing the same
        // instance into the container twice.
        if (!mLoadingFragment.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, mLoadingFragment)
                    .commit();

            // Apply the transaction right away
            fragmentManager.executePendingTransactions();
        }
    }

    protected void showLoadingFragment(int titleResId) {
        showLoadingFragment(getString(titleResId));
    }

    protected void showErrorFragment(String title, CharSequence message) {
        // A fresh fragment is made for each error, and it replaces whatever is in the container,
        // including the loading fragment.
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // An error may come while another screen is in front, once this one's state is saved.
        fragmentManager.beginTransaction()
                .replace(R.id.container, errorFragment)
                .commitAllowingStateLoss();

        // Apply the transaction right away so the fragment's views exist
        fragmentManager.executePendingTransactions();

        // The default action can only be set once the fragment is attached, so it comes after the
        // transactions run.
        errorFragment.setButtonDefaultAction();
    }
}
