/*
 * Loads the top-level video categories and shows them as a four-column grid. onCreate shows a
 * loading screen and starts the request. A successful reply fills mCategories and then replaces
 * the container with TopLevelCategoriesFragment. In onCreateView, that fragment reads the same
 * list through getCategories and builds its tiles, so the list must be complete before the
 * fragment is committed. onPause cancels the request, and onResume records the history entry and
 * switches off transitions on returns.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopLevelCategoriesActivity extends VideoLibraryTabsActivity {

    private static final String TAG = TopLevelCategoriesActivity.class.getName();

    /**
     * Filled by the response loop. getCategories returns this same list object, so the fragment
     * reads the activity's list, not a copy.
     */
    private List<VideoCategory> mCategories = new ArrayList<VideoCategory>();

	private Api mApi;
	/**
	 * Starts false so the first onResume after onCreate keeps the default transition.
	 */
	private boolean mDisableAnimation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Api singleton is given the application context, not the activity.
        mApi = Api.getInstance(getApplicationContext());

		mTabCategories.setSelected(true);
        setBreadcrumbsTitle(getString(R.string.tab_categories));

        // The loading screen stays until the reply swaps the container for the category grid or
        // for an error screen.
        showLoadingFragment(R.string.loading_categories);

        loadTopVideoCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();

		History.getInstance(this).setHistoryVideoLibraryTopLevelCategories();
		// The first resume only sets the flag. Each later resume, such as returning from
		// CategoryListingActivity, disables the incoming animation.
		if (mDisableAnimation) {
			overridePendingTransition(0, 0);
		} else {
			mDisableAnimation = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels under the same tag string that loadTopVideoCategories uses, so a reply does not
		// arrive after the screen is paused.
		mApi.cancelAll("Api:getTopLevelVideoCategories");
	}

	public List<VideoCategory> getCategories() {
        return mCategories;
    }

    private void loadTopVideoCategories() {
        // Cancelling first clears anything still queued under this tag before a new request is
        // issued.
        mApi.cancelAll("Api:getTopLevelVideoCategories");
        mApi.getTopLevelVideoCategories(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
					// This is the status field in the JSON body. Network failures go to the
					// ErrorListener below.
					if (response.getInt("status") == 200) {
						JSONArray jsonVideoCategories = response.getJSONArray("categories");
						for (int i = 0; i < jsonVideoCategories.length(); i++) {
							JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);

							// id and name are required. If either is missing, a JSONException is
							// raised and the whole load ends on the JSON error screen.
							int categoryId = jsonVideoCategory.getInt("id");
							String categoryName = jsonVideoCategory.getString("name");

							VideoCategory videoCategory = new VideoCategory(categoryId, categoryName);

							// The videos, categories and img keys are optional and are only set
							// when present.
							if (jsonVideoCategory.has("videos")) {
								videoCategory.setVideoCount(jsonVideoCategory.getInt("videos"));
							}
							if (jsonVideoCategory.has("categories")) {
								videoCategory.setCategoryCount(jsonVideoCategory.getInt("categories"));
							}
							if (jsonVideoCategory.has("img")) {
								// img is an object, and only its medium entry is kept as the image
								// URL.
								videoCategory.setImageUrl(jsonVideoCategory.getJSONObject("img").getString("medium"));
							}

							mCategories.add(videoCategory);
						}

						// The fragment is created only after the loop, so its onCreateView sees
						// the full list.
						TopLevelCategoriesFragment topLevelCategoriesFragment = TopLevelCategoriesFragment.newInstance();
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.container, topLevelCategoriesFragment);
						transaction.commit();
					} else {
						// Same title format as the search screen: a status of 500 with the title
						// Error gives "500. Error".
						String title = response.getString("status") + ". " + response.getString("title");
						String message = response.getString("reason");
						showErrorFragment(title, message);
					}
				} catch (JSONException e) {
					Log.e(TAG, (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));
					String title = getResources().getString(R.string.json_error_title);
					String message = getResources().getString(R.string.json_error_message);
					showErrorFragment(title, message);
				}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, (!TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString()));
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

	/**
	 * Builds the category grid from the host's list and does no loading of its own. The host must
	 * be a TopLevelCategoriesActivity, which both onAttach overloads check.
	 */
	public static class TopLevelCategoriesFragment extends Fragment {

        private List<VideoCategory> mCategories;

        private TopLevelCategoriesActivity mTopLevelCategoriesActivity;
		
		public static TopLevelCategoriesFragment newInstance() {
			return new TopLevelCategoriesFragment();
		}

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                mTopLevelCategoriesActivity = (TopLevelCategoriesActivity) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of TopLevelCategoriesActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                mTopLevelCategoriesActivity = (TopLevelCategoriesActivity) context;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of TopLevelCategoriesActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            // The host must have filled the list before committing this fragment; the fragment
            // never refreshes it.
            mCategories = mTopLevelCategoriesActivity.getCategories();

            final RecyclerView recyclerView = ((RecyclerView) rootView.findViewById(R.id.recyclerview_video_library));
            VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.video_library_all_categories);

            final TextView headerCounter = ((TextView) rootView.findViewById(R.id.header_counter));

            // The plural form and the number both come from the category count, for example 12
            // categories gives the plurals entry for 12 filled with 12.
            final String totalText = String.format(getResources().getQuantityString(
                    R.plurals.grid_subcategory_count, mCategories.size()), mCategories.size());

            // One listener serves all tiles. A focused tile at position 0 shows 1 of the category
            // count, and losing focus restores the total.
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        int current = recyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(
                                R.plurals.current_grid_subcategory_count, mCategories.size()), current, mCategories.size());

                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            // Each click opens CategoryListingActivity with the id of the category captured by
            // that listener. The transition is turned off through the host activity.
            for (final VideoCategory category : mCategories) {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                        intent.putExtra(CategoryListingActivity.EXTRA_CATEGORY_ID, category.getId());

                        startActivity(intent);
                        mTopLevelCategoriesActivity.overridePendingTransition(0, 0);
                    }
                };

                adapter.addCategory(category, focusChangeListener, clickListener);
            }

            headerCounter.setText(Html.fromHtml(totalText));

            GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);

            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources()
                    .getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            // Focus goes to the first category after the first layout, and the listener then
            // removes itself so later layouts leave focus alone.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Set focus on the first category of the list once it has been laid out
                @Override
                public void onGlobalLayout() {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rootView;
        }

    }
}
