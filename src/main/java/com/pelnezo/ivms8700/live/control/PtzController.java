/*
 * Drives pan-tilt-zoom control for the selected live PlayWindow. It maps the portrait and
 * landscape PTZ panels, the popup's focal length, focus, aperture and preset frames, and the
 * player's arrow and zoom overlay to numeric PTZ commands. Continuous commands go through
 * sendPtzCommand, which wraps them in a Command for the Invoker, and their results come back
 * through onPtzResult; preset commands run on a separate thread through PlayManager2. The boolean
 * *Active flags record which popup frame and modes are open, and each opening goes through
 * hideAllPanels, so only one frame shows at a time. A listener from setListener and a window from
 * setPlayer are needed before PTZ mode is toggled, because startPtz, stopPtz and the click and
 * touch handlers use both.
 */
package com.pelnezo.ivms8700.live.control;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.c.Command;
import com.pelnezo.ivms8700.component.c.Invoker;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.live.LiveFragment;
import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.live.base.NumberPicker;
import com.pelnezo.ivms8700.live.base.NumberRangeAdapter;
import com.pelnezo.ivms8700.live.base.PtzCommand;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.PTZPopFrame;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class PtzController
  implements View.OnClickListener, PtzCommand.OnPtzResultListener, PTZPopFrame.OnArrowActionListener, PTZPopFrame.OnZoomActionListener
{
  private static final String TAG = PtzController.class.getSimpleName();
  
  /**
   * Counts DelayedPtzCommand runnables created but not yet run. It is static, so every controller
   * instance shares it, and it lets only the last of a burst of delayed commands reach the camera.
   */
  private static int pendingCommandCount = 0;
  
  /**
   * Same counter for DelayedPtzRelease, used to debounce the delayed stop that follows each zoom
   * tap.
   */
  private static int pendingReleaseCount = 0;
  
  /**
   * Set and cleared together with the aperture frame by onClick and hideAllPanels. A second click
   * on the aperture button reads it to close the frame instead of reopening it; the focal, focus
   * and preset flags work the same way.
   */
  private boolean apertureActive = false;
  
  private LinearLayout aperturePopFrame;
  
  private ImageButton apertureAddButton;
  
  private ImageButton apertureSubtractButton;
  
  /**
   * Set to true only from onPtzResult through updatePtzUi, and cleared there or by stopPtz. It
   * follows the device's confirmed answer to command 29, not the click itself.
   */
  private boolean autoActive = false;
  
  private LinearLayout focalPopFrame;
  
  private ImageButton focalAddButton;
  
  private ImageButton focalSubtractButton;
  
  private boolean focalActive = false;
  
  private LinearLayout focusPopFrame;
  
  private ImageButton focusAddButton;
  
  private ImageButton focusSubtractButton;
  
  private boolean focusActive = false;
  
  /**
   * Created in initViews on the thread that builds the controller. Delayed commands, the
   * auto-state update and error display are all posted to it.
   */
  private Handler handler;
  
  private NumberPicker hundredPicker;
  
  private LiveFragment host;
  
  private LinearLayout landscapePtzPanel;
  
  private LiveViewPanel liveView;
  
  private PtzListener listener;
  
  private NumberPicker onePicker;
  
  private NumberPicker tenPicker;
  
  private Button presetDelButton;
  
  private Button presetGetButton;
  
  private LinearLayout presetPopFrame;
  
  private Button presetSetButton;
  
  private RelativeLayout ptzPopLayout;
  
  private LinearLayout ptzPopPanel;
  
  private ImageView ptzApertureView;
  
  private ImageView ptzAutoView;
  
  private ImageView ptzFocalView;
  
  private ImageView ptzFocusView;
  
  private ImageView ptzPresetView;
  
  private LinearLayout ptzPanel;
  
  private boolean ptzActive = false;
  
  private PlayWindow player;
  
  private Toolbar portraitToolbar;
  
  private Toolbar landscapeToolbar;
  
  private boolean presetActive = false;
  
  /**
   * Window-group mode captured when PTZ starts, restored by stopPtz.
   */
  private int savedWindowMode;
  
  private ValueChangedListener pickerListener;
  
  private Toolbar.ButtonClickListener toolbarListener;
  
  private ImageButton landscapeApertureButton;
  
  private ImageButton landscapeAutoButton;
  
  private ImageButton landscapeFocalButton;
  
  private ImageButton landscapeFocusButton;
  
  private ImageButton landscapePresetButton;
  
  private View.OnTouchListener touchListener;
  
  public PtzController(LiveFragment host, LiveViewPanel liveView)
  {
    this.liveView = liveView;
    this.host = host;
    // initListeners must run before initViews, because initViews registers toolbarListener,
    // touchListener and pickerListener on the views; reversing the order would register null
    // listeners.
    initListeners();
    initViews();
  }
  
  private void initViews()
  {
    this.handler = new Handler();
    this.portraitToolbar = this.liveView.getPortraitToolbar();
    this.landscapeToolbar = this.liveView.getLandscapeToolbar();
    // Every toolbar and panel is optional. When liveView returns null its wiring is skipped and
    // the related view fields stay null, which is why later methods null-check them.
    if (this.portraitToolbar != null) {
      this.portraitToolbar.addClickListener(this.toolbarListener);
    }
    if (this.landscapeToolbar != null) {
      this.landscapeToolbar.addClickListener(this.toolbarListener);
    }
    this.ptzPanel = this.liveView.getPtzFrame();
    if (this.ptzPanel != null)
    {
      this.ptzAutoView = ((ImageView)this.ptzPanel.findViewById(R.id.ptz_auto));
      this.ptzAutoView.setOnClickListener(this);
      this.ptzFocalView = ((ImageView)this.ptzPanel.findViewById(R.id.ptz_focal_length));
      this.ptzFocalView.setOnClickListener(this);
      this.ptzFocusView = ((ImageView)this.ptzPanel.findViewById(R.id.ptz_focus));
      this.ptzFocusView.setOnClickListener(this);
      this.ptzApertureView = ((ImageView)this.ptzPanel.findViewById(R.id.ptz_aperture));
      this.ptzApertureView.setOnClickListener(this);
      this.ptzPresetView = ((ImageView)this.ptzPanel.findViewById(R.id.ptz_preset_point));
      this.ptzPresetView.setOnClickListener(this);
    }
    this.landscapePtzPanel = this.liveView.getLandscapePtzFrame();
    if (this.landscapePtzPanel != null)
    {
      this.landscapeAutoButton = ((ImageButton)this.landscapePtzPanel.findViewById(R.id.landscape_ptz_auto_img));
      this.landscapeAutoButton.setOnClickListener(this);
      this.landscapeFocalButton = ((ImageButton)this.landscapePtzPanel.findViewById(R.id.landscape_ptz_focal_length_img));
      this.landscapeFocalButton.setOnClickListener(this);
      this.landscapeFocusButton = ((ImageButton)this.landscapePtzPanel.findViewById(R.id.landscape_ptz_focus_img));
      this.landscapeFocusButton.setOnClickListener(this);
      this.landscapeApertureButton = ((ImageButton)this.landscapePtzPanel.findViewById(R.id.landscape_ptz_aperture_img));
      this.landscapeApertureButton.setOnClickListener(this);
      this.landscapePresetButton = ((ImageButton)this.landscapePtzPanel.findViewById(R.id.landscape_ptz_preset_point_img));
      this.landscapePresetButton.setOnClickListener(this);
    }
    this.ptzPopLayout = this.liveView.getPtzPopFrame();
    if (this.ptzPopLayout != null)
    {
      // The pop layout itself gets the click listener, so a tap on its background
      // (R.id.ptz_pop_frame) closes all frames through onClick.
      this.ptzPopLayout.setOnClickListener(this);
      this.ptzPopPanel = ((LinearLayout)this.ptzPopLayout.findViewById(R.id.ptz_pop_panel));
      this.focalPopFrame = ((LinearLayout)this.ptzPopLayout.findViewById(R.id.ptz_pop_focal_length_frame));
      this.focalAddButton = ((ImageButton)this.ptzPopLayout.findViewById(R.id.ptz_pop_focal_length_add));
      this.focalSubtractButton = ((ImageButton)this.ptzPopLayout.findViewById(R.id.ptz_pop_focal_length_subtract));
      // The add and subtract buttons use touch rather than click, so pressing sends a start
      // command and releasing sends a stop; see touchListener.
      this.focalAddButton.setOnTouchListener(this.touchListener);
      this.focalSubtractButton.setOnTouchListener(this.touchListener);
      this.focusPopFrame = ((LinearLayout)this.ptzPopLayout.findViewById(R.id.ptz_pop_focus_frame));
      this.focusAddButton = ((ImageButton)this.ptzPopLayout.findViewById(R.id.ptz_pop_focus_add));
      this.focusSubtractButton = ((ImageButton)this.ptzPopLayout.findViewById(R.id.ptz_pop_focus_subtract));
      this.focusAddButton.setOnTouchListener(this.touchListener);
      this.focusSubtractButton.setOnTouchListener(this.touchListener);
      this.aperturePopFrame = ((LinearLayout)this.ptzPopLayout.findViewById(R.id.ptz_pop_aperture_frame));
      this.apertureAddButton = ((ImageButton)this.ptzPopLayout.findViewById(R.id.ptz_pop_aperture_add));
      this.apertureSubtractButton = ((ImageButton)this.ptzPopLayout.findViewById(R.id.ptz_pop_aperture_subtract));
      this.apertureAddButton.setOnTouchListener(this.touchListener);
      this.apertureSubtractButton.setOnTouchListener(this.touchListener);
      this.presetPopFrame = ((LinearLayout)this.ptzPopLayout.findViewById(R.id.ptz_pop_preset_frame));
      this.hundredPicker = ((NumberPicker)this.ptzPopLayout.findViewById(R.id.hundred_picker_view));
      // The three pickers form a three-digit preset number: hundreds 0..2, tens and ones 0..9, all
      // cyclic, giving 0..299 before pickerListener clamps it.
      this.hundredPicker.setAdapter(new NumberRangeAdapter(0, 2, "%d"));
      this.hundredPicker.setCyclic(true);
      this.hundredPicker.addValueChangedListener(this.pickerListener);
      this.tenPicker = ((NumberPicker)this.ptzPopLayout.findViewById(R.id.ten_picker_view));
      this.tenPicker.setAdapter(new NumberRangeAdapter(0, 9, "%d"));
      this.tenPicker.setCyclic(true);
      this.tenPicker.addValueChangedListener(this.pickerListener);
      this.onePicker = ((NumberPicker)this.ptzPopLayout.findViewById(R.id.one_picker_view));
      this.onePicker.setAdapter(new NumberRangeAdapter(0, 9, "%d"));
      this.onePicker.setCyclic(true);
      this.onePicker.addValueChangedListener(this.pickerListener);
      this.presetGetButton = ((Button)this.ptzPopLayout.findViewById(R.id.ptz_pop_preset_get));
      this.presetGetButton.setOnClickListener(this);
      this.presetSetButton = ((Button)this.ptzPopLayout.findViewById(R.id.ptz_pop_preset_set));
      this.presetSetButton.setOnClickListener(this);
      this.presetDelButton = ((Button)this.ptzPopLayout.findViewById(R.id.ptz_pop_preset_del));
      this.presetDelButton.setOnClickListener(this);
    }
  }
  
  private void initListeners()
  {
    this.toolbarListener = new Toolbar.ButtonClickListener()
    {
      @Override
      public void onItemClick(Toolbar.ActionImageButton button)
      {
        // Toggles only for the PTZ toolbar item, and only when a window is set and playing.
        if ((PtzController.this.player != null) && (button.getItemData().getType() == Toolbar.ActionType.PTZ) && (PtzController.this.player.getState() == PlayWindow.State.PLAYING)) {
          PtzController.this.togglePtz();
        }
      }
    };
    this.touchListener = new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
        // A running auto command is stopped on every touch event, before the manual focal, focus
        // or aperture command is sent.
        if (PtzController.this.isAutoActive()) {
          PtzController.this.sendPtzCommand(29, true, 4, PtzController.this.player);
        }
        // viewIdToCommand maps the pressed button, e.g. focus add gives 13. Action 0 is
        // MotionEvent.ACTION_DOWN (start, stop=false) and 1 is ACTION_UP (stop=true); other
        // actions such as MOVE or CANCEL send nothing.
        int i = PtzController.this.viewIdToCommand(view.getId());
        if (event.getAction() == 0) {
          PtzController.this.sendPtzCommand(i, false, 4, PtzController.this.player);
        }else if(event.getAction() == 1){ 
        	PtzController.this.sendPtzCommand(i, true, 4, PtzController.this.player);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
      }
    };
    this.pickerListener = new ValueChangedListener()
    {
      @Override
      public void onValueChanged()
      {
        // e.g. pickers at 2, 9, 9 give 299.
        int i = PtzController.this.hundredPicker.getCurrentItem() * 100 + PtzController.this.tenPicker.getCurrentItem() * 10 + PtzController.this.onePicker.getCurrentItem();
        // Above 256 the pickers are forced to 2, 5, 6. Below 1, which only 0, 0, 0 reaches, they
        // are forced to 0, 0, 1. The shown number therefore stays within 1..256.
        if (i > 256)
        {
          PtzController.this.hundredPicker.setCurrentItem(2, true);
          PtzController.this.tenPicker.setCurrentItem(5, true);
          PtzController.this.onePicker.setCurrentItem(6, true);
        }
        else if (i < 1)
        {
          PtzController.this.hundredPicker.setCurrentItem(0, true);
          PtzController.this.tenPicker.setCurrentItem(0, true);
          PtzController.this.onePicker.setCurrentItem(1, true);
        }
      }
    };
  }
  
  private void togglePtz()
  {
    // Permission is checked first. Without it a toast is shown and the PTZ mode is left unchanged.
    if (!hasPtzPermission()) {
      ToastUtil.showShortToast(this.host.getHostActivity(), R.string.no_permission);
    } else if (isPtzActive()){
      stopPtz();
    }else{
      startPtz();
    }
  }
  
  private boolean hasPtzPermission(){
    // Parses the camera's comma-separated capability string into integers and grants PTZ when the
    // value 4 is present: "1,4,7" gives [1, 4, 7] and true, and "1,7" gives false. A blank string
    // yields false. Integer.parseInt throws NumberFormatException for a part that is not a plain
    // integer, such as " 4" with a space, and that exception is not caught here.
    boolean bool = false;
    List<Integer> list = null;
    String capability = this.host.getCamera().getUserCapability();
    if (!Md5Util.isBlank(capability))
    {
      String[] parts = capability.split(",");
      if (parts != null)
      {
        list = new ArrayList<Integer>();
        for (int i = 0;i< parts.length; i++)
        {
          int j = Integer.parseInt(parts[i]);
          list.add(Integer.valueOf(j));
        }
      }
      if (list != null) {
        bool = list.contains(Integer.valueOf(4));
      }
    }
    return bool;
  }
  
  private void startPtz()
  {
    // Only a playing window enters PTZ mode; otherwise nothing changes.
    if (this.player.getState() == PlayWindow.State.PLAYING)
    {
      // The mode is saved before the window group is switched to mode 1, so stopPtz can restore
      // it.
      this.savedWindowMode = this.liveView.getWindowGroup().getWindowMode();
      this.listener.onPtzStart(this.player);
      setPtzActive(true);
      setPtzPanelVisible(true);
      // Any mode above 1 is collapsed to 1; e.g. a saved mode 4 becomes 1 and is put back on stop.
      if (this.liveView.getWindowGroup().getWindowMode() > 1) {
        this.liveView.getWindowGroup().setWindowMode(1);
      }
      if (this.portraitToolbar != null) {
        this.portraitToolbar.setItemSelected(Toolbar.ActionType.PTZ, true);
      }
      if (this.landscapeToolbar != null) {
        this.landscapeToolbar.setItemSelected(Toolbar.ActionType.PTZ, true);
      }
      // Window-group touch stays off while PTZ is active and is switched back on in stopPtz.
      this.liveView.getWindowGroup().setIsTouchEnable(false);
    }
  }
  
  public void stopPtz()
  {
    if (this.player!= null)
    {
      // Auto movement is stopped before the UI is torn down.
      if (isAutoActive()) {
    	  sendPtzCommand(29, true, 4, this.player);
      }
      // Restores the saved mode only while the group is still in mode 1; if the mode changed in
      // the meantime it is left alone.
      if (this.liveView.getWindowGroup().getWindowMode() == 1) {
        this.liveView.getWindowGroup().setWindowMode(this.savedWindowMode);
      }
      this.listener.onPtzStop(this.player);
      setPtzActive(false);
      setPtzPanelVisible(false);
      // The auto state is reset locally here, without waiting for the result of the stop command.
      setAutoActive(false);
      setAutoSelected(false);
      hideAllPanels();
      if (this.portraitToolbar != null) {
        this.portraitToolbar.setItemSelected(Toolbar.ActionType.PTZ, false);
      }
      if (this.landscapeToolbar != null) {
        this.landscapeToolbar.setItemSelected(Toolbar.ActionType.PTZ, false);
      }
      this.liveView.getWindowGroup().setIsTouchEnable(true);
    }
  }
  
  public void hidePtzPopup()
  {
    if (this.ptzPopLayout != null) {
      // 8 is View.GONE.
      this.ptzPopLayout.setVisibility(8);
    }
  }
  
  public void setAutoSelected(boolean selected)
  {
    // isLandscape() picks which control set is updated: true updates only the landscape
    // button, false only the portrait view. The set*Visible methods and setPtzPanelVisible split
    // the same way.
    if (MyApplication.getInstance().getAppHelper().isLandscape())
    {
      if (this.landscapeAutoButton != null) {
        this.landscapeAutoButton.setSelected(selected);
      }
    } else if (this.ptzAutoView != null) {
      this.ptzAutoView.setSelected(selected);
    }
  }
  
  public void setFocalLengthVisible(boolean visible)
  {
    if (visible)
    {
      if (this.ptzPopLayout != null) {
        // 0 is View.VISIBLE. Showing a frame also shows the shared popup layout, but hiding one
        // frame leaves the layout as it is, so callers follow up with hidePtzPopup or
        // hideAllPanels.
        this.ptzPopLayout.setVisibility(0);
      }
      if (this.focalPopFrame != null) {
        this.focalPopFrame.setVisibility(0);
      }
    }else if (this.focalPopFrame != null) {
      this.focalPopFrame.setVisibility(8);
    }
    // The button's selected state mirrors the frame's visibility on whichever button set matches
    // the current orientation.
    if (MyApplication.getInstance().getAppHelper().isLandscape())
    {
      if (this.landscapeFocalButton != null) {
        this.landscapeFocalButton.setSelected(visible);
      }
    }
    else if (this.ptzFocalView != null) {
      this.ptzFocalView.setSelected(visible);
    }
  }
  
  public void setFocusVisible(boolean visible)
  {
    if (visible)
    {
      if (this.ptzPopLayout != null) {
        this.ptzPopLayout.setVisibility(0);
      }
      if (this.focusPopFrame != null) {
        this.focusPopFrame.setVisibility(0);
      }
    }else if (this.focusPopFrame != null) {
      this.focusPopFrame.setVisibility(8);
    }
    if (MyApplication.getInstance().getAppHelper().isLandscape())
    {
      if (this.landscapeFocusButton != null) {
        this.landscapeFocusButton.setSelected(visible);
      }
    }
    else if (this.ptzFocusView != null) {
      this.ptzFocusView.setSelected(visible);
    }
  }
  
  public void setApertureVisible(boolean visible)
  {
    if (visible)
    {
      if (this.ptzPopLayout != null) {
        this.ptzPopLayout.setVisibility(0);
      }
      if (this.aperturePopFrame != null) {
        this.aperturePopFrame.setVisibility(0);
      }
    }else if (this.aperturePopFrame != null) {
      this.aperturePopFrame.setVisibility(8);
    }
    if (MyApplication.getInstance().getAppHelper().isLandscape())
    {
      if (this.landscapeFocusButton != null) {
        this.landscapeApertureButton.setSelected(visible);
      }
    }
    else if (this.ptzApertureView != null) {
      this.ptzApertureView.setSelected(visible);
    }
  }
  
  public void setPresetVisible(boolean visible)
  {
    if (visible)
    {
      // Opening the preset frame resets the pickers to 0, 0, 1, the smallest accepted preset.
      if (this.hundredPicker != null) {
        this.hundredPicker.setCurrentItem(0, false);
      }
      if (this.tenPicker != null) {
        this.tenPicker.setCurrentItem(0, false);
      }
      if (this.onePicker != null) {
        this.onePicker.setCurrentItem(1, false);
      }
      if (this.ptzPopLayout != null) {
        this.ptzPopLayout.setVisibility(0);
      }
      if (this.presetPopFrame != null) {
        this.presetPopFrame.setVisibility(0);
      }
    }else if (this.presetPopFrame != null) {
      this.presetPopFrame.setVisibility(8);
    }
    if (MyApplication.getInstance().getAppHelper().isLandscape())
    {
      if (this.landscapePresetButton != null) {
        this.landscapePresetButton.setSelected(visible);
      }
    }
    else if (this.ptzPresetView != null) {
      this.ptzPresetView.setSelected(visible);
    }
  }
  
  public void setPtzPanelVisible(boolean visible)
  {
    // Orientation is read once, and only the matching panel changes; the panel for the other
    // orientation keeps its visibility.
    boolean bool = MyApplication.getInstance().getAppHelper().isLandscape();
    if (visible)
    {
      if (bool)
      {
        if (this.landscapePtzPanel != null) {
          this.landscapePtzPanel.setVisibility(0);
        }
      }
      else if (this.ptzPanel != null) {
        this.ptzPanel.setVisibility(0);
      }
    }
    else if (bool)
    {
      if (this.landscapePtzPanel != null) {
        this.landscapePtzPanel.setVisibility(8);
      }
    }
    else if (this.ptzPanel != null) {
      this.ptzPanel.setVisibility(8);
    }
  }
  
  public void setPlayer(PlayWindow player)
  {
    this.player = player;
    // Overlay listeners are attached only when the window is playing. A window set while not
    // playing has none until setPlayer is called again.
    if ((this.player != null) && (this.player.getState() == PlayWindow.State.PLAYING))
    {
      PTZPopFrame ptzPopFrame = this.player.getContainer().getPTZPopFrame();
      ptzPopFrame.setOnArrowActionListener(this);
      ptzPopFrame.setOnZoomActionListener(this);
    }
  }
  
  public void setListener(PtzListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  public void onClick(View view)
  {
    // Each panel button except the pop-frame background and the preset actions does nothing for
    // devices whose isEzvizDevice is true.
    switch (view.getId())
    {
    default:
      break;
    case R.id.ptz_auto:
    case R.id.landscape_ptz_auto_img:
      // Sends start or stop of command 29 depending on autoActive. The flag flips only in
      // onPtzResult once the device confirms, so a failed command leaves the button state
      // unchanged.
      if (!this.player.getDevice().isEzvizDevice())
      {
        if (isAutoActive()) {
          sendPtzCommand(29, true, 4, this.player);
        }
        else {
          sendPtzCommand(29, false, 4, this.player);
        }
      }
      break;
    case R.id.ptz_focal_length:
    case R.id.landscape_ptz_focal_length_img:
      if (!this.player.getDevice().isEzvizDevice())
      {
        // A second click on the open frame's button closes it. Otherwise hideAllPanels closes any
        // other frame first, so at most one frame is open.
        if (isFocalActive())
        {
          setFocalLengthVisible(false);
          setFocalActive(false);
          hidePtzPopup();
        }
        else
        {
          hideAllPanels();
          setFocalLengthVisible(true);
          setFocalActive(true);
        }
      }
      break;
    case R.id.ptz_focus:
    case R.id.landscape_ptz_focus_img:
      if (!this.player.getDevice().isEzvizDevice())
      {
        if (isFocusActive())
        {
          setFocusVisible(false);
          setFocusActive(false);
          hidePtzPopup();
        }
        else
        {
          hideAllPanels();
          setFocusVisible(true);
          setFocusActive(true);
        }
      }
      break;
    case R.id.ptz_aperture:
    case R.id.landscape_ptz_aperture_img:
      if (!this.player.getDevice().isEzvizDevice())
      {
        if (isApertureActive())
        {
          setApertureVisible(false);
          setApertureActive(false);
          hidePtzPopup();
        }
        else
        {
          hideAllPanels();
          setApertureVisible(true);
          setApertureActive(true);
        }
      }
      break;
    case R.id.ptz_preset_point:
    case R.id.landscape_ptz_preset_point_img:
      if (!this.player.getDevice().isEzvizDevice())
      {
        if (isPresetActive())
        {
          setPresetVisible(false);
          setPresetActive(false);
          hidePtzPopup();
        }
        else
        {
          hideAllPanels();
          setPresetVisible(true);
          setPresetActive(true);
        }
      }
      break;
    case R.id.ptz_pop_frame:
      hideAllPanels();
      break;
    case R.id.ptz_pop_preset_del:
    case R.id.ptz_pop_preset_set:
    case R.id.ptz_pop_preset_get:
    	// e.g. pickers at 1, 2, 8 give preset 128.
    	int presetIndex = this.hundredPicker.getCurrentItem() * 100 + 
    	  this.tenPicker.getCurrentItem()*10+
    	  this.onePicker.getCurrentItem();
      // Indexes outside 1..256 send nothing.
      if ((presetIndex >= 1) && (presetIndex <= 256))
      {
        if (isAutoActive()) {
          sendPtzCommand(29, true, 4, this.player);
        }
        // viewIdToCommand gives 8 for set, 9 for delete and 39 for get; the host's paused state is
        // passed as the last argument.
        sendPresetAsync(viewIdToCommand(view.getId()), presetIndex, this.host.isPaused());
      }
      break;
    }
  
}
  
  private void hideAllPanels()
  {
    // Visibility is changed first, then the flags are cleared, then the shared popup layout is
    // hidden.
    setFocalLengthVisible(false);
    setFocusVisible(false);
    setApertureVisible(false);
    setPresetVisible(false);
    setFocalActive(false);
    setFocusActive(false);
    setApertureActive(false);
    setPresetActive(false);
    hidePtzPopup();
  }
  
  public void resetLayoutMargin()
  {
    MyApplication.getInstance().getAppHelper().isLandscape();
    RelativeLayout.LayoutParams layoutParams;

    // Sets only the bottom margin of the popup panel to 0. ptzPopPanel must be non-null, which
    // requires the pop layout to have been found in initViews.
    layoutParams = (RelativeLayout.LayoutParams)this.ptzPopPanel.getLayoutParams();
    layoutParams.bottomMargin = 0;
  
  }
  
  private int viewIdToCommand(int viewId)
  {
    // Any other id gives -1, including the landscape auto button.
    int i = -1;
    switch (viewId)
    {
    default:
      break;
    case R.id.ptz_pop_focal_length_add:
      i = 11;
      break;
    case R.id.ptz_pop_focal_length_subtract:
      i = 12;
      break;
    
    case R.id.ptz_pop_focus_add:
    	i = 13;
    	break;
    case R.id.ptz_pop_focus_subtract:
      i = 14;
      break;
    case R.id.ptz_pop_aperture_add:
      i = 15;
      break;
    case R.id.ptz_pop_aperture_subtract:
      i = 16;
      break;
    case R.id.ptz_pop_preset_set:
      i = 8;
      break;
    case R.id.ptz_pop_preset_del:
      i = 9;
      break;
    case R.id.ptz_pop_preset_get:
      i = 39;
      break;
    case R.id.ptz_auto:
      i = 29;
    }
    return i;
  }
  
  /**
   * For devices whose isEzvizDevice is true, only positions 0, 2, 4 and 6 are accepted;
   * onArrowAction logs and drops the rest.
   */
  private boolean isSupportedCommand(int position){
    boolean bool = false;
    switch (position)
    {
    case 0:
    case 2:
    case 4:  
    case 6:  
      bool = true;
      break;
    }
    return bool;
  }
  
  /**
   * Maps an arrow position 0..7 from PTZPopFrame to a command number; any other position gives -1.
   * applyPtzState then maps commands back to overlay arrow indices, e.g. position 6 → 21 → arrow 1
   * and position 3 → 27 → arrow 6.
   */
  private static int mapPositionToCommand(int position){
    int i = -1;
    switch (position)
    {
    case 2:  
      i = 22;
      break;
    case 4:
      i = 23;
      break;
    case 6:  
      i = 21;
      break;
    case 0:
      i = 24;
      break;
    case 5:     
      i = 25;
      break;
    case 3:
      i = 27;
      break;
    case 7:
      i = 26;
      break;
    case 1:
      i = 28;
    }
    return i;
  }
  
  private void sendPtzCommand(int command, boolean stop, int speed, PlayWindow window){
	    // Sends only when the given window is playing. The PtzCommand is built against
	    // this.player's surface view, with this controller as result listener, so onPtzResult
	    // receives the outcome.
	    if (PlayWindow.State.PLAYING == window.getState())
	    {
	      PtzCommand ptzCommand = new PtzCommand(this.player.getContainer().getSurfaceView(), stop, command, speed,this, this.host.isPaused());
	      // A PTZ Command in a one-element list, dispatched to the shared Invoker instance.
	      Command commandItem = new Command(Command.CommandType.PTZ, false, ptzCommand);
	      ArrayList<Command> commands = new ArrayList<Command>();
	      commands.add(commandItem);
	      Invoker.getInstance().dispatch(commands);
	      // The overlay state is updated right after dispatch, without waiting for the result.
	      applyPtzState(command, stop);
	    }
  }
  
  private void applyPtzState(int command, boolean stop)
  {
    // Only focal commands 11 and 12 and arrow commands 21..28 change the overlay; focus, aperture,
    // auto and preset commands leave it unchanged.
    switch (command)
    {
    case 11:
    case 12:
    	this.player.getContainer().updateZoomState(stop, command);
    	break;
    case 21:
    	this.player.getContainer().updateArrowState(stop, 1);
    	break;
    case 22:
    	this.player.getContainer().updateArrowState(stop, 2);
    	break;
    case 23:
    	this.player.getContainer().updateArrowState(stop, 3);
    	break;
    case 24:
    	this.player.getContainer().updateArrowState(stop, 4);
    	break;
    case 25:
    	this.player.getContainer().updateArrowState(stop, 5);
    	break;
    case 26:
    	this.player.getContainer().updateArrowState(stop, 7);
    	break;
    case 27:
    	this.player.getContainer().updateArrowState(stop, 6);
    	break;
    case 28:
    	this.player.getContainer().updateArrowState(stop, 8);
    	break;
    }
  }
  
  
  
  private void sendPresetAsync(int command, int presetIndex, boolean ptzFlag)
  {
    // Preset commands go straight to the live manager on a new background thread instead of
    // through the Invoker, so no onPtzResult callback follows; a false return is reported through
    // showErrorMessage.
    if (PlayWindow.State.PLAYING == this.player.getState()) {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          boolean bool = PlayManager2.getLiveManager().controlPtz(PtzController.this.player.getContainer().getSurfaceView(), command, presetIndex, ptzFlag);
          if (!bool) {
            PtzController.this.showErrorMessage(ErrorMessages.getInstance().getErrorCode());
          }
        }
      }).start();
    }
  }
  
  public void postPtzCommand(int command, boolean stop, int speed, PlayWindow window)
  {
    // Delayed by one second. DelayedPtzCommand increments the counter when it is created, so only
    // the last of several calls made within that second is sent.
    this.handler.postDelayed(new DelayedPtzCommand(command, stop, speed, window), 1000L);
  }
  
  public void postPtzRelease(int command, boolean stop, int speed, PlayWindow window)
  {
    // Always posts a stop with speed 4 for the given command, whatever stop and speed values are
    // passed.
    this.handler.postDelayed(new DelayedPtzRelease(command, true, 4, window), 1000L);
  }
  
  private void updatePtzUi(boolean stopped)
  {
    // Posting keeps the view updates on the handler's thread, whichever thread delivers the
    // result.
    if (!stopped) {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          PtzController.this.setAutoSelected(true);
          PtzController.this.setAutoActive(true);
        }
      });
    }else{
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          PtzController.this.setAutoSelected(false);
          PtzController.this.setAutoActive(false);
        }
      });
    }
  }
  
  private void showErrorMessage(int errorCode)
  {
    this.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // Runs on the handler's thread and shows the camera name and error code on the play
        // window.
        DeviceUtil.showWindowInfo(PtzController.this.player, PtzController.this.player.getCamera().getName(), errorCode, true);
      }
    });
  }
  
  public int getSavedWindowMode()
  {
    return this.savedWindowMode;
  }
  
  public void setSavedWindowMode(int windowMode)
  {
    this.savedWindowMode = windowMode;
  }
  
  public void setPtzActive(boolean active)
  {
    this.ptzActive = active;
  }
  
  public boolean isPtzActive()
  {
    return this.ptzActive;
  }
  
  public boolean isAutoActive()
  {
    return this.autoActive;
  }
  
  public void setAutoActive(boolean active)
  {
    this.autoActive = active;
  }
  
  public boolean isFocalActive()
  {
    return this.focalActive;
  }
  
  public void setFocalActive(boolean active)
  {
    this.focalActive = active;
  }
  
  public boolean isFocusActive()
  {
    return this.focusActive;
  }
  
  public void setFocusActive(boolean active)
  {
    this.focusActive = active;
  }
  
  public boolean isApertureActive()
  {
    return this.apertureActive;
  }
  
  public void setApertureActive(boolean active)
  {
    this.apertureActive = active;
  }
  
  public boolean isPresetActive()
  {
    return this.presetActive;
  }
  
  public void setPresetActive(boolean active)
  {
    this.presetActive = active;
  }
  
  @Override
  public void onPtzResult(int command, boolean stop, boolean success, int errorCode)
  {
    // Errors are shown only for failed start commands; a failed stop stays silent.
    if ((!success) && (!stop)) {
      showErrorMessage(errorCode);
    }
    // Only a successful command 29 changes the auto state: a start result sets it and a stop
    // result clears it.
    if ((29 == command) && (success)) {
      updatePtzUi(stop);
    }
  }
  
  @Override
  public void onArrowAction(int position, int speed, boolean stop, boolean delayed){ 
    int i = mapPositionToCommand(position);
    boolean bool = this.player.getDevice().isEzvizDevice();
    // Auto movement is stopped before a manual move, except on devices whose isEzvizDevice is
    // true.
    if ((isAutoActive()) && (!bool)) {
      sendPtzCommand(29, true, speed, this.player);
    }
    if (!bool) {
      // A delayed action is debounced through postPtzCommand, so only the last one in a one-second
      // burst is sent.
      if (delayed) {
        postPtzCommand(i, stop, speed, this.player);
      }else{
        sendPtzCommand(i, stop, speed, this.player);
      }
    }
    else if (!isSupportedCommand(position))
    {
      Logger.info(TAG, "onArrowAction:cmd not supported! position=" + position);
    }
    else
    {
      sendPtzCommand(i, stop, speed, this.player);
    }
  }
  
  @Override
  public void onZoomAction(boolean zoomIn)
  {
    if (!this.player.getDevice().isEzvizDevice()){
      if (isAutoActive()) {
        sendPtzCommand(29, true, 4, this.player);
      }
      // Zoom starts now and stops one second later. Taps at 0 s and 0.5 s post two releases: the
      // first finds the counter at 2 and skips, and the second, at 1.5 s, sends the single stop.
      if (zoomIn){
        sendPtzCommand(11, false, 4, this.player);
        postPtzRelease(11, true, 4, this.player);
      }else
      {
        sendPtzCommand(12, false, 4, this.player);
        postPtzRelease(12, true, 4, this.player);
      }
    }
  }
  
  public class DelayedPtzCommand
    implements Runnable
  {
    private int command = -1;
    private boolean stop = false;
    private PlayWindow player;
    private int speed = -1;
    
    
    public DelayedPtzCommand(int command, boolean stop, int speed, PlayWindow player)
    {
      // The counter rises when the runnable is created, not when it is posted or run.
      PtzController.pendingCommandCount++;
      this.command = command;
      this.stop = stop;
      this.speed = speed;
      this.player = player;
    }
    
    @Override
    public void run()
    {
      // e.g. three commands posted within one second give a count of 3. The first run drops it to
      // 2 and the second to 1, and both skip; the third finds 1, drops it to 0 and sends. A run
      // that finds 1 is the only one still pending.
      if (PtzController.pendingCommandCount != 1) {
        PtzController.pendingCommandCount = (-1 + PtzController.pendingCommandCount);
      }else
      {
        PtzController.pendingCommandCount = (-1 + PtzController.pendingCommandCount);
        PtzController.this.sendPtzCommand(this.command, this.stop, this.speed, this.player);
      }
    }
  }
  
  public class DelayedPtzRelease
    implements Runnable
  {
    private int command = -1;
    private boolean stop = false;
    private PlayWindow player;
    private int speed = -1;
    
    public DelayedPtzRelease(int command, boolean stop, int speed, PlayWindow player)
    {
      PtzController.pendingReleaseCount++;
      this.command = command;
      this.stop = stop;
      this.speed = speed;
      this.player = player;
    }
    
    @Override
    public void run()
    {
      // Same debounce as DelayedPtzCommand, using pendingReleaseCount.
      if (PtzController.pendingReleaseCount != 1) {
        PtzController.pendingReleaseCount = (-1 + PtzController.pendingReleaseCount);
      }else{
        PtzController.pendingReleaseCount = (-1 + PtzController.pendingReleaseCount);
        PtzController.this.sendPtzCommand(this.command, this.stop, this.speed, this.player);
      }
    }
  }
  
  /**
   * Callback that pickerListener implements and registers on the three pickers; they call it on
   * every change so the composed preset number can be clamped.
   */
  public static abstract interface ValueChangedListener
  {
    public abstract void onValueChanged();
  }
   
  /**
   * startPtz calls onPtzStart after saving the window mode and before any flag or panel changes.
   * stopPtz calls onPtzStop after restoring the mode and before clearing the flags and panels.
   */
  public static abstract interface PtzListener
  {
    public abstract void onPtzStart(PlayWindow player);
    
    public abstract void onPtzStop(PlayWindow player);
  }
}
