/*
 * Runs a free-text video search and shows the matches in a four-column grid of tiles. The activity
 * only installs VideoSearchFragment; the fragment reads the query, calls Api.searchVideos and
 * rebuilds mVideos and the adapter from a successful reply. populateSearchResults then builds the
 * tiles and the result counter. It also moves focus to the first tile. Failed replies go to the
 * host's showErrorFragment. The fragment must live inside a SearchActivity, which onAttach
 * enforces.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.model.Video;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends VideoLibraryTabsActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// replace() empties R.id.container before adding the fragment. This runs on every
		// onCreate, including a re-creation of the activity.
		VideoSearchFragment videoSearchFragment = VideoSearchFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, videoSearchFragment);
        transaction.commit();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Holds the query box, the search button, the loading bar, the results header and the grid.
     * All search state is kept here, not in the activity.
     */
    public static class VideoSearchFragment extends Fragment {

        private static final String TAG = VideoSearchFragment.class.getName();

        /**
         * Holds the videos of the latest successful reply. The response handler clears and refills
         * it, and populateSearchResults and the tile focus listener read it for tiles and counts.
         */
        private List<Video> mVideos = new ArrayList<Video>();
        /**
         * Set in onAttach and cleared in onDetach. It is used only to show error screens, after
         * the isAdded() checks in the callbacks.
         */
        private SearchActivity mSearchActivity;

		private TextView mSearchResultsCounter;
        private RecyclerView mRecyclerView;
        private EditText mSearchQueryInput;
        private Button mSearchButton;
        private ProgressBar mSearchLoading;
        private LinearLayout mSearchResultsHeader;
        private VideoLibraryAdapter mAdapter;
        private TextView mNoSearchResults;

		public static VideoSearchFragment newInstance() {
			return new VideoSearchFragment();
		}

        /**
         * Both onAttach overloads cast the host, so a host that is not a SearchActivity fails at
         * attach time. The rethrown exception names that host.
         */
        @Override
        public void onAttach (Activity activity) {
            super.onAttach(activity);

            try {
                mSearchActivity = (SearchActivity) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of SearchActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                mSearchActivity = (SearchActivity) context;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of SearchActivity");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mSearchActivity = null;
        }

		@Override
		@Nullable
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View rootView = inflater.inflate(R.layout.fragment_video_search, container, false);

            mRecyclerView = ((RecyclerView) rootView.findViewById(R.id.recyclerview_search_results));

            mAdapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);

            mRecyclerView.setLayoutManager(manager);
            // The grid spacing dimension is cut to whole pixels by the int cast.
            mRecyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources()
                    .getDimension(R.dimen.video_library_grid_spacing)));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(mAdapter);

            mSearchLoading = (ProgressBar) rootView.findViewById(R.id.loading);

            mSearchQueryInput = (EditText) rootView.findViewById(R.id.search_input);
            mSearchQueryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The keyboard follows focus: gaining focus shows it and losing focus hides
                    // it. performSearch relies on this when it moves focus to the button.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        if (hasFocus) {
                            imm.showSoftInput(mSearchQueryInput, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            imm.hideSoftInputFromWindow(mSearchQueryInput.getWindowToken(), 0);
                        }
                    }
                }
            });

            mSearchQueryInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;

                    // Masking keeps only the action bits, so extra IME option flags do not spoil
                    // the compare. Other action ids return false and get the default editor
                    // handling.
                    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH) {
                        performSearch();
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // HIDE_IMPLICIT_ONLY leaves a keyboard that the user opened explicitly on
                        // screen.
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                        handled = true;
                    }

                    return handled;
                }
            });

			mSearchButton = (Button) rootView.findViewById(R.id.search_button);
            mSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performSearch();
                }
            });

            mSearchResultsHeader = ((LinearLayout) rootView.findViewById(R.id.search_results_header));
            mSearchResultsCounter = ((TextView) rootView.findViewById(R.id.search_results_counter));
            mNoSearchResults = ((TextView) rootView.findViewById(R.id.no_search_results));

            return rootView;
        }

        private void performSearch() {
            // Taking focus off the query box fires its focus listener, which hides the keyboard.
            // On an empty query, focus goes back to the box below.
            mSearchButton.requestFocus();

            final String searchQuery = mSearchQueryInput.getText().toString();

            if (searchQuery.isEmpty()) {
                // If the user pressed search without having entered anything in the
                // text box, then show error
                mSearchQueryInput.setEnabled(true);
                mSearchQueryInput.setError("Search query cannot be empty");
                mSearchQueryInput.requestFocus();
            } else {
                // The loading bar stays up until populateSearchResults hides it.
                mSearchLoading.setVisibility(View.VISIBLE);

                Api api = Api.getInstance(getActivity());

                try {
                    // searchQuery is final so the reply handler can pass it on to each tile's
                    // click intent.
                    api.searchVideos(searchQuery, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A reply after the screen was left has no screen to show it on
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                // This is the status field in the JSON body. Transport failures
                                // arrive in the ErrorListener instead.
                                if (response.getInt("status") == 200) {
                                    // Both the list and the adapter are cleared, so a new search
                                    // replaces the old tiles rather than adding to them.
                                    mVideos.clear();
                                    mAdapter.clear();
                                    JSONArray jsonVideos = response.getJSONArray("videos");
                                    for (int i = 0; i < jsonVideos.length(); i++) {
                                        JSONObject jsonVideo = jsonVideos.getJSONObject(i);

                                        // Each entry is converted by ApiHelper. A JSONException in
                                        // any entry jumps to the catch, so populateSearchResults
                                        // is not reached for that reply.
                                        Video video = ApiHelper.getVideoFromJson(jsonVideo);
                                        mVideos.add(video);
                                    }
                                    populateSearchResults(searchQuery);
                                } else {
                                    // For example, a status of 404 with the title Not Found gives
                                    // the title "404. Not Found".
                                    String title = response.getString("status") + ". " + response.getString("title");
                                    String message = response.getString("reason");
                                    mSearchActivity.showErrorFragment(title, message);
                                }
                            } catch (JSONException e) {
                                // Logs the exception message, or its toString when the message is
                                // empty.
                                Log.e(TAG, (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));
                                String title = getResources().getString(R.string.json_error_title);
                                String message = getResources().getString(R.string.json_error_message);
                                mSearchActivity.showErrorFragment(title, message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded()) {
                                return;
                            }
                            Log.e(TAG, (!TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString()));
                            String title = getResources().getString(R.string.communication_error_title);
                            String message = getResources().getString(R.string.communication_error_details);
                            mSearchActivity.showErrorFragment(title, message);
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    String title = getResources().getString(R.string.communication_error_title);
                    String message = getResources().getString(R.string.communication_error_details);
                    mSearchActivity.showErrorFragment(title, message);
                }
            }
        }

        private void populateSearchResults(final String searchQuery) {
            // Hides the loading bar before either branch, so it is gone whether or not there are
            // results.
            mSearchLoading.setVisibility(View.INVISIBLE);

            if (mVideos != null && mVideos.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);

                // The plural form is picked by the number of results, and the same number fills
                // the placeholder. With 5 videos, the plurals entry for 5 is formatted with 5.
                final String totalText = String.format(getResources().getQuantityString(
                        R.plurals.grid_video_count, mVideos.size()), mVideos.size());

                // One listener is shared by every tile. A focused tile's adapter position plus one
                // gives a 1-based index, so the third tile (position 2) shows 3 of mVideos.size().
                // When a tile loses focus, the header goes back to the total.
                View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            mSearchResultsCounter.setText(Html.fromHtml(totalText));
                        } else {
                            int current = mRecyclerView.getChildAdapterPosition(v) + 1;
                            String currentText = String.format(getResources().getQuantityString(
                                    R.plurals.current_grid_video_count, mVideos.size()), current, mVideos.size());

                            mSearchResultsCounter.setText(Html.fromHtml(currentText));
                        }
                    }
                };

                // Each click listener captures its own video and the query, which
                // VideoDetailsActivity receives as extras. overridePendingTransition(0, 0) turns
                // off the screen-change animation.
                for (final Video currentVideo : mVideos) {
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                            intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, currentVideo.getId());
                            intent.putExtra(VideoDetailsActivity.EXTRA_SEARCH_QUERY, searchQuery);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(0, 0);
                        }
                    };

                    mAdapter.addVideo(currentVideo, focusChangeListener, clickListener);
                }

                mSearchResultsCounter.setText(Html.fromHtml(totalText));

                mSearchResultsHeader.setVisibility(View.VISIBLE);
                mNoSearchResults.setVisibility(View.GONE);

                // The listener removes itself after the first layout pass, so later layouts do not
                // pull focus back to the first tile. If no holder exists yet for position 0, focus
                // is not retried.
                mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Set focus on the first video of the list once it has been laid out
                    @Override
                    public void onGlobalLayout() {
                        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(0);
                        if (holder != null) {
                            holder.itemView.requestFocus();
                        }
                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            } else {
                // An empty result hides the header and the grid and shows only the no-results
                // text.
                mSearchResultsHeader.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mNoSearchResults.setVisibility(View.VISIBLE);
            }
        }
    }
}
