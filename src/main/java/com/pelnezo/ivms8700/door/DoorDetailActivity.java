/*
 * Shows one access-control door passed in through the launching Intent, polls its detail from the
 * server every three seconds, lists the cameras linked to it, and lets the user favourite the door
 * or send it a control command. The poll is a Handler runnable that starts a LoadDoorDetailTask.
 * The first detail load goes on to start a LoadCamerasTask, which turns the detail's
 * comma-separated camera IDs into list rows. Control commands go through an arc menu, are checked
 * against the capability flags parsed from the detail, and run in a ControlDoorTask. The favourite
 * state lives in a local database keyed by door ID, user name and server address. Leaving the
 * screen broadcasts the last detail so other screens can refresh.
 */
package com.pelnezo.ivms8700.door;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.db.DbService;
import com.pelnezo.ivms8700.db.dao.DoorCollect;
import com.pelnezo.ivms8700.door.bean.Door;
import com.pelnezo.ivms8700.door.bean.DoorDetail;
import com.pelnezo.ivms8700.door.bean.DoorDetailBody;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.live.bean.CameraInfo;
import com.pelnezo.ivms8700.live.bean.CameraInfoBody;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.widget.ArcMenu;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Every task and callback here shares the outer fields door, doorDetail, cameraIds and
 * controlCommand. Those fields are the only channel between the poll, the camera load, the menu
 * and the control command.
 */
public class DoorDetailActivity extends BaseActivity implements View.OnClickListener
{
    private final String tag = getClass().getSimpleName();
    
    private ProgressBar progressBar;
    
    /**
     * The four capability flags start false and are only ever set to true, by parseUserCapability.
     * Once a capability has been seen, the menu keeps allowing it for the life of the activity.
     */
    private boolean canOpen = false;
    
    private boolean canClose = false;
    
    private boolean canAlwaysOpen = false;
    
    private boolean canAlwaysClose = false;
    
    /**
     * Mirrors whether a DoorCollect row exists for this door, user and server. It decides whether
     * a tap on the title operation button removes or adds the favourite.
     */
    private boolean collected = false;
    
    private DbService dbService;
    
    private ListView cameraListView;
    
    /**
     * Raw camera records added by LoadCamerasTask response callbacks. refreshCameraList converts
     * them into the cameras list shown by the adapter.
     */
    private List<CameraInfo> cameraInfos = new ArrayList<CameraInfo>();
    
    /**
     * The same list instance is handed to the adapter. It is cleared and refilled in place, so the
     * adapter and this field always refer to one object.
     */
    private List<Camera> cameras = new ArrayList<Camera>();
    
    private CameraListAdapter cameraAdapter;
    
    private View emptyView;
    
    private ImageView doorStatusImage;
    
    private TextView doorNameText;
    
    private TextView doorLocationText;
    
    private TextView cameraCountText;
    
    private FrameLayout controlLayout;
    
    private Door door;
    
    private DoorDetail doorDetail;
    
    /**
     * Camera IDs split from the detail's CameraID string. It stays null until a detail with a
     * non-empty CameraID arrives, and LoadCamerasTask then does nothing.
     */
    private String[] cameraIds;
    
    private ControlDoorTask controlTask;
    
    private LoadDoorDetailTask loadDetailTask;
    
    private LoadCamerasTask loadCamerasTask;
    
    private LayoutInflater inflater;
    
    /**
     * Command code sent by ControlDoorTask. A menu item sets it just before starting the task or
     * opening the confirm dialog: 3 for always-close, 1 for close, 2 for open, 0 for always-open.
     */
    private int controlCommand;
    
    /**
     * True only for the first poll. It makes that detail load show loading UI and chain into the
     * camera load; refreshRunnable clears it after its first run.
     */
    private boolean showLoading = true;
    
    /**
     * Drives the three-second detail poll through refreshRunnable, on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();
    
    private DoorApi doorApi;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters. initTitleBar must assign mRightImg before loadCollectState sets its
        // favourite icon, and initViews must create the views before the first poll's results are
        // drawn.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelnezo_door_detail);
        initTitleBar();
        initViews();
        loadCollectState();
        
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the repeating poll. Without this, refreshRunnable would keep reposting itself and
        // starting detail loads after the activity is gone.
        if (null != handler)
        {
            handler.removeCallbacks(refreshRunnable);
        }
    }
    
    /**
     * Reads the Door extra, creates the DoorApi, starts polling at once and sets the favourite
     * icon from the database. When the extra is missing, only doorApi is set: no poll starts and
     * the icon stays as initTitleBar left it. Any exception is printed and swallowed.
     */
    private void loadCollectState()
    {
        try
        {
            Intent intent = getIntent();
            door = (Door)intent.getSerializableExtra("Door");
            doorApi = new DoorApi();
            
            if (door != null)
            {
                // A delay of zero runs the first detail load on the next message loop turn. The
                // runnable then reschedules itself.
                handler.postDelayed(refreshRunnable, 0);
                dbService = DbService.getInstance();
                
                // Favourites are scoped per door, per logged-in user name and per server address,
                // so the same door ID on another account or server counts separately.
                String where = "where ID= ? AND USER_NAME = ? AND SERVER_ADDR = ?";
                String[] selectionArgs =
                    {door.getID(), AppSettings.getInstance().getName(), AppSettings.getInstance().getServerAddr()};
                
                List<DoorCollect> collectIds = dbService.queryDoorCollects(where, selectionArgs);
                
                DoorCollect collect = null;
                if (collectIds != null && collectIds.size() > 0)
                {
                    collect = collectIds.get(0);
                }
                // Only the first matching row matters. An empty or null result means not
                // favourited.
                if (collect == null)
                {
                    mRightImg.setImageResource(R.drawable.collect_no);
                    collected = false;
                }
                else
                {
                    mRightImg.setImageResource(R.drawable.collect_yes);
                    collected = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Wires the back and operation buttons to this activity's onClick and shows the not-favourited
     * icon by default until loadCollectState checks the database.
     */
    private void initTitleBar()
    {
        TextView titleText = (TextView)findViewById(R.id.title_title);
        
        findViewById(R.id.title_back).setOnClickListener(this);
        
        titleText.setText(R.string.tx_door_details);
        
        findViewById(R.id.title_operation).setOnClickListener(this);
        
        mRightImg = (ImageView)findViewById(R.id.title_ic_right);
        mRightImg.setImageResource(R.drawable.collect_no);
    }
    
    /**
     * Handles the title back button and the favourite toggle. Any exception during the database
     * work is printed and swallowed, leaving the icon and state as they were before the failing
     * call.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.title_back:
                    sendResultAndFinish();
                    break;
                
                case R.id.title_operation:
                    if (collected)
                    {
                        // Removing a favourite needs the database service and the door from the
                        // Intent, not the loaded detail. It still works if no detail has arrived
                        // yet.
                        if (null == dbService)
                        {
                            ToastUtil.showShortToast(this, R.string.cancel_collect_failed);
                            return;
                        }
                        if (null == door)
                        {
                            ToastUtil.showShortToast(this, R.string.cancel_collect_failed);
                            return;
                        }
                        // 取消收藏
                        String where = "where ID= ? AND USER_NAME = ? AND SERVER_ADDR = ?";
                        String[] selectionArgs =
                            {door.getID(), AppSettings.getInstance().getName(), AppSettings.getInstance().getServerAddr()};
                        
                        // Queries again rather than trusting the collected flag, because deleting
                        // needs the stored row object itself.
                        List<DoorCollect> collectIds = dbService.queryDoorCollects(where, selectionArgs);
                        
                        DoorCollect collect = null;
                        if (collectIds != null && collectIds.size() > 0)
                        {
                            collect = collectIds.get(0);
                        }
                        if (collect == null)
                        {
                            ToastUtil.showShortToast(this, R.string.cancel_collect_failed);
                            return;
                        }
                        
                        dbService.deleteDoorCollect(collect);
                        
                        mRightImg.setImageResource(R.drawable.collect_no);
                        collected = false;
                        ToastUtil.showShortToast(this, R.string.cancel_collect_success);
                    }
                    else
                    {
                        // Adding a favourite copies fields from doorDetail, so it fails with a
                        // toast until the first successful detail load has set it.
                        if (null == dbService)
                        {
                            ToastUtil.showShortToast(this, R.string.collect_failed);
                            return;
                        }
                        if (null == doorDetail)
                        {
                            ToastUtil.showShortToast(this, R.string.collect_failed);
                            return;
                        }
                        
                        // 门禁id为空时收藏失败
                        if (!Md5Util.isNotEmpty(doorDetail.getID()))
                        {
                            ToastUtil.showShortToast(this, R.string.collect_failed);
                            return;
                        }
                        
                        // 添加到收藏列表
                        DoorCollect collect = new DoorCollect();
                        
                        // Numeric fields such as online flag and state are stored as strings
                        // through concatenation with an empty string, for example state 2 becomes
                        // "2".
                        collect.setID(doorDetail.getID());
                        collect.setName(doorDetail.getName());
                        collect.setIsOnline(doorDetail.getIsOnline() + "");
                        collect.setPosition(doorDetail.getPosition());
                        collect.setState(doorDetail.getState() + "");
                        collect.setSysCode(doorDetail.getSysCode());
                        collect.setUserCapability(doorDetail.getUserCapability());
                        collect.setUserName(AppSettings.getInstance().getName());
                        collect.setServerAddr(AppSettings.getInstance().getServerAddr());
                        
                        dbService.saveDoorCollect(collect);
                        
                        mRightImg.setImageResource(R.drawable.collect_yes);
                        collected = true;
                        ToastUtil.showShortToast(this, R.string.collect_success);
                    }
                    
                    // Only reached after a successful add or remove, because every failure path
                    // returns early. The broadcast has no permission argument, unlike the status
                    // broadcast in sendResultAndFinish.
                    sendBroadcast(new Intent("com.pelnezo.ivms8700.door_collect_list_refresh"));
                    break;
                
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Both the title back button and the hardware back key end here. The latest detail is
     * broadcast, under the application's broadcast permission, only if one was loaded, then the
     * activity finishes.
     */
    private void sendResultAndFinish()
    {
        
        if (null != doorDetail)
        {
            Intent intent = new Intent("com.pelnezo.ivms8700.door_status_refresh");
            intent.putExtra("DoorDetail", doorDetail);
            sendBroadcast(intent, MyApplication.BROADCAST_PERMISSION);
        }
        finish();
    }
    
    /**
     * Consumes the back key by returning true after finishing. Every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isResult = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            sendResultAndFinish();
            isResult = true;
        }
        else
        {
            isResult = super.onKeyDown(keyCode, event);
        }
        return isResult;
    }
    
    /**
     * Binds the detail views, sets up the control button that opens the arc menu, and attaches the
     * camera adapter to the shared cameras list.
     */
    private void initViews()
    {
        cameraListView = (ListView)findViewById(R.id.camera_list);
        inflater = LayoutInflater.from(this);
        emptyView = findViewById(R.id.empty);
        
        doorStatusImage = (ImageView)findViewById(R.id.iv_door_open_status);
        doorNameText = (TextView)findViewById(R.id.tv_door_name);
        doorLocationText = (TextView)findViewById(R.id.tv_door_location);
        cameraCountText = (TextView)findViewById(R.id.tv_list_num);
        controlLayout = (FrameLayout)findViewById(R.id.control_layout);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        
        // Each tap on the control area builds a new dialog and arc menu, so the capability flags
        // are parsed again every time the menu opens.
        controlLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The control area is hidden while the menu dialog is up. The arc layout receives
                // a reference to it, along with the dialog.
                controlLayout.setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(DoorDetailActivity.this);
                final AlertDialog ad = builder.create();
                
                ad.show();
                // The dialog cannot be cancelled with back, so it can only be closed through the
                // arc layout it is handed below.
                ad.setCancelable(false);
                Window window = ad.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
                layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
                window.setAttributes(layoutParams);
                window.setBackgroundDrawableResource(R.color.transparent);
                window.setContentView(R.layout.activity_arcmenu_dialog);
                
                ArcMenu arcMenu = (ArcMenu)window.findViewById(R.id.arc_menu);
                arcMenu.getmArcLayout().setAlertDialog(ad);
                arcMenu.getmArcLayout().setFrameLayout(controlLayout);
                setupArcMenu(arcMenu);
            }
        });
        
        // The footer is added before setAdapter, which older ListView versions require for
        // addFooterView.
        LinearLayout footerView = (LinearLayout)inflater.inflate(R.layout.pelnezo_common_list_footer, null);
        
        cameraListView.addFooterView(footerView, null, true);
        
        cameraAdapter = new CameraListAdapter(this);
        
        // Gives the adapter the list instance that refreshCameraList refills. Later changes then
        // only need notifyDataSetChanged.
        cameraAdapter.setCameras(cameras);
        
        cameraListView.setAdapter(cameraAdapter);
    }
    
    /**
     * Rebuilds the visible camera rows from cameraInfos, updates the count label and switches
     * between the list and the empty view.
     */
    private void refreshCameraList()
    {
        // Clearing first keeps a rebuild from appending duplicates of rows already shown.
        cameras.clear();
        
        for (int i = 0; i < cameraInfos.size(); i++)
        {
            Camera camera = new Camera();
            camera.setCascadeFlag(cameraInfos.get(i).getCascadeFlag());
            camera.setCollectedFlag(cameraInfos.get(i).getCollectedFlag());
            camera.setGroupID(cameraInfos.get(i).getGroupID());
            camera.setID(cameraInfos.get(i).getID());
            camera.setIsOnline(cameraInfos.get(i).getIsOnline());
            camera.setName(cameraInfos.get(i).getName());
            camera.setType(cameraInfos.get(i).getType());
            camera.setUserCapability(cameraInfos.get(i).getUserCapability());
            cameras.add(camera);
        }
        
        // The format string receives the number of cameras, for example 2 when two records were
        // loaded.
        cameraCountText.setText(getString(R.string.door_camera_unm, cameras.size()));
        cameraAdapter.setCameras(cameras);
        
        cameraAdapter.notifyDataSetChanged();
        // With zero cameras the list is hidden and the empty placeholder shown; otherwise the
        // reverse.
        if (cameras.size() > 0)
        {
            emptyView.setVisibility(View.GONE);
            cameraListView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
            cameraListView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Turns the detail's userCapability string into the four flags. Code "1" sets open, "2" close,
     * "3" always-open and "4" always-close. Unknown codes are ignored, and a null detail or empty
     * string changes nothing.
     */
    private void parseUserCapability()
    {
        String userCapability;
        if (null != doorDetail)
        {
            userCapability = doorDetail.getUserCapability();
            if (Md5Util.isNotEmpty(userCapability))
            {
                // Without a comma the whole string is compared as one code; for example "3" sets
                // only canAlwaysOpen.
                if (userCapability.indexOf(",") == -1)
                {
                    if (userCapability.equals("1"))
                    {
                        canOpen = true;
                    }
                    else if (userCapability.equals("2"))
                    {
                        canClose = true;
                    }
                    else if (userCapability.equals("3"))
                    {
                        canAlwaysOpen = true;
                    }
                    else if (userCapability.equals("4"))
                    {
                        canAlwaysClose = true;
                    }
                }
                
                else
                {
                    // With commas each token is checked on its own. For example "1,4" sets canOpen
                    // and canAlwaysClose, while tokens with spaces, such as " 4", match nothing.
                    String[] capabilites = userCapability.split(",");
                    for (String capabilite : capabilites)
                    {
                        if (capabilite.equals("1"))
                        {
                            canOpen = true;
                        }
                        else if (capabilite.equals("2"))
                        {
                            canClose = true;
                        }
                        else if (capabilite.equals("3"))
                        {
                            canAlwaysOpen = true;
                        }
                        else if (capabilite.equals("4"))
                        {
                            canAlwaysClose = true;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adds one text item per label to the arc menu. Item order fixes the position each click
     * handler switches on: 0 always-close, 1 close, 2 open, 3 always-open.
     */
    private void setupArcMenu(ArcMenu arcMenu)
    {
        // The array is final so the click handlers and the confirm dialog can read the label for a
        // position.
        final int[] labels =
            {R.string.door_status_often_close, R.string.door_detail_closedoor, R.string.door_detail_opendoor, R.string.door_status_often_open};
        View view;
        // Flags are refreshed from the current doorDetail before any item can be clicked.
        parseUserCapability();
        for (int i = 0; i < labels.length; i++)
        {
            // A final copy of the loop index is needed for the anonymous listener to capture; it
            // becomes the switch key.
            final int position = i;
            view = inflater.inflate(R.layout.arcmenu_textview, null);
            TextView tv = (TextView)view;
            tv.setText(getResources().getString(labels[i]));
            
            arcMenu.addItem(view, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each branch first needs a loaded detail and then the matching capability
                    // flag, and otherwise shows a toast. The always-close and always-open branches
                    // ask for confirmation; close and open run at once.
                    switch (position)
                    {
                        case 0:
                            if (null == doorDetail)
                            {
                                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.serverWrokConnectError);
                                break;
                            }
                            if (canAlwaysClose)
                            {
                                // The command is set before the dialog opens, so the confirm
                                // button only has to start the task.
                                controlCommand = 3;
                                showControlConfirmDialog(labels, position);
                            }
                            else
                            {
                                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.no_permission);
                            }
                            break;
                        
                        case 1:
                            if (null == doorDetail)
                            {
                                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.serverWrokConnectError);
                                break;
                            }
                            if (canClose)
                            {
                                // Close and open send immediately through startControlDoor. No
                                // dialog is shown.
                                controlCommand = 1;
                                startControlDoor();
                            }
                            else
                            {
                                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.no_permission);
                            }
                            break;
                        
                        case 2:
                            if (null == doorDetail)
                            {
                                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.serverWrokConnectError);
                                break;
                            }
                            if (canOpen)
                            {
                                controlCommand = 2;
                                startControlDoor();
                            }
                            else
                            {
                                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.no_permission);
                            }
                            break;
                        
                        case 3:
                            if (null == doorDetail)
                            {
                                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.serverWrokConnectError);
                                break;
                            }
                            if (canAlwaysOpen)
                            {
                                // Always-open sends code 0. It goes through the same confirm
                                // dialog as always-close.
                                controlCommand = 0;
                                showControlConfirmDialog(labels, position);
                            }
                            else
                            {
                                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.no_permission);
                            }
                            break;
                    }
                }
            });
        }
    }
    
    /**
     * Asks the user to confirm a persistent door state. The prompt is the setting text, a space,
     * the label for the given position and " ?". Tapping outside does not dismiss it; only the two
     * buttons do.
     */
    private void showControlConfirmDialog(final int[] labels, final int position)
    {
        final AlertDialog dialog = new AlertDialog.Builder(DoorDetailActivity.this).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_notice);
        TextView tv_title = (TextView)window.findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.dialog_notice));
        TextView tv_content = (TextView)window.findViewById(R.id.tv_content);
        // For example position 3 gives the setting text followed by the always-open label and a
        // question mark.
        String text =
            getResources().getString(R.string.door_detail_dialog_setting) + " " + getResources().getString(labels[position])
                + " ?";
        tv_content.setText(text);
        Button cancelBtn = (Button)window.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        
        Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts the command already stored in controlCommand, then closes the dialog.
                // Cancel just closes it with no request.
                startControlDoor();
                dialog.cancel();
            }
        });
    }
    
    /**
     * Splits the comma-separated CameraID of the current detail into cameraIds. A null detail or
     * an empty ID string leaves the previous array in place.
     */
    private void parseCameraIds()
    {
        if (null == doorDetail)
        {
            return;
        }
        
        // For example "a,b,c" gives three IDs and one camera request each.
        if (Md5Util.isNotEmpty(doorDetail.getCameraID()))
        {
            cameraIds = doorDetail.getCameraID().split(",");
        }
        
    }
    
    /**
     * Cancels any load or control task when the activity finishes. A task that has already
     * completed is not affected by cancel.
     */
    @Override
    public void finish()
    {
        super.finish();
        
        if (loadDetailTask != null)
        {
            loadDetailTask.cancel(true);
        }
        
        if (loadCamerasTask != null)
        {
            loadCamerasTask.cancel(true);
        }
        
        if (controlTask != null)
        {
            controlTask.cancel(true);
        }
        
    }
    
    private void startLoadDetail()
    {
        // AsyncTask instances can execute only once, so a new task is created whenever the
        // previous one is missing or no longer running. A poll that fires while a load is still
        // running is skipped.
        if (loadDetailTask == null || loadDetailTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            loadDetailTask = new LoadDoorDetailTask();
            loadDetailTask.execute(showLoading);
        }
    }
    
    private void startLoadCameras()
    {
        // Same single-run guard as startLoadDetail; a camera load in progress is not duplicated.
        if (loadCamerasTask == null || loadCamerasTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            loadCamerasTask = new LoadCamerasTask();
            loadCamerasTask.execute();
        }
    }
    
    /**
     * A command tap while a control task is running is ignored. Each task starts with
     * controlSucceeded false.
     */
    private void startControlDoor()
    {
        if (controlTask == null || controlTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            controlTask = new ControlDoorTask(false);
            controlTask.execute();
        }
    }
    
    /**
     * Fetches the door detail from the server, stores it in doorDetail and derives cameraIds.
     * onPostExecute then updates the name, position and status icon, and on the first load starts
     * the camera load.
     */
    private class LoadDoorDetailTask extends AsyncTask<Boolean, Integer, Boolean>
    {
        /**
         * Shadows the activity field and holds the value passed to execute. It decides whether
         * onPostExecute chains into the camera load.
         */
        private boolean showLoading = true;
        
        protected Boolean loadDoorDetail(Boolean... params)
        {
            // 先查询门禁详情
            if (door == null)
            {
                return false;
            }
            // Read only after the door check, so a missing door leaves this field at its default
            // of true.
            showLoading = params[0];
            doorApi.getDoorDetail(door.getID(), new ActivityResponseHandler(DoorDetailActivity.this, showLoading)
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    super.onSuccess(statusCode, headers, responseString);
                    Logger.log(tag, "onSuccess response--->" + responseString);
                    // A response containing a Status of 206 is neither parsed nor reported, so
                    // doorDetail keeps its previous value.
                    if (!responseString.contains("<Status>206</Status>"))
                    {
                        DoorDetailBody results = (DoorDetailBody)ApiClient.getInstance().fromXml(responseString, DoorDetailBody.class);
                        
                        if (null == results)
                        {
                            ToastUtil.showShortToast(DoorDetailActivity.this, R.string.door_detail_isnull);
                        }
                        else
                        {
                            // Replaces the shared detail with the newly parsed parameters. A body
                            // with null parameters sets doorDetail to null and skips the camera ID
                            // parse.
                            doorDetail = results.getParams();
                            
                            if (doorDetail != null)
                            {
                                parseCameraIds();
                            }
                        }
                        
                    }
                }
            });
            return true;
        }
        
        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            return loadDoorDetail(params);
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            
            // Only the first poll passes true, so the camera list loads once rather than every
            // three seconds.
            if (showLoading)
            {
                startLoadCameras();
            }
            
            if (doorDetail != null)
            {
                doorNameText.setText(doorDetail.getName());
                doorLocationText.setText(doorDetail.getPosition());
                updateDoorStatusIcon(doorDetail.getState());
            }
            
            // Clearing the field lets the next poll's startLoadDetail create a new task straight
            // away.
            if (loadDetailTask != null)
            {
                loadDetailTask.cancel(true);
                loadDetailTask = null;
            }
            
        }
    }
    
    /**
     * Requests each camera listed in cameraIds, collects accepted records in cameraInfos, and
     * rebuilds the list when done, with the progress bar shown in between.
     */
    private class LoadCamerasTask extends AsyncTask<Void, CameraInfo, Void>
    {
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            return loadCameras(params);
        }
        
        protected Void loadCameras(Void... params)
        {
            // Without a detail or camera IDs no requests are made, and onPostExecute still hides
            // the progress bar and shows the empty view.
            if (doorDetail == null || cameraIds == null || cameraIds.length <= 0)
            {
                return null;
            }
            
            for (int i = 0; i < cameraIds.length; i++)
            {
                // One request per ID, without loading UI (false), so several cameras do not each
                // show progress.
                doorApi.getDoorsBySysCode(cameraIds[i], new ActivityResponseHandler(DoorDetailActivity.this, false)
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString)
                    {
                        super.onSuccess(statusCode, headers, responseString);
                        Logger.log(tag, "onSuccess response--->" + responseString);
                        CameraInfoBody cameraInfoBody = (CameraInfoBody)ApiClient.getInstance().fromXml(responseString, CameraInfoBody.class);
                        
                        // A record is kept only when the body parses, reports status 200 and
                        // carries parameters. Other responses are dropped without a message.
                        if (null != cameraInfoBody && cameraInfoBody.getStatus() == 200)
                        {
                            CameraInfo cameraInfo = cameraInfoBody.getParams();
                            
                            if (cameraInfo != null)
                            {
                                cameraInfos.add(cameraInfo);
                            }
                        }
                    }
                    
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        Logger.log(tag, "onFailure response--->" + responseString);
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }
                });
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            
            refreshCameraList();
            
            // Clears the field so a later startLoadCameras can create a new task.
            if (loadCamerasTask != null)
            {
                loadCamerasTask.cancel(true);
                loadCamerasTask = null;
            }
        }
    }
    
    /**
     * Sends the current controlCommand for doorDetail and shows a success toast when the response
     * handler has marked success.
     */
    private class ControlDoorTask extends AsyncTask<Void, Void, Boolean>
    {
        
        /**
         * Set by the response callbacks and read both as the background result and in
         * onPostExecute. onPostExecute reads this field rather than its result argument.
         */
        private boolean controlSucceeded = false;
        
        public ControlDoorTask(boolean controlSucceeded)
        {
            this.controlSucceeded = controlSucceeded;
        }
        
        @Override
        protected Boolean doInBackground(Void... params)
        {
            return controlDoor(params);
        }
        
        protected Boolean controlDoor(Void... params)
        {
            if (door == null)
            {
                return false;
            }
            
            // Passes the loaded detail, not the Intent door, together with the command code chosen
            // in the menu. The handler is built with true, as the first detail load is.
            doorApi.controlDoor(doorDetail, controlCommand, new ActivityResponseHandler(DoorDetailActivity.this, true)
            {
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    super.onSuccess(statusCode, headers, responseString);
                    Logger.log(tag, "onSuccess response--->" + responseString);
                    // As with detail loading, a Status 206 response is skipped and no failure
                    // toast is shown.
                    if (!responseString.contains("<Status>206</Status>"))
                    {
                        DoorDetailBody results = (DoorDetailBody)ApiClient.getInstance().fromXml(responseString, DoorDetailBody.class);
                        // Success needs a parsed body with status 200. Anything else shows a
                        // failure toast and clears the flag.
                        if (null != results && results.getStatus() == 200)
                        {
                            controlSucceeded = true;
                        }
                        else
                        {
                            ToastUtil.showShortToast(DoorDetailActivity.this, R.string.control_door_fail);
                            controlSucceeded = false;
                        }
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    controlSucceeded = false;
                }
            });
            
            return controlSucceeded;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            
            // The success toast appears only if the flag is true when this runs; failures were
            // already reported in the callback.
            if (controlSucceeded)
            {
                ToastUtil.showShortToast(DoorDetailActivity.this, R.string.control_door_success);
            }
            // The field is not cleared here. startControlDoor creates a new task anyway because a
            // finished task is no longer RUNNING.
            if (controlTask != null)
            {
                controlTask.cancel(true);
            }
            
        }
    }
    
    /**
     * Picks the status drawable from the detail state: 1 open, 2 closed, 3 always-open, 4
     * always-closed. Both 0 and any other value show the unknown drawable.
     */
    private void updateDoorStatusIcon(int doorStatus)
    {
        switch (doorStatus)
        {
            case 0:
                doorStatusImage.setBackgroundResource(R.drawable.door_status_unknowm);
                break;
            case 1:
                doorStatusImage.setBackgroundResource(R.drawable.door_status_open);
                break;
            case 2:
                doorStatusImage.setBackgroundResource(R.drawable.door_status_close);
                break;
            case 3:
                doorStatusImage.setBackgroundResource(R.drawable.door_status_alwaysopen);
                break;
            case 4:
                doorStatusImage.setBackgroundResource(R.drawable.door_status_alwaysclose);
                break;
            default:
                doorStatusImage.setBackgroundResource(R.drawable.door_status_unknowm);
                break;
        }
    }
    
    /**
     * Each run starts a detail load (skipped if one is running), drops loading UI for later polls
     * and reschedules itself after 3000 ms. The first run is posted by loadCollectState, and
     * onDestroy removes the pending run.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            
            startLoadDetail();
            
            // Cleared after the first call, so only the first detail task gets true and loads the
            // cameras.
            showLoading = false;
            // 接口数据刷新的频率,3秒1次
            
            handler.postDelayed(this, 3 * 1000);
            
        }
        
    };
}
