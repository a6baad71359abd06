/*
 * Feeds one set of items to both a 2D list view (getView builds a TextView) and a 3D view group
 * (getNode builds or resizes a QuadShape node). The items come either from the owning AppsView's
 * full app list, filtered through mValidIndexes, or from a task list rebuilt from the system's
 * recent tasks. notifyGroupChanged reads the current group, picks the source list and then calls
 * notifyDataSetChanged, which refreshes observers and shows or hides the empty-group message.
 * getCount, getItem, getItemId and contains all apply the same position mapping, so they must
 * agree on mIsShowingTasks and mValidIndexes.
 */
package com.motorola.blur.apps;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.HomeApplication;
import com.motorola.blur.home.IconCache;
import com.motorola.blur.home.R;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.DirectionalLight;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.widget3d.Adapter3D;
import com.motorola.widget3d.SceneManager;
import com.motorola.widget3d.ViewGroup3D;

import java.util.ArrayList;
import java.util.List;

/**
 * AppsAdapter combines the functions of a list adapter in both 2D and 3D.
 * <p>
 * It shows either the installed apps of the current group or the list of recent tasks.
 */
class AppsAdapter extends BaseAdapter implements Adapter3D {
    /**
     * Caps how many recent tasks are kept, and sets the starting capacity of mTaskList.
     */
    private static final int MAX_TASK_ITEMS = 16;
    private final AppsView mAppsView;
    private DirectionalLight mLight;
    /**
     * The same list object is reused: buildTaskList clears and refills it on each switch to the
     * task group.
     */
    private final ArrayList<ApplicationInfo> mTaskList;
    /**
     * The list that positions finally index into: either mTaskList or the AppsView's full app
     * list.
     */
    private ArrayList<ApplicationInfo> mCurrentList;
    private boolean mIsShowingTasks;
    /**
     * Indexes into the full app list for the current group; null means no filtering. They are
     * ignored while tasks are shown and are not cleared on a switch to tasks.
     */
    private ArrayList<Integer> mValidIndexes;

    public AppsAdapter(AppsView appsView, DirectionalLight light) {
        mAppsView = appsView;
        mLight = light;
        mTaskList = new ArrayList<ApplicationInfo>(MAX_TASK_ITEMS);
        // Starts on the full list with null indexes, so every app is shown until
        // notifyGroupChanged runs.
        mCurrentList = mAppsView.mAppInfoList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is given; the cast below requires the layout's root
        // to be a TextView.
        if (convertView == null) {
            convertView = mAppsView.mInflater.inflate(R.layout.application_boxed, parent, false);
        }
        TextView TV = (TextView) convertView;

        ApplicationInfo pi = getItem(position);
        Resources r = mAppsView.getContext().getResources();
        // Puts the icon above the text as the top compound drawable, wrapping the bitmap in a new
        // BitmapDrawable on every bind.
        TV.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(r, pi.iconBitmap),null,null);
        TV.setText(pi.title);

        return convertView;
    }

    @Override
    public Node getNode(int position, Node convertNode, View convertView,
            ViewGroup3D parent) {
        SceneManager sceneManager = SceneManager.getInstance();
        QuadShape node = (QuadShape) convertNode;
        // Shader, lights, material and blend are set only when a new node is created; a reused
        // node is just resized to the view's current width and height.
        if (node == null) {
            node = sceneManager.createShape(convertView, parent);
            //Shape and Material
            node.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.PERVERTEX_ALPHALIGHT,
                    sceneManager.getWorld()));
            node.setLights(new LightState(mLight));
            node.setMaterial(new MaterialState(1f, 1f, 1f, 0f));

            // We will pull alpha from the texture.
            node.setBlend(new BlendState(
                BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA),
                RenderManager.AUTO_MASK);
        } else {
            sceneManager.setSize(node, convertView.getWidth(), convertView.getHeight());
        }

        return node;
    }

    /**
     * When filtering, the count is the number of valid indexes, not the list size: with indexes
     * [0, 3, 7] over 10 apps, the count is 3.
     */
    public int getCount() {
        if (mIsShowingTasks || mValidIndexes == null) {
            return mCurrentList.size();
        }
        return mValidIndexes.size();
    }

    /**
     * Maps a visible position to a list index: with indexes [0, 3, 7], position 1 returns the app
     * at index 3 of the full list.
     */
    public ApplicationInfo getItem(int position) {
        int index = position;
        if (!mIsShowingTasks && mValidIndexes != null) {
            index = mValidIndexes.get(position);
        }
        return mCurrentList.get(index);
    }

    /**
     * While filtering, the id is the item's index in the full app list, so an item keeps its id
     * across groups that both contain it.
     */
    public long getItemId(int position) {
        long id = position;
        if (!mIsShowingTasks && mValidIndexes != null) {
            id = (long)mValidIndexes.get(position);
        }
        return id;
    }

    /**
     * Always false while tasks are shown. Otherwise the lookup goes through indexOf, which uses
     * equals and finds only the first match.
     */
    public boolean contains(ApplicationInfo appInfo) {
        boolean contains = false;
        if (!mIsShowingTasks) {
            int index = mCurrentList.indexOf(appInfo);
            contains = (mValidIndexes == null) ? index >= 0 : mValidIndexes.contains(index);
        }
        return contains;
    }

    @Override
    public void notifyDataSetChanged() {
        // Observers are notified first. The empty message appears only when edit state is 0 and
        // the count is 0, and its text comes from the current group.
        super.notifyDataSetChanged();

        // Need to decide whether to show an empty group message
        boolean showEmptyMessage = (mAppsView.mEditState == 0 &&
                                    getCount() == 0);
        TextView emptyView = (TextView) mAppsView.findViewById(R.id.apps_empty_grid);
        emptyView.setVisibility(showEmptyMessage ? View.VISIBLE : View.GONE);
        if (showEmptyMessage) {
            emptyView.setText(mAppsView.getCurrentGroupItem().getEmptyGridMessageId());
        }
    }

    
    /**
     * If there is no current group, nothing changes: the list, the indexes and the observers stay
     * as they were.
     */
    void notifyGroupChanged() {
        GroupItem group = mAppsView.getCurrentGroupItem();
        if (group != null) {
            int type = group.getType();
            // Group type 1 is the task list
            mIsShowingTasks = (type == 1);
            if (mIsShowingTasks) {
                buildTaskList();
                mCurrentList = mTaskList;
            } else {
                // The group shows the subset of all apps whose indexes the app model matches.
                mValidIndexes = mAppsView.mAppsModel.getMatchingIndexes(mAppsView.mAppInfoList, group);
                mCurrentList = mAppsView.mAppInfoList;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Asks for up to 32 recent tasks, skipping unavailable ones and the default home activity. It
     * keeps at most MAX_TASK_ITEMS entries that resolve to an activity, each with an intent ready
     * to relaunch from history.
     */
    private void buildTaskList() {
        HomeApplication application = (HomeApplication) mAppsView.mActivity.getApplicationContext();
        IconCache iconCache = application.getIconCache();
        mTaskList.clear();

        final ActivityManager activityManager =
            (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RecentTaskInfo> recentTasks =
            activityManager.getRecentTasks(32, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        final PackageManager pm = application.getPackageManager();

        // Query for the default home activity so we can ignore
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // If no home activity resolves, homeInfo is null and no task is filtered out as home.
        final ActivityInfo homeInfo = intent.resolveActivityInfo(pm, 0);
        
        int numTasks = recentTasks.size();
        int itemIndex = 0;
        for (int i = 0; i < numTasks && itemIndex < MAX_TASK_ITEMS; ++i) {
            final ActivityManager.RecentTaskInfo r = recentTasks.get(i);

            // Works on a copy, so the task's own base intent is left unchanged; origActivity, when
            // present, replaces the component.
            final Intent rintent = new Intent(r.baseIntent);
            if (r.origActivity != null) {
                rintent.setComponent(r.origActivity);
            }

            // Ignore the default if it is home
            if (homeInfo != null) {
                final ComponentName cn = rintent.getComponent();
                if (homeInfo.packageName.equals(cn.getPackageName()) &&
                        homeInfo.name.equals(cn.getClassName())) {
                    continue;
                }
            }

            // Clears the reset-task-if-needed flag and adds the new-task flag, keeping every other
            // flag of the base intent.
            rintent.setFlags((rintent.getFlags()&~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            final ResolveInfo resolveInfo = pm.resolveActivity(rintent, 0);
            // Tasks that no longer resolve are skipped and do not count toward the limit.
            if (resolveInfo != null) {
                ApplicationInfo appInfo = new ApplicationInfo(resolveInfo, iconCache);
                appInfo.intent = rintent;
                appInfo.intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mTaskList.add(appInfo);
                ++itemIndex;
            }
        }
    }
}
