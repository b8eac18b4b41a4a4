/*
 * Runs a download speed test in three screens that take turns in the single container
 * R.id.fragment. The activity shows a loading fragment, asks the backend for settings, keeps the
 * grade thresholds in its own fields and hands the download URL, expected size and ISP to
 * SpeedTestFragment as arguments. That fragment's DownloadFilesTask times a TCP connect for
 * latency, streams the download while feeding progress to the Speedometer, then sends the result
 * to the backend and swaps in SpeedTestResultsFragment. The results fragment grades the speed
 * against the activity's thresholds. Any failure along the way replaces the current screen with an
 * ErrorFragment.
 */
package com.raltatia.ui.speedtest;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestActivity extends NetworkDisconnectedActivity {

    private static final String TAG = SpeedTestActivity.class.getName();

    /**
     * Shared with the fragments through the activity reference they keep; the result screen reads
     * the thresholds from here.
     */
    private Api mApi;
    /**
     * Upper bounds in bits per second, the same unit DownloadFilesTask produces; both stay 0 until
     * a settings response is handled.
     */
    private long mGradeSlow;
    private long mGradeAverage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speed_test);

        // Passes the application context rather than the activity to the Api singleton.
        mApi = Api.getInstance(getApplicationContext());

        // On recreation the fragment manager restores whichever fragment was in the container, so
        // the flow is started only on first creation.
        if (savedInstanceState == null) {
            loadSpeedTest();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels pending settings requests by tag, so their listeners cannot swap fragments once
        // stopped; onRestart asks again. The tag must match the one the request was queued with.
        mApi.cancelAll("Api:getSpeedTestSettings");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The loading fragment still shows only when the settings had not come before onStop.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoadingFragment) {
            loadSpeedTestSettings();
        }
    }

    public long getGradeSlow() {
        return mGradeSlow;
    }

    public long getGradeAverage() {
        return mGradeAverage;
    }

    /**
     * Resets the flow to the loading state; also used by the results screen's test-again button,
     * so a repeat test fetches fresh settings and thresholds.
     */
    private void loadSpeedTest() {
        LoadingFragment loadingFragment = LoadingFragment.newInstance(getString(R.string.speedtest_loading_settings));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, loadingFragment);
        transaction.commit();

        loadSpeedTestSettings();
    }

    /**
     * The success listener either replaces the loading fragment with the test fragment or shows an
     * error; the error listener always shows a communication error.
     */
    private void loadSpeedTestSettings() {
        mApi.getSpeedTestSettings(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The status checked is the one in the JSON body, not the HTTP status code of
                    // the transport.
                    if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                        String downloadUrl = response.getString("download_url");
                        // Used only to turn bytes read into a progress percentage.
                        int expectedSizeInBytes = response.getInt("expected_byte_size");

                        // A missing location object throws JSONException and ends in the JSON
                        // error screen, while a missing isp inside it falls back to a default
                        // string.
                        JSONObject location = response.getJSONObject("location");
                        String isp;
                        if (location.has("isp")) {
                            isp = location.getString("isp");
                        } else {
                            isp = getString(R.string.speedometer_default_isp);
                        }

                        // Thresholds are optional; when present, both slow and average must be
                        // there or a JSONException is thrown.
                        if (response.has("grades")) {
                            JSONObject grades = response.getJSONObject("grades");
                            mGradeSlow = grades.getLong("slow");
                            mGradeAverage = grades.getLong("average");
                        } else {
                            // set default values, if grades is not returned from api
                            mGradeSlow = 3000000;
                            // With these defaults, 3,000,000 bps or less grades as slow and
                            // anything up to 4,000,000 bps as average.
                            mGradeAverage = 4000000;
                        }

                        /**
                         * Open a connection to the download host in the background.
                         */
                        try {
                            // Warm-up connection, fire and forget; a malformed URL is ignored
                            // here, and the test fragment is still shown and will report it when
                            // the start button parses the URL again.
                            URL initUrl = new URL(downloadUrl);
                            new InitialiseNetworkTask().execute(initUrl);
                        } catch (MalformedURLException e) {
                        }

                        // Replaces the loading fragment, so onRestart no longer refetches
                        // settings.
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        SpeedTestFragment speedTestFragment = SpeedTestFragment.newInstance(downloadUrl, expectedSizeInBytes, isp);
                        transaction.replace(R.id.fragment, speedTestFragment);
                        transaction.commit();
                    } else {
                        // The title joins status and title, so status 503 with title "Busy" gives
                        // "503. Busy", with the reason as the message.
                        showErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                    }
                } catch (JSONException e) {
                    // Some exceptions carry no message, so the log falls back to toString.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showErrorFragment(getResources().getString(R.string.json_error_title),
                            getResources().getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                showErrorFragment(getResources().getString(R.string.communication_error_title),
                        getResources().getString(R.string.communication_error_details));
            }
        });
    }

    /**
     * Public so the nested fragments can report errors through their host activity.
     */
    public void showErrorFragment(String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment, errorFragment).commit();
        // Runs the commit at once so the error fragment is attached before setButtonDefaultAction
        // is called on it.
        fragmentManager.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }

    /**
     * Called after every completed download, with no login check; the outcome is only logged,
     * never shown to the user.
     */
    private void sendResults(long bitsPerSecond, long connectionLatency) {
        mApi.storeSpeedTestResult(
                bitsPerSecond,
                connectionLatency,
                getDeviceName(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") != HttpURLConnection.HTTP_OK) {
                                // Logged as "status. title:reason".
                                Log.e(TAG, response.getString("status") + ". " + response.getString("title")
                                        + ":" + response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        });
    }

    private String getDeviceName() {
        // For example, manufacturer M, model X and release 9 give "M X Android 9".
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    // Opens a socket to the host on port 80 and closes it; the outcome is ignored.
    private class InitialiseNetworkTask extends AsyncTask<URL, Void, Void> {
        @Override
        protected Void doInBackground(URL... urls) {
            try {
                Socket socket = new Socket();
                // Port 80 is used whatever scheme or port the URL names; the 15000 ms timeout
                // bounds how long the background thread can wait.
                socket.connect(new InetSocketAddress(urls[0].getHost(), 80), 15000);
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /**
     * Shows the graded result, ISP, latency and formatted speed, with buttons to repeat the test
     * or submit the result for a logged-in user.
     */
    public static class SpeedTestResultsFragment extends Fragment {

        private static final String ARG_DOWNLOAD_SPEED = "arg_download_speed";
        private static final String ARG_LATENCY = "arg_latency";
        private static final String ARG_ISP = "arg_isp";
        private SpeedTestActivity mSpeedTestActivity;

        private long mDownloadSpeed;
        private long mLatency;
        private String mIsp;

        private TextView mIconView;
        private TextView mResultView;
        private TextView mResultActionView;
        private TextView mResultGradeView;
        private TextView mIspView;
        private TextView mLatencyView;
        private TextView mDownloadView;

        private Button mTestAgainButton;
        private Button mSendResultsButton;

        /**
         * Values go into the arguments bundle so they are back in onCreate when the framework
         * recreates the fragment.
         */
        public static SpeedTestResultsFragment newInstance(long downloadSpeed, long latency, String isp) {
            SpeedTestResultsFragment fragment = new SpeedTestResultsFragment();
            Bundle args = new Bundle();
            args.putLong(ARG_DOWNLOAD_SPEED, downloadSpeed);
            args.putLong(ARG_LATENCY, latency);
            args.putString(ARG_ISP, isp);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework recreates fragments through this empty public constructor, so it has to
         * stay.
         */
        public SpeedTestResultsFragment() {
        }

        /**
         * Both overloads store the same host reference, so if both run the second only repeats the
         * assignment.
         */
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must be a SpeedTestActivity; otherwise an exception is thrown
            try {
                mSpeedTestActivity = (SpeedTestActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement SpeedTestActivity");
            }
        }

        public void onAttach(Context context) {
            super.onAttach(context);
            // The host must be a SpeedTestActivity; otherwise an exception is thrown
            try {
                mSpeedTestActivity = (SpeedTestActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are null only when the fragment was built without newInstance; the fields
            // then keep 0 and null.
            if (getArguments() != null) {
                mDownloadSpeed = getArguments().getLong(ARG_DOWNLOAD_SPEED);
                mLatency = getArguments().getLong(ARG_LATENCY);
                mIsp = getArguments().getString(ARG_ISP);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_speed_test_results, container, false);

            mIconView = (TextView) rootView.findViewById(R.id.speedtest_result_icon);
            mResultView = (TextView) rootView.findViewById(R.id.speedtest_result);
            mResultActionView = (TextView) rootView.findViewById(R.id.speedtest_result_action);
            mResultGradeView = (TextView) rootView.findViewById(R.id.speedtest_result_grade);
            // Thresholds are inclusive; with the default thresholds 3,000,000 bps is grade C,
            // 3,500,000 and 4,000,000 are grade B, and 4,000,001 is grade A.
            if (mDownloadSpeed <= mSpeedTestActivity.getGradeSlow()) {
                mIconView.setBackgroundResource(R.drawable.speedtest_face_slow);
                mResultView.setText(R.string.speedtest_result_slow);
                mResultActionView.setText(R.string.speedtest_result_action_slow);
                mResultGradeView.setText(R.string.speedtest_grade_c);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_slow));
            } else if (mDownloadSpeed <= mSpeedTestActivity.getGradeAverage()) {
                mIconView.setBackgroundResource(R.drawable.speedtest_face_average);
                mResultView.setText(R.string.speedtest_result_average);
                mResultActionView.setText(R.string.speedtest_result_action_average);
                mResultGradeView.setText(R.string.speedtest_grade_b);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_average));
            } else {
                mIconView.setBackgroundResource(R.drawable.speedtest_face_fast);
                mResultView.setText(R.string.speedtest_result_fast);
                // The fast-result text takes the app name as a format argument.
                mResultActionView.setText(getString(R.string.speedtest_result_action_fast, getString(R.string.app_name)));
                mResultGradeView.setText(R.string.speedtest_grade_a);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_fast));
            }

            mIspView = (TextView) rootView.findViewById(R.id.speedtest_result_isp);
            mIspView.setText(getString(R.string.speedtest_result_isp, mIsp));

            mLatencyView = (TextView) rootView.findViewById(R.id.speedtest_result_latency);
            // Latency is the millisecond TCP connect time measured by getLatency.
            mLatencyView.setText(getString(R.string.speedtest_result_latency_value, mLatency));

            mDownloadView = (TextView) rootView.findViewById(R.id.speedtest_result_download);
            mDownloadView.setText(format(mDownloadSpeed));

            mTestAgainButton = (Button) rootView.findViewById(R.id.test_again);
            mSendResultsButton = (Button) rootView.findViewById(R.id.send_results);

            mTestAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nested classes may call the outer class's private method; this restarts from
                    // the loading screen.
                    mSpeedTestActivity.loadSpeedTest();
                }
            });

            mTestAgainButton.requestFocus();

            mSendResultsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike sendResults, which runs after each test, this explicit submission
                    // goes through a different Api call and only proceeds for a logged-in user.
                    Api api = Api.getInstance(mSpeedTestActivity);
                    if (!api.isLoggedIn()) {
                        Toast.makeText(mSpeedTestActivity, R.string.speedtest_login, Toast.LENGTH_LONG).show();
                    } else {
                        api.sendSpeedTestResult(mDownloadSpeed, mLatency, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                                        Toast.makeText(mSpeedTestActivity, R.string.speedtest_results_sent, Toast.LENGTH_LONG).show();
                                    } else {
                                        // Server-side failures are shown as "status. title:reason"
                                        // in a long toast.
                                        Toast.makeText(mSpeedTestActivity, response.getString("status") + ". " + response.getString("title") + ":" + response.getString("reason"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                                    Toast.makeText(mSpeedTestActivity, getResources().getString(R.string.json_error_message), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                                Toast.makeText(mSpeedTestActivity, getResources().getString(R.string.communication_error_details), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        /**
         * The value is passed with a unit letter to speedtest_result_format_speed; for example,
         * 2,500,000 gives exp 2 (log ratio about 2.13), unit "M" and value 2.5.
         */
        private String format(long bitsPerSecond) {

            String result;

            // Zero needs its own branch because Math.log(0) is negative infinity.
            if (bitsPerSecond == 0) {
                result = getString(R.string.speedtest_result_format_speed, 0, "M");
            } else if (bitsPerSecond < 1000) {
                result = getString(R.string.speedtest_result_format_speed, bitsPerSecond, "");
            } else {
                int exp = (int) (Math.log(bitsPerSecond) / Math.log(1000));
                // The letters start at exp 1, so exp 1 is K, exp 2 is M, and so on.
                String unit = "" + "KMGTPE".charAt(exp - 1);
                result = getString(R.string.speedtest_result_format_speed, bitsPerSecond / Math.pow(1000, exp), unit);
            }

            return result;
        }
    }

    /**
     * Holds the Speedometer and start/stop buttons, and owns the DownloadFilesTask that performs
     * one measured download per start press.
     */
    public static class SpeedTestFragment extends Fragment {

        private static final String ARG_DOWNLOAD_URL = "arg_download_url";
        private static final String ARG_EXPECTED_SIZE_IN_BYTES = "arg_expected_size_in_bytes";
        private static final String ARG_ISP = "arg_isp";

        private String mDownloadUrl;
        private int mExpectedSizeInBytes;
        private String mIsp;
        private Button mStartTestButton;
        private Button mStopTestButton;
        private Speedometer mSpeedometer;
        private DownloadFilesTask mDownloadFilesTask;
        private SpeedTestActivity mSpeedTestActivity;

        /**
         * Arguments carry the settings from the activity's response so they are back after
         * recreation.
         */
        public static SpeedTestFragment newInstance(String downloadUrl, int expectedBytesSize, String isp) {
            SpeedTestFragment fragment = new SpeedTestFragment();
            Bundle args = new Bundle();
            args.putString(ARG_DOWNLOAD_URL, downloadUrl);
            args.putInt(ARG_EXPECTED_SIZE_IN_BYTES, expectedBytesSize);
            args.putString(ARG_ISP, isp);
            fragment.setArguments(args);
            return fragment;
        }

        public SpeedTestFragment() {
        }

        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must be a SpeedTestActivity; otherwise an exception is thrown
            try {
                mSpeedTestActivity = (SpeedTestActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement SpeedTestActivity");
            }
        }

        /**
         * Both overloads store the same host reference; the cast fails fast when the fragment sits
         * in another activity.
         */
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host must be a SpeedTestActivity; otherwise an exception is thrown
            try {
                mSpeedTestActivity = (SpeedTestActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                mDownloadUrl = getArguments().getString(ARG_DOWNLOAD_URL);
                mExpectedSizeInBytes = getArguments().getInt(ARG_EXPECTED_SIZE_IN_BYTES);
                mIsp = getArguments().getString(ARG_ISP);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_speed_test, container, false);
            mSpeedometer = (Speedometer) rootView.findViewById(R.id.speedometer);
            mSpeedometer.setIsp(mIsp);

            mStartTestButton = (Button) rootView.findViewById(R.id.start);
            mStopTestButton = (Button) rootView.findViewById(R.id.stop);

            mStartTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is parsed on each press; a malformed one replaces this screen with
                    // an error instead of starting.
                    try {
                        URL downloadUrl = new URL(mDownloadUrl);
                        // A new task is built per press because an AsyncTask instance can be
                        // executed only once.
                        mDownloadFilesTask = new DownloadFilesTask(mExpectedSizeInBytes);
                        mDownloadFilesTask.execute(downloadUrl);
                        mStartTestButton.setVisibility(View.GONE);
                        mStopTestButton.setVisibility(View.VISIBLE);
                        mStopTestButton.requestFocus();
                    } catch (MalformedURLException e) {
                        String title = getString(R.string.speedtest_error_title);
                        String message = getString(R.string.speedtest_init_error_message);
                        mSpeedTestActivity.showErrorFragment(title, message);
                    }
                }
            });

            mStartTestButton.requestFocus();

            mStopTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling leads to onCancelled rather than onPostExecute, so no result is
                    // sent and the screen stays.
                    cancelDownload();
                    mStartTestButton.setVisibility(View.VISIBLE);
                    mStartTestButton.requestFocus();
                    mStopTestButton.setVisibility(View.GONE);
                }
            });

            return rootView;
        }

        @Override
        public void onStop() {
            super.onStop();

            // Stops the download when the fragment leaves the screen; the button visibility is not
            // reset here.
            cancelDownload();
        }

        private void cancelDownload() {
            // The task is null until the first start; cancel(true) also interrupts the worker
            // thread, and cancelling a finished task has no effect.
            if (mDownloadFilesTask != null) {
                mDownloadFilesTask.cancel(true);
            }
        }

        /**
         * Fields are written on the background thread and read on the UI thread in
         * onProgressUpdate and onPostExecute.
         */
        private class DownloadFilesTask extends AsyncTask<URL, Integer, Long> {

            /**
             * In milliseconds; progress is published at most about once per 100 ms of reading.
             */
            private final static int UPDATE_THRESHOLD = 100; // interval at which to sample download stats

            /**
             * Milliseconds taken to open the probe connection, or to fail doing so.
             */
            private long mConnectionLatency;
            /**
             * Latest sampled rate, set before each publishProgress so onProgressUpdate can show
             * it.
             */
            private long mBitsPerSecond;
            /**
             * Set when the download fails; onPostExecute uses it to choose the error screen.
             */
            private Exception mExceptionThrown;
            /**
             * Start of timing for the rate, taken once the input stream is open.
             */
            private long mStartTime;
            private int mExpectedSizeInBytes;

            public DownloadFilesTask(int expectedSizeInBytes) {
                mExpectedSizeInBytes = expectedSizeInBytes;
            }

            @Override
            protected Long doInBackground(URL... urls) {

                // Measured before the download starts, so it does not count toward the download
                // time.
                mConnectionLatency = getLatency(urls[0].getHost());

                InputStream stream = null;
                try {
                    URLConnection con = urls[0].openConnection();
                    // Caching is disabled so the bytes have to come over the network.
                    con.setUseCaches(false);
                    stream = con.getInputStream();

                    // Set after getInputStream returns, so connection setup is kept out of the
                    // measured rate.
                    mStartTime = System.currentTimeMillis();
                    int bytesIn = 0;
                    long updateFromTime = System.currentTimeMillis();
                    long updateTimeDiff = 0;

                    byte[] data = new byte[2048];
                    int bytesRead = 0;

                    // Stops at end of stream or cancellation; isCancelled is checked only after a
                    // read returns.
                    while ((bytesRead = stream.read(data, 0, data.length)) != -1 && !isCancelled()) {
                        bytesIn += bytesRead;
                        // The elapsed time is updated after this check, so a sample is taken on
                        // the first read after 100 ms have passed since the last one.
                        if (updateTimeDiff >= UPDATE_THRESHOLD) {
                            // For example, 5,000,000 of 10,000,000 expected bytes gives 50; if the
                            // expected size is 0 the division gives Infinity and the cast yields
                            // Integer.MAX_VALUE.
                            int percent = (int) ((bytesIn / (double) mExpectedSizeInBytes) * 100);
                            mBitsPerSecond = calculate(bytesIn);
                            publishProgress(percent);
                            updateFromTime = System.currentTimeMillis();
                        }
                        updateTimeDiff = System.currentTimeMillis() - updateFromTime;
                    }

                    stream.close();

                    // The final rate uses all bytes over the full time since mStartTime; when the
                    // task was cancelled this value goes to onCancelled instead of onPostExecute.
                    return calculate(bytesIn);
                } catch (IOException e) { // connection or read failure
                    // The failure is recorded and 0 is returned; onPostExecute shows the error
                    // instead of a result.
                    mExceptionThrown = e;
                    IOUtils.closeQuietly(stream);
                    return 0L;
                }
            }

            /**
             * Runs on the UI thread and reads the rate field directly, which may already be newer
             * than the published percentage.
             */
            protected void onProgressUpdate(Integer... progress) {
                mSpeedometer.update(progress[0], mBitsPerSecond);
            }

            /**
             * On success the result is sent to the backend, the buttons are reset, and the results
             * screen replaces this fragment.
             */
            protected void onPostExecute(Long result) {
                if (mExceptionThrown != null) {
                    String title = getString(R.string.speedtest_error_title);
                    String message = getString(R.string.speedtest_error_message_exception, mExceptionThrown.getMessage());
                    mSpeedTestActivity.showErrorFragment(title, message);
                } else {
                    mSpeedometer.update(100, result);
                    mSpeedTestActivity.sendResults(result, mConnectionLatency);
                    mStartTestButton.setVisibility(View.VISIBLE);
                    mStartTestButton.requestFocus();
                    mStopTestButton.setVisibility(View.GONE);
                    FragmentTransaction transaction = mSpeedTestActivity.getSupportFragmentManager().beginTransaction();
                    SpeedTestResultsFragment speedTestResultsFragment = SpeedTestResultsFragment.newInstance(result, mConnectionLatency, mIsp);
                    transaction.replace(R.id.fragment, speedTestResultsFragment);
                    transaction.commit();
                }

            }

            /**
             * Called instead of onPostExecute after cancel, so only the speedometer is stopped and
             * nothing is sent.
             */
            protected void onCancelled(Long result) {
                mSpeedometer.stop();
            }

            /**
             * Time to open a TCP connection to port 80; failures are ignored, so the value then
             * measures the time until failure, up to the 15000 ms timeout.
             */
            private long getLatency(String host) {
                long start = System.currentTimeMillis();
                try {

                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(host, 80), 15000);
                    socket.close();

                } catch (IOException ignored) {
                }
                return System.currentTimeMillis() - start;
            }

            /**
             * Bits per millisecond times 1000; for example, 1,000,000 bytes in 2,000 ms gives
             * 8,000,000 / 2,000 = 4,000, then 4,000,000 bps.
             */
            private long calculate(long bytesYet) {
                long timeTaken = System.currentTimeMillis() - mStartTime;
                // Keeps a read that finishes within the same millisecond from dividing by zero.
                if (timeTaken == 0) {
                    timeTaken = 1;
                }

                // Dividing before multiplying by 1000 truncates the rate to a multiple of 1000
                // bps.
                return ((8 * bytesYet) / timeTaken) * 1000;
            }
        }
    }
}
