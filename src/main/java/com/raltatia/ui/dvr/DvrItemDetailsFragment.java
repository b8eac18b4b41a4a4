/*
 * Shows one DVR item's details and a grid of the other items that share its status, and lets the
 * user watch the item or cancel or delete it. When the view is created, the item is fetched by id
 * through Api and stored in the shared DvrProvider; both render methods then read it back from
 * that provider, so the store must happen before them. A successful delete updates the provider
 * and the content provider, then swaps the container for a fresh library fragment. Errors go
 * either to the host's OnErrorAwareListener, for loading, or to toasts, for deleting.
 */
package com.raltatia.ui.dvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.video.GridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DvrItemDetailsFragment extends Fragment {
    private static final String TAG = DvrItemDetailsFragment.class.getName();
    /**
     * Bundle key for the item id; newInstance writes it and onCreate reads it back.
     */
    private static final String ARG_SELECTED_ITEM_ID = "selected_dvr_item_id";

    /**
     * Process-wide store of DVR items that this fragment, the delete callback and the grid all
     * read, keyed by the ids the render methods pass in.
     */
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();

    /**
     * Id of the shown item; it is used both to fetch from the server and to look the item up in
     * mDvrProvider.
     */
    private int mSelectedItemId;

    private TextView mPageTitle;
    private LinearLayout mDvrItemDetails;
    private ImageView mDvrItemImage;
    private TextView mDvrItemTitle;
    private TextView mDvrItemDescription;
    private TextView mDvrItemChannel;
    private TextView mDvrItemDate;
    private TextView mDvrItemTimeDuration;
    private TextView mDvrItemDelimiter1;
    private TextView mDvrItemDelimiter2;
    private ProgressBar mDvrItemProgress;
    private Button mDvrItemWatchButton;
    private Button mDvrItemDeleteButton;

    private RecyclerView mRecyclerView;
    private LinearLayout mOtherDvrItemsHeader;
    private TextView mOtherDvrItemsTitle;
    private TextView mOtherDvrItemsCounter;

    /**
     * Host activity, cast in onAttach and cleared in onDetach; the load callbacks report failures
     * through it.
     */
    private OnErrorAwareListener mErrorAwareListener;

    /**
     * Keeps the id in the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static DvrItemDetailsFragment newInstance(int selectedItemId) {
        DvrItemDetailsFragment fragment = new DvrItemDetailsFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_ITEM_ID, selectedItemId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement OnErrorAwareListener; otherwise attaching fails at once with
            // a message naming the host.
            mErrorAwareListener = (OnErrorAwareListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnErrorAwareListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Same cast as the Activity overload, for the Context overload.
            mErrorAwareListener = (OnErrorAwareListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnErrorAwareListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mErrorAwareListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With arguments the id is read; without them the user is sent to the library screen, and
        // the id keeps its default of 0.
        if (getArguments() != null) {
            mSelectedItemId = getArguments().getInt(ARG_SELECTED_ITEM_ID);
        } else {
            Intent dvrLibraryIntent = new Intent(getActivity(), DvrLibraryActivity.class);
            startActivity(dvrLibraryIntent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds and keeps the views here; nothing is filled until the fetch in onViewCreated
        // answers.
        View rootView = inflater.inflate(R.layout.fragment_dvr_details, container, false);

        mPageTitle = (TextView) rootView.findViewById(R.id.page_title);
        mDvrItemDetails = (LinearLayout) rootView.findViewById(R.id.selected_dvr_item_details);
        mDvrItemImage = (ImageView) rootView.findViewById(R.id.selected_dvr_item_image);
        mDvrItemTitle = (TextView) rootView.findViewById(R.id.selected_dvr_item_title);
        mDvrItemDescription = (TextView) rootView.findViewById(R.id.selected_dvr_item_description);
        mDvrItemChannel = (TextView) rootView.findViewById(R.id.selected_dvr_item_channel);
        mDvrItemDate = (TextView) rootView.findViewById(R.id.selected_dvr_item_date);
        mDvrItemTimeDuration = (TextView) rootView.findViewById(R.id.selected_dvr_item_time_duration);
        mDvrItemDelimiter1 = (TextView) rootView.findViewById(R.id.selected_dvr_item_delimiter1);
        mDvrItemDelimiter2 = (TextView) rootView.findViewById(R.id.selected_dvr_item_delimiter2);
        mDvrItemProgress = (ProgressBar) rootView.findViewById(R.id.selected_dvr_item_progress);
        mDvrItemWatchButton = (Button) rootView.findViewById(R.id.selected_dvr_item_watch_button);
        mDvrItemDeleteButton = (Button) rootView.findViewById(R.id.selected_dvr_item_delete_button);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_dvr_items_library);
        mOtherDvrItemsHeader = (LinearLayout) rootView.findViewById(R.id.other_dvr_items_header);
        mOtherDvrItemsTitle = (TextView) rootView.findViewById(R.id.other_dvr_items_title);
        mOtherDvrItemsCounter = (TextView) rootView.findViewById(R.id.other_dvr_items_counter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts here, not in onCreate, so that the views the callbacks fill already
        // exist.
        Api.getInstance(getActivity()).getDvr(mSelectedItemId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On status 200 the "dvr" object is parsed and put into the provider, and then
                    // the method falls through to the two render calls below.
                    if (response.getInt("status") == 200) {
                        Dvr current = ApiHelper.getDvrFromJson(response.getJSONObject("dvr"), true);
                        mDvrProvider.setRequest(current);

                    } else {
                        // For example, status 404 with title "Not Found" gives the title "404. Not
                        // Found", and "reason" becomes the message.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");

                        mErrorAwareListener.showErrorFragment(title, message);
                        // Returning here and in the catch below keeps the render calls from
                        // running with an item that was never stored.
                        return;
                    }
                } catch (JSONException e) {
                    // Logs the exception message, or its toString when the message is empty.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);

                    mErrorAwareListener.showErrorFragment(title, message);
                    return;
                }

                renderDvrItemDetails();
                renderOtherDvrItems();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure: it logs the error and shows the generic communication
                // error through the host.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);

                mErrorAwareListener.showErrorFragment(title, message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The item request of onViewCreated goes with the view, so no answer reaches a fragment
        // that is gone; a view made again asks again.
        Api.getInstance(getActivity()).cancelAll("Api:getDvr");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records the shown item's id in History each time the screen resumes, including on return
        // from playback.
        History.getInstance(getActivity()).setHistoryDvrLibraryItemDetails(mSelectedItemId);
    }

    /**
     * Fills the detail pane from the provider's copy of the item. Layout, button labels and focus
     * follow its status, and the two button listeners are set up once for the item that was read
     * here.
     */
    private void renderDvrItemDetails() {
        final Dvr dvrItem = mDvrProvider.getRequestById(mSelectedItemId);

        // A status other than these four leaves the page title as the layout set it.
        if (dvrItem.getStatus() == DvrStatus.READY)
            mPageTitle.setText(R.string.dvr_library_title_recorded);
        else if (dvrItem.getStatus() == DvrStatus.RECORDING)
            mPageTitle.setText(R.string.dvr_library_title_recording);
        else if (dvrItem.getStatus() == DvrStatus.PENDING)
            mPageTitle.setText(R.string.dvr_library_title_scheduled);
        else if (dvrItem.getStatus() == DvrStatus.FAILED)
            mPageTitle.setText(R.string.dvr_library_title_failed);

        // Glide loads the image on its own and center-crops it into the view.
        Glide.with(getActivity())
                .load(dvrItem.getImageUrl())
                .centerCrop()
                .into(mDvrItemImage);

        mDvrItemTitle.setText(dvrItem.getEvent().getName());

        String description = dvrItem.getEvent().getDescription();
        // An empty description is replaced by a placeholder string.
        if (description.isEmpty())
            description = getString(R.string.no_dvr_item_description);

        mDvrItemDescription.setText(description);

        mDvrItemChannel.setText(dvrItem.getChannel().getName());

        // Start and duration are in seconds, and the 1000L turns them into milliseconds as a long.
        // For example, start 1000 with duration 1800 gives an end of 2800 s, which is 2,800,000
        // ms.
        Date eventFrom = new Date(dvrItem.getEvent().getStart() * 1000L);
        Date eventTo = new Date((dvrItem.getEvent().getStart() + dvrItem.getEvent().getDuration()) * 1000L);

        // Weekday, month number and day of the month, for the event start, in the default locale.
        mDvrItemDate.setText(new SimpleDateFormat("E L/d").format(eventFrom));
        // The date and first delimiter are made visible before the switch, so every status keeps
        // them except RECORDING, which hides them again.
        mDvrItemDate.setVisibility(View.VISIBLE);
        mDvrItemDelimiter1.setVisibility(View.VISIBLE);

        switch (dvrItem.getStatus()) {
            case PENDING:
                // Pending items show the planned window as 12-hour start and end times with AM/PM.
                mDvrItemTimeDuration.setText(
                    new SimpleDateFormat("hh:mm a").format(eventFrom)
                    + " - "
                    + new SimpleDateFormat("hh:mm a").format(eventTo)
                );
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                mDvrItemWatchButton.setVisibility(View.GONE);
                mDvrItemDeleteButton.setVisibility(View.VISIBLE);
                mDvrItemDeleteButton.setText(R.string.dvr_library_delete_pending_button);
                // The delete button is the only action shown, so it gets focus for remote or
                // keyboard navigation.
                mDvrItemDeleteButton.requestFocus();

                break;

            case FAILED:
                mDvrItemTimeDuration.setText(
                    new SimpleDateFormat("hh:mm a").format(eventFrom)
                    + " - "
                    + new SimpleDateFormat("hh:mm a").format(eventTo)
                );
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                mDvrItemWatchButton.setVisibility(View.GONE);
                mDvrItemDeleteButton.setVisibility(View.VISIBLE);
                mDvrItemDeleteButton.setText(R.string.dvr_library_delete_failed_button);
                mDvrItemDeleteButton.requestFocus();

                break;

            case RECORDING:
                // While recording, the date is hidden, and the second delimiter and a progress bar
                // follow the time window.
                mDvrItemDelimiter1.setVisibility(View.GONE);
                mDvrItemDate.setVisibility(View.GONE);
                mDvrItemTimeDuration.setText(
                    new SimpleDateFormat("hh:mm a").format(eventFrom)
                    + " - "
                    + new SimpleDateFormat("hh:mm a").format(eventTo)
                );
                mDvrItemDelimiter2.setVisibility(View.VISIBLE);

                Date currentTime = new Date();
                // Percent of the window elapsed, found by long integer division, so Math.floor
                // gets a value that is already whole. For example, start 0 ms, end 3,600,000 ms
                // and now 900,000 ms give 90,000,000 / 3,600,000 = 25. The value falls outside 0
                // to 100 when the clock is outside the window.
                mDvrItemProgress.setProgress(
                    (int) Math.floor(
                          ( ( (currentTime.getTime() - eventFrom.getTime()) * 100L ) / (eventTo.getTime() - eventFrom.getTime()) )
                    )
                );
                mDvrItemProgress.setVisibility(View.VISIBLE);

                // A recording in progress has neither action, so both buttons are hidden.
                mDvrItemWatchButton.setVisibility(View.GONE);
                mDvrItemDeleteButton.setVisibility(View.GONE);

                break;

            case READY:
                // A finished recording shows its video's formatted length in place of the time
                // window.
                mDvrItemTimeDuration.setText(dvrItem.getVideo().getDurationFormatted());
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                mDvrItemWatchButton.setVisibility(View.VISIBLE);
                mDvrItemDeleteButton.setVisibility(View.VISIBLE);
                mDvrItemDeleteButton.setText(R.string.dvr_library_delete_recorded_button);
                // Watching is the main action for a finished recording, so focus goes to Watch and
                // not to Delete.
                mDvrItemWatchButton.requestFocus();

                break;
        }

        // The pane is made visible only after every field above is filled.
        mDvrItemDetails.setVisibility(View.VISIBLE);

        mDvrItemWatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DvrPlaybackActivity.class);
                // The Dvr object itself is passed as an extra for the playback activity.
                intent.putExtra(DvrPlaybackActivity.ARG_DVR_ITEM, dvrItem);
                startActivity(intent);
            }
        });

        mDvrItemDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scheduled and recorded items ask for confirmation first, and a failed one is
                // removed at once. RECORDING matches no branch, and its button is hidden anyway.
                if (dvrItem.getStatus() == DvrStatus.PENDING) {
                    new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dvr_cancel_title)
                        .setMessage(R.string.dvr_cancel_message)
                        .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                remove();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();

                } else if (dvrItem.getStatus() == DvrStatus.READY) {
                    new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dvr_delete_title)
                        .setMessage(R.string.dvr_delete_message)
                        .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                remove();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();

                } else if (dvrItem.getStatus() == DvrStatus.FAILED) {
                    remove();
                }
            }
        });
    }

    /**
     * Deletes by the item's event id, not mSelectedItemId. On success it drops the item from
     * memory and from the content provider row at CONTENT_URI_DVRS/<event id>. It then rebuilds
     * the library screen for the removed item's status, unless the user has left this screen.
     */
    private void remove() {
        // The item is read again from the provider, so the status used for the toast and the
        // rebuilt screen is the one held when delete was pressed.
        final Dvr dvrItem = mDvrProvider.getRequestById(mSelectedItemId);
        // The answer may come once this fragment is detached, so it removes the row and toasts
        // through the application.
        final Context context = getActivity().getApplicationContext();

        // The server is asked to delete by the event id. The callbacks below run later, possibly
        // after this fragment has left the screen.
        Api.getInstance(getActivity()).deleteDvr(dvrItem.getEvent().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        // update in memory data set
                        DvrProvider.getInstance().removeRequestById(dvrItem.getEvent().getId());

                        // remove record from database
                        context.getContentResolver().delete(
                                ChannelGuideContentProvider.CONTENT_URI_DVRS.buildUpon()
                                        .appendEncodedPath(String.valueOf(dvrItem.getEvent().getId()))
                                        .build(),
                                null,
                                null
                        );

                        // A pending item reads as cancelled, and any other status reads as
                        // deleted.
                        int messageId;
                        if (dvrItem.getStatus() == DvrStatus.PENDING)
                            messageId = R.string.guide_recording_cancelled;
                        else
                            messageId = R.string.guide_recording_deleted;

                        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();

                        // remove dvr request from data set
                        DvrProvider.getInstance().removeRequestById(dvrItem.getEvent().getId());

                        // A screen that the user has left, or whose state is saved, is not rebuilt.
                        if (!isResumed()) {
                            return;
                        }

                        // re-render the list of dvr items
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        // The host must be a DvrLibraryActivity; its failed-items flag is read
                        // before the back stack is cleared.
                        boolean hasFailedRequests = ((DvrLibraryActivity) getActivity()).hasFailedRequests();
                        // Pops every back-stack entry, so the item detail screens stacked from the
                        // grid are dropped, and Back no longer returns to this removed item.
                        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        // The library is rebuilt on the tab for the removed item's status, so the
                        // user lands among its former neighbours.
                        DvrLibraryActivityFragment fragment = DvrLibraryActivityFragment.newInstance(hasFailedRequests, dvrItem.getStatus());
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.container, fragment);
                        // Commit is safe from state loss only because the isResumed check above
                        // has passed.
                        transaction.commit();

                    } else {
                        // The error reads as "status. title: reason", and no screen changes.
                        String message = response.getString("status");
                        message += ". " + response.getString("title");
                        message += ": " + response.getString("reason");

                        Toast.makeText(
                                context,
                                message,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } catch (JSONException e) {
                    // Malformed reply: the exception is logged with its stack trace, and the
                    // generic JSON message is toasted.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString(), e);

                    Toast.makeText(
                        context,
                        R.string.json_error_message,
                        Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport failures only toast; the item stays in memory and on the server as it
                // was.
                Log.e(TAG, volleyError.getMessage(), volleyError);

                Toast.makeText(
                        context,
                        R.string.communication_error_details,
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    /**
     * Fills the grid under the details with every provider item of the same status except the
     * current one. Each tile updates the counter on focus and opens its own details on click.
     */
    private void renderOtherDvrItems() {
        Dvr currentDvrItem = mDvrProvider.getRequestById(mSelectedItemId);
        // Four columns, with spacing from the grid dimension.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new DvrLibrarySpaceItemDecoration(
                (int) getResources().getDimension(R.dimen.video_library_grid_spacing))
        );
        mRecyclerView.setHasFixedSize(true);

        DvrLibraryAdapter adapter = new DvrLibraryAdapter(getActivity());

        List<Dvr> requests = new ArrayList<>();
        // The current item also matches its own status, so it is counted here and left out later
        // when tiles are added.
        for (Map.Entry<Integer, Dvr> entry : mDvrProvider.getRequests().entrySet()) {
            Dvr current = entry.getValue();
            if (current.getStatus().equals(currentDvrItem.getStatus())) {
                requests.add(entry.getValue());
            }
        }

        // For example, 5 items with the same status give total 4, the number of other items. With
        // one match, only the current item, the header stays hidden and the adapter stays empty.
        final int total = requests.size() - 1;
        if (requests.size() > 1) {
            String quantity = getResources().getQuantityString(R.plurals.grid_items_count, total);
            final String totalText = String.format(quantity, total);

            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus shows the total again, such as "4 items"; gaining it shows the
                    // tile's place, counted from one.
                    if (!hasFocus) {
                        mOtherDvrItemsCounter.setText(Html.fromHtml(totalText));

                    } else {
                        // Adapter position plus one, so the third tile gives current 3 against
                        // total 4.
                        int current = mRecyclerView.getChildAdapterPosition(v) + 1;
                        String quantity = getResources().getQuantityString(R.plurals.current_grid_items_count, total);
                        String currentText = String.format(quantity, current, total);
                        mOtherDvrItemsCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter's item id for the tapped tile is used as the DVR id of the next
                    // details screen.
                    int itemId = (int) mRecyclerView.getChildItemId(v);

                    DvrItemDetailsFragment dvrItemDetailsFragment = DvrItemDetailsFragment.newInstance(itemId);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, dvrItemDetailsFragment);
                    // Added to the back stack, so Back returns to this item's details.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            };

            for (Dvr item : requests) {
                // Items are compared by event id, which drops the current item while keeping the
                // others in provider order.
                if (item.getEvent().getId() != currentDvrItem.getEvent().getId()) {
                    adapter.addItem(item, focusChangeListener, clickListener);
                }
            }

            mOtherDvrItemsCounter.setText(Html.fromHtml(totalText));

            // The header title matches the page title's status wording, for the other items.
            if (currentDvrItem.getStatus() == DvrStatus.READY)
                mOtherDvrItemsTitle.setText(R.string.dvr_library_other_title_recorded);
            else if (currentDvrItem.getStatus() == DvrStatus.RECORDING)
                mOtherDvrItemsTitle.setText(R.string.dvr_library_other_title_recording);
            else if (currentDvrItem.getStatus() == DvrStatus.PENDING)
                mOtherDvrItemsTitle.setText(R.string.dvr_library_other_title_scheduled);
            else if (currentDvrItem.getStatus() == DvrStatus.FAILED)
                mOtherDvrItemsTitle.setText(R.string.dvr_library_other_title_failed);

            mOtherDvrItemsHeader.setVisibility(View.VISIBLE);
        }

        // The adapter is set even when empty, so the grid shows nothing and takes no focus.
        mRecyclerView.setAdapter(adapter);
    }
}
