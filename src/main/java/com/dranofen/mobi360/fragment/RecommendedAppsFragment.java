/*
 * Shows a grid of installed apps the user can tick, plus a horizontal list of recommended apps
 * fetched in the background. onCreate starts the installed-app query on a plain thread and
 * registers a package receiver. onStart shows a wait layout while a polling thread checks once a
 * second for the query to finish, then posts to the main-thread handler to fill the grid. Each
 * grid tap toggles an app's checked state, and the adapter's observer reports the selected count
 * to the host activity, which must implement ItemSelectionListener. The recommended fetch starts
 * in onViewCreated and is cancelled in onDestroyView; success and failure both end in
 * showRecommendedApps.
 */
package com.dranofen.mobi360.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendatro.data.collector.InstalledAppCollector;
import com.fendatro.data.model.RecommendedApp;
import com.fendatro.data.model.TransferGroup;
import com.fendatro.listener.GetRecommendedAppsListener;
import com.fendatro.task.FetchRecommendedAppsTask;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.adapter.MyAppsAdapter;
import com.dranofen.mobi360.adapter.RecommendedAppAdapter;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.interfaces.ItemSelectionListener;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;
import com.dranofen.mobi360.util.StorageUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class RecommendedAppsFragment extends Fragment implements AdapterView.OnItemClickListener, GetRecommendedAppsListener, RecommendedAppAdapter.RecommendedAppListener, DataCommunicationHandler, StickyGridHeadersGridView.OnHeaderClickListener, StickyGridHeadersGridView.OnHeaderLongClickListener{

    /**
     * Host activity, cast in onAttach and cleared in onDetach; AppSelectionObserver sends
     * selection counts to it.
     */
    private ItemSelectionListener selectionListener;

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Bundle key for activatedPosition, written by onSaveInstanceState only when a position is set
     * and read back in onViewCreated.
     */
    private static final String ACTIVATED_POSITION_KEY = "activated_position";

    private StickyGridHeadersGridView appGrid;
    /**
     * Registered on installedAdapter in onCreate and removed in onDestroy, so grid changes between
     * those calls are reported to selectionListener.
     */
    private DataSetObserver adapterObserver = new AppSelectionObserver();
    private LinearLayout gridLayout, waitLayout;
    private TextView appNullText;
    private ImageView loadingImage;
    private InstalledAppCollector appCollector;
    private MyAppsAdapter installedAdapter;
    /**
     * Read from saved state under "key_list_position" in onViewCreated; with no saved state it
     * stays 0, so the grid starts at the top.
     */
    private int listPosition;

    /**
     * Registered in onCreate for package add/remove broadcasts and unregistered in onDestroy.
     */
    private BroadcastReceiver packageReceiver = new PackageChangeReceiver();

    /**
     * INVALID_POSITION means no grid item is activated.
     */
    private int activatedPosition = AdapterView.INVALID_POSITION;

    private RecommendedAppAdapter recommendedAdapter;
    private RecyclerView recommendedList;
    private ImageView recommendedLoadingImage;
    private TextView recommendedStatusText;
    /**
     * The fetch in progress, kept so that a new start or onDestroyView can cancel it; this
     * fragment is its listener.
     */
    private FetchRecommendedAppsTask loadTask;

    /**
     * Built in onCreate on the main thread, so runnables posted from worker threads update views
     * there.
     */
    private Handler handler;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static RecommendedAppsFragment newInstance(int sectionNumber) {
        // Keeping the section number in the arguments bundle lets it survive when the framework
        // recreates the fragment.
        final RecommendedAppsFragment fragment = new RecommendedAppsFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.app, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register broadcast receiver for package changes and query installed apps

        handler = new Handler();

        // The collector and adapter take the application context rather than the activity; both
        // exist before onViewCreated binds them to views.
        appCollector = new InstalledAppCollector(getActivity().getApplicationContext());
        // Starts with null items; showInstalledApps supplies them once the query is done.
        installedAdapter = new MyAppsAdapter(getActivity().getApplicationContext(), null, R.layout.grid_header, R.layout.app_grid_item);
        installedAdapter.registerDataSetObserver(adapterObserver);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, and a filter without this scheme would
        // not match them.
        intentFilter.addDataScheme("package");

        getActivity().registerReceiver(packageReceiver, intentFilter);

        // Started here so that the polling begun in onStart has a query to wait for.
        queryInstalledApps();

        // Create adapter for recommended apps
        recommendedAdapter = new RecommendedAppAdapter(getActivity().getApplicationContext());
        recommendedAdapter.setListener(this);
    }

    /**
     * Needs recommendedLoadingImage from onViewCreated, so it can only run after the view exists.
     */
    private void setRecommendedLoading(boolean loading) {
        if (loading) {
            Animation anim =
                    AnimationUtils.loadAnimation(getActivity(), R.anim.wait_loading_rotate);
            recommendedLoadingImage.startAnimation(anim);
            recommendedLoadingImage.setVisibility(View.VISIBLE);
        }
        else {
            recommendedLoadingImage.clearAnimation();
            recommendedLoadingImage.setVisibility(View.GONE);
        }
    }

    private void startRecommendedLoad() {

        setRecommendedLoading(true);
        recommendedStatusText.setVisibility(View.GONE);

        // An earlier fetch is cancelled first, so at most one task started here is left
        // uncancelled.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new FetchRecommendedAppsTask(this);
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelRecommendedLoad() {

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Only starts the query on a plain thread; completion is observed through isQueryFinished in
     * waitForQueryFinish.
     */
    private void queryInstalledApps() {

        Runnable r = new Runnable() {
            public void run() {
                appCollector.query();
            }
        };
        new Thread(r).start();
    }

    private void showInstalledApps() {

        // Called from the polling thread, so all view work is posted to the main-thread handler;
        // the adapter is set on the grid after its items are replaced.
        handler.post(new Runnable() {
            public void run() {
                installedAdapter.setItems(appCollector.getApps());
                waitLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);
                appNullText.setVisibility(View.GONE);
                stopWaitAnimation();
                appGrid.setAdapter(installedAdapter);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        installedAdapter.unregisterDataSetObserver(adapterObserver);
        getActivity().unregisterReceiver(packageReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start hides the grid and polls again; if the query already finished, the first
        // check passes and the grid shows at once.
        gridLayout.setVisibility(View.GONE);
        waitLayout.setVisibility(View.VISIBLE);
        startWaitAnimation();
        waitForQueryFinish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each call starts a new thread that checks isQueryFinished and sleeps 1000 ms between checks,
     * so the grid can appear up to about a second after the query ends. Interrupts are ignored and
     * the loop continues.
     */
    private void waitForQueryFinish() {

        Runnable r = new Runnable() {
            public void run() {
                while (true) {
                    if (appCollector.isQueryFinished()) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ie) {
                    }
                }
                showInstalledApps();
            }
        };
        new Thread(r).start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Setup installed apps grid view
        appGrid = (StickyGridHeadersGridView)view.findViewById(R.id.app_grid);
        gridLayout = (LinearLayout)view.findViewById(R.id.grid_layout);
        waitLayout = (LinearLayout)view.findViewById(R.id.wait_layout);
        appNullText = (TextView)view.findViewById(R.id.app_null);
        loadingImage = (ImageView)view.findViewById(R.id.loading_image);

        appGrid.setOnItemClickListener(this);

        // 80 dp is converted to pixels, and AUTO_FIT then fits as many columns as the width
        // allows; a 360 dp wide grid gives 4 columns, before spacing.
        appGrid.setColumnWidth((int)StorageUtils.dpToPx(getActivity().getApplicationContext(), 80));
        appGrid.setNumColumns(StickyGridHeadersGridView.AUTO_FIT);

        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("key_list_position");
        }
        appGrid.setSelection(listPosition);

        // The key exists only when a valid position was saved, so a missing key leaves
        // activatedPosition invalid.
        if (savedInstanceState != null && savedInstanceState.containsKey(ACTIVATED_POSITION_KEY)) {
            setActivatedPosition(savedInstanceState.getInt(ACTIVATED_POSITION_KEY));
        }

        appGrid.setOnHeaderClickListener(this);
        appGrid.setOnHeaderLongClickListener(this);

        // Setup recommended apps list
        recommendedLoadingImage = (ImageView)view.findViewById(R.id.img_recommended_app_loading);
        recommendedStatusText = (TextView)view.findViewById(R.id.text_recommended_app_status);
        recommendedList = (RecyclerView)view.findViewById(R.id.list_recommended_apps);
        // Recommended apps scroll sideways; the final false keeps the normal left-to-right order.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recommendedList.setLayoutManager(layoutManager);
        // The adapter was created in onCreate, so it is bound before any fetch result reaches it.
        recommendedList.setAdapter(recommendedAdapter);

        // Start get recommended apps load
        startRecommendedLoad();
    }

    //取消接口请求
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelRecommendedLoad();
    }

    @SuppressLint("NewApi")
    private void setActivatedPosition(int position) {
        if (position == AdapterView.INVALID_POSITION) {
            appGrid.setItemChecked(activatedPosition, false);
        }
        else {
            appGrid.setItemChecked(position, true);
        }
        activatedPosition = position;
    }

    // Activity calls this method before creating the fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement ItemSelectionListener, attaching fails at once with a
        // message that names the activity.
        try {
            selectionListener = (ItemSelectionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selectionListener = null;
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
    }

    @Override
    public boolean onHeaderLongClick(AdapterView<?> parent, View view, long id) {
        // Returning true consumes the long-click, so the grid does nothing more with it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final TransferGroup app = installedAdapter.getItem(position);

        // Tapping an app toggles its checked state, and the notify call redraws the grid.
        if (app != null) {
            app.setChecked(!app.isChecked());
            // The notify call also fires AppSelectionObserver.onChanged, which sends the new
            // selected count to the host.
            installedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activatedPosition != AdapterView.INVALID_POSITION) {
            outState.putInt(ACTIVATED_POSITION_KEY, activatedPosition);
        }
    }

    private void startWaitAnimation() {

        Animation anim =
                AnimationUtils.loadAnimation(getActivity(), R.anim.wait_loading_rotate);
        loadingImage.startAnimation(anim);
    }

    private void stopWaitAnimation() {
        loadingImage.clearAnimation();
    }

    /**
     * onChanged runs after each notifyDataSetChanged on installedAdapter and sends the selected
     * count to selectionListener; onInvalidated adds nothing.
     */
    private class AppSelectionObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            selectionListener.onItemSelectionChanged(installedAdapter.getSelectedItemsCount(),
                    RecommendedAppsFragment.this);
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }

    private class PackageChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            Logger.info("AppInstallReceiver, action: " + action);

            final String data = intent.getData().toString();

            if (data != null) {
                // For a data string "package:com.example.app", "package".length() + 1 is 8, and
                // substring(8) gives "com.example.app".
                final String packageName = data.substring("package".length() + 1);
                onPackageChanged(packageName, action);

                // Polls again, so once the collector reports finished the grid is reloaded from
                // its updated list.
                waitForQueryFinish();
            }
            else {
                Logger.info("Received app changed, but package name is null");
            }
        }
    }


    @Override
    public int getSelectedItemsCount() {
        // Reports 0 before onCreate has built the adapter.
        return (installedAdapter != null)?installedAdapter.getSelectedItemsCount() :0;
    }

    @Override
    public List<PeerInfo> getSelectedItems() {

        // Stays null when there is no adapter; otherwise holds whatever the adapter returns.
        List<PeerInfo> res = null;

        if (installedAdapter != null) {
            res = installedAdapter.getSelectedItems();
            Logger.debug("AppFragment get selected items count? " + ((res == null)?0:res.size()));
        }

        return res;
    }

    @Override
    public void clearSelectedItems() {
        if (installedAdapter != null) {
            installedAdapter.clearSelectedItems();
            // The notify call refreshes the cleared checkmarks and, through the observer, reports
            // the new count.
            installedAdapter.notifyDataSetChanged();
        }
    }

    // process package add/remove
    private void onPackageChanged(String packageName, String action) {

        // Actions are compared case-insensitively; anything other than added or removed leaves the
        // collector unchanged.
        if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {

            Logger.info("Query package info: " + packageName);

            appCollector.addApp(packageName);
        }
        else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {

            Logger.info("Remove package info: " + packageName);
            appCollector.removeApp(packageName);
        }
    }

    @Override
    public void onGetRecommendedAppsSuccess(List<RecommendedApp> apps) {

        // Calls apps.size() while logging, before showRecommendedApps reaches its null check.
        Logger.debug("onGetRecommendedAppsSuccess size? " + apps.size());
        showRecommendedApps(apps);
    }

    private void showRecommendedApps(List<RecommendedApp> apps) {

        // The loading indicator is hidden first, whatever the result.
        setRecommendedLoading(false);

        // A failure (null) and an empty list are shown the same way: the status text shows, while
        // the list itself is removed with GONE.
        if (apps != null) {

            if (apps.size() > 0) {

                recommendedStatusText.setVisibility(View.GONE);
                recommendedList.setVisibility(View.VISIBLE);

                recommendedAdapter.setItems(apps);
            }
            else {
                // In case API returns a empty list
                recommendedStatusText.setVisibility(View.VISIBLE);
                recommendedList.setVisibility(View.GONE);
            }
        }
        else {

            recommendedList.setVisibility(View.GONE);
            recommendedStatusText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGetRecommendedAppsFail(int errorCode) {

        Logger.debug("onGetRecommendedAppsFail errorCode? " + errorCode);
        // Passing null sends a failure down the same path as an empty list, so the status text
        // shows.
        showRecommendedApps(null);
    }

    @Override
    public void onRecommendedAppClicked(RecommendedApp appData) {

        Logger.debug("onRecommendedAppClicked appData? " + appData);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try{
            // The app's URL opens in an ACTION_VIEW intent; any exception, such as
            // ActivityNotFoundException when no app handles the URL, shows a toast instead.
            intent.setData(Uri.parse(appData.url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), R.string.wrong_recommended_app_url), Toast.LENGTH_SHORT).show();
        }
    }
}
