package app.soldavel.player.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.components.DividerItemDecoration;
import app.soldavel.player.components.SiteAdapter;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.ItemTouchHelperCallback;
import app.soldavel.player.widgets.ItemTouchHelperExtension;
import app.soldavel.player.widgets.ProgressDialog;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Objects;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Lists the sites stored in ContentsDatabase2, keeps their order in the database as the user
 * reorders them, and deletes a site along with its downloaded files and course records.
 */
public class SiteFragment extends Fragment implements BaseInterface, BaseDialogListener, IBackPressedListener, IntentDataDefine, SiteAdapter.SiteAdapterListener
{
    static SiteFragment instance;
    RecyclerView recyclerView;
    ArrayList<SiteInfoData> siteInfoDataArrayList;
    SiteAdapter siteAdapter;
    ProgressDialog progressDialog;
    View tvNoContents;
    View layoutBoxTitle;
    View layoutDownloadTitle;
    ContentsDatabase2 db;

    ItemTouchHelperExtension.Callback helperCallback;
    ItemTouchHelperExtension itemTouchHelperExtension;

    /**
     * Lazily created and shared: every caller gets the same fragment object until the static field
     * is replaced.
     */
    public static SiteFragment getInstance()
    {
        if (instance == null)
        {
            instance = new SiteFragment();
        }

        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The database must be set before initView, because initList reads the site list from it.
        db = ContentsDatabase2.getInstance(getActivity());

        // Passes a null parent so inflate returns the root view without attaching it, leaving
        // attachment to the fragment manager.
        return initView(inflater, null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (siteAdapter != null)
        {
            // Redraws rows when coming back to the screen, since other screens may have changed
            // what the rows show.
            siteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // persist the current display order of the sites
        new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, siteAdapter.getSiteList());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (siteInfoDataArrayList != null)
        {
            siteInfoDataArrayList.clear();
        }

        if (siteAdapter != null)
        {
            siteAdapter = null;
        }
    }

    @Override
    public void onDialog(int dialogType, int data, int action)
    {
        switch (dialogType)
        {
            // Type 16 is the delete confirmation opened by dialogDelete and dialogDeleteItem; here
            // data carries the adapter position of the site to delete, action 1 the confirm answer.
            case DIALOG_DOWNLOAD_DELETE_ITEM:
            {
                if (action == 1)
                    new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        ((MainActivity) Objects.requireNonNull(getActivity())).goPrevMenu();
    }

    @Override
    public void onItemSelectedListener(int position, String siteId)
    {
        if (getActivity() == null)
        {
            return;
        }

        // The returned item is used only as a null check; the intent is built from siteId, not
        // from the item's fields.
        SiteInfoData item = siteAdapter.getItem(position);
        if (item != null)
        {
            Bundle bundle = new Bundle();
            Intent intent = makeIntent(siteId);

            bundle.putParcelable("intent", intent);

            ((MainActivity) getActivity()).switchFragmentDelay(MainActivity.ID_BOX_COURSE, bundle);
        }
    }

    @Override
    public void onDeleteSelectedListener(int position)
    {
        dialogDeleteItem(position);
    }

    private View initView(LayoutInflater inflater, @Nullable ViewGroup container)
    {
        // Passing null inflates the layout without attaching it to a parent.
        View ret = inflater.inflate(R.layout.fragment_site, container);

        layoutBoxTitle = ret.findViewById(R.id.layout_box_title);
        layoutBoxTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        layoutDownloadTitle = ret.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) Objects.requireNonNull(getActivity())).switchFragment(MainActivity.ID_DOWNLOAD, null);
            }
        });

        recyclerView = (RecyclerView) ret.findViewById(R.id.rv_site);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // setHasFixedSize only promises that the RecyclerView's own size does not depend on the
        // adapter's contents; the list can still change.
        recyclerView.setHasFixedSize(true);

        tvNoContents = ret.findViewById(R.id.tv_no_contents);

        siteAdapter = new SiteAdapter(getContext());
        siteAdapter.setOnSelectedListener(this);

        recyclerView.setAdapter(siteAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter gets the same helper that is attached to the RecyclerView, so swipe-opened
        // rows can be closed from inside the adapter.
        helperCallback = new ItemTouchHelperCallback();
        itemTouchHelperExtension = new ItemTouchHelperExtension(helperCallback);

        itemTouchHelperExtension.attachToRecyclerView(recyclerView);

        siteAdapter.setItemTouchHelperExtension(itemTouchHelperExtension);

        initList();

        initTapTarget();

        // Closes any row left swiped open when the view is rebuilt.
        itemTouchHelperExtension.closeOpened();

        return ret;
    }

    private void initList()
    {
        if (recyclerView == null)
        {
            return;
        }

        siteInfoDataArrayList = db.getAllSiteInfo();
        // The "no contents" view is hidden only when sites exist; it is never shown again here, so
        // removing the last site leaves it hidden.
        if ((siteInfoDataArrayList != null) && (siteInfoDataArrayList.size() > 0))
        {
            tvNoContents.setVisibility(View.GONE);
        }

        // Called even with a null or empty result, so the adapter has to accept a null list.
        siteAdapter.updateList(siteInfoDataArrayList);
    }

    private Intent makeIntent(String siteID)
    {
        if (getActivity() == null)
        {
            return null;
        }

        // siteID is put into the query without encoding; a value holding characters such as '&' or
        // '#' would change how the URI is parsed.
        String uriStr = String.format("zoneplayer://course-list?site-id=%s", siteID);
        Intent intent = null;
        try
        {
            intent = Intent.parseUri(uriStr, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
            // Limiting the package makes the course-list URI resolve only inside this app.
            intent.setPackage(getActivity().getPackageName());
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }

        // Returns null when the activity is gone or the URI fails to parse, and the caller still
        // bundles it.
        return intent;
    }

    private void dialogDelete()
    {
        if (getActivity() == null)
        {
            return;
        }

        CustomDialog.getInstance(DIALOG_DOWNLOAD_DELETE_ITEM, this).show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogDeleteItem(int position)
    {
        if (getActivity() == null)
        {
            return;
        }

        CustomDialog.getInstance(DIALOG_DOWNLOAD_DELETE_ITEM, position, "그룹", this).show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogWaiting()
    {
        if (getActivity() == null)
        {
            return;
        }

        progressDialog = ProgressDialog.getInstance(0);
        progressDialog.show(getActivity().getSupportFragmentManager(), "progress-dialog");
    }

    private void dismissWaiting()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void initTapTarget()
    {
        if (getActivity() == null)
        {
            return;
        }
    }

    private void deleteAllFileCourseInfoInSite(SiteInfoData siteInfoData)
    {
        // Both lists are read before anything is deleted. Files are removed first, then courses,
        // then the site row, so no site row is left while its children still exist.
        ArrayList<ZoneDownloadData> fileInfoBySiteID = db.getFileInfoBySiteID(siteInfoData.siteID);
        ArrayList<CourseInfoData> courseInfoDataArrayList = db.getCourseInfoDataBySiteID(siteInfoData.siteID);

        for (ZoneDownloadData fileInfoData : fileInfoBySiteID)
        {
            // A WBI entry stores its content as several parts, so each part path is deleted;
            // otherwise there is a single filePath.
            if (StringUtil.equals(fileInfoData.isWbi, "1"))
            {
                for (Wbi wbi : fileInfoData.wbiArrayList)
                {
                    ContentFileManager.getInstance(getActivity()).deleteFile(wbi.path);
                }
            }
            else
            {
                ContentFileManager.getInstance(getActivity()).deleteFile(fileInfoData.filePath);
            }

            ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(fileInfoData);

            try
            {
                // These sleeps add a fixed delay to each file and each course, so deleting a large
                // site takes that many times longer on the worker thread.
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        for (CourseInfoData courseInfoData : courseInfoDataArrayList)
        {
            db.deleteCourseInfo(siteInfoData.siteID, courseInfoData.courseID);

            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        db.deleteSiteInfo(siteInfoData.siteID);
    }

    /**
     * Writes each site's position in the list as its siteSeq, starting at 0; for example the third
     * row gets seq 2.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<SiteInfoData>, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<SiteInfoData>... arrayLists)
        {
            if (arrayLists != null)
            {
                ArrayList<SiteInfoData> list = arrayLists[0];
                if (list != null)
                {
                    // The clone is shallow, so setting siteSeq also changes the same objects the
                    // adapter holds.
                    ArrayList<SiteInfoData> newList = (ArrayList<SiteInfoData>) list.clone();

                    int seq = 0;
                    for (SiteInfoData data : newList)
                    {
                        data.siteSeq = seq;
                        db.updateSiteSeq(data);

                        seq++;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Deletes the site at one adapter position. Rows are removed from the adapter only in
     * onPostExecute, on the UI thread, after the database and file work is done.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<SiteInfoData>>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            dialogWaiting();
        }

        @Override
        protected ArrayList<SiteInfoData> doInBackground(Integer... integers)
        {
            ArrayList<SiteInfoData> list = new ArrayList<>();
            // The position is resolved on the worker thread, so the result depends on the
            // adapter's contents at that moment.
            SiteInfoData data = siteAdapter.getItem(integers[0]);
            if (data != null)
            {
                list.add(data);
            }

            for (SiteInfoData siteInfoData : list)
            {
                deleteAllFileCourseInfoInSite(siteInfoData);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SiteInfoData> list)
        {
            super.onPostExecute(list);

            // onDestroy nulls the adapter when the screen was left meanwhile; the next view reads the sites again
            if (siteAdapter != null)
            {
                for (SiteInfoData siteInfoData : list)
                {
                    siteAdapter.removeItem(siteInfoData);
                }
            }

            dismissWaiting();
        }
    }

    /**
     * Deletes every site marked in the adapter's selection flags, then leaves selection mode.
     */
    private class DeleteSelectedItemsAsyncTask extends AsyncTask<Void, Void, ArrayList<SiteInfoData>>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            dialogWaiting();
        }

        @Override
        protected ArrayList<SiteInfoData> doInBackground(Void... params)
        {
            ArrayList<SiteInfoData> list = new ArrayList<>();
            // A flag's index is used as an adapter position; this assumes no item was removed
            // while the loop is running.
            ArrayList<Boolean> selectedList = siteAdapter.getSelected();
            for (int index = 0; index < selectedList.size(); index++)
            {
                if (selectedList.get(index))
                {
                    SiteInfoData data = siteAdapter.getItem(index);
                    deleteAllFileCourseInfoInSite(data);

                    list.add(data);

                    try
                    {
                        Thread.sleep(400);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SiteInfoData> list)
        {
            super.onPostExecute(list);

            if (siteAdapter != null)
            {
                for (SiteInfoData data : list)
                {
                    siteAdapter.removeItem(data);
                }

                // Selection mode is switched even if nothing was deleted.
                siteAdapter.toggleSelectMode();
            }

            dismissWaiting();
        }
    }
}
