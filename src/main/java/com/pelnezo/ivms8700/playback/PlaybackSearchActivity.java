/*
 * Lets the user pick a day and a recording medium for playback and returns them as an activity
 * result. The medium options come from a comma-separated intent extra of type codes, and each code
 * becomes a tagged radio button; the initial day and the checked medium come from PlaybackState.
 * Views are looked up in setupMediumGroup before initDate fills them. Checking a button stores its
 * code in selectedMedium, which the confirm action returns together with the day's midnight time
 * and the button's position.
 */
package com.pelnezo.ivms8700.playback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.Calendar;

/**
 * 回放对话框
 */
public class PlaybackSearchActivity extends BaseActivity implements View.OnClickListener, DatePicker.OnDateChangedListener
{
	private Calendar initialDate;
	private DatePicker datePicker;
	private RadioGroup mediumGroup;
	private String recordPosParam;
	private int selectedMedium;
	private int[] recordTypes;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback_search_activity);
        setupTitleBar();
        // Must run before initDate, which uses the date picker and radio group found here.
        setupMediumGroup();
        initDate();      
    }

	private void initDate() {
		initialDate = getDefaultDate();
		datePicker.updateDate(initialDate.get(Calendar.YEAR),
				initialDate.get(Calendar.MONTH),
				initialDate.get(Calendar.DAY_OF_MONTH));
		recordPosParam = getIntent().getStringExtra("play_back_RecordPos");
		
		parseRecordPos();

		addMediumOptions();

	}

	private void parseRecordPos() {
		if (!Md5Util.isBlank(recordPosParam)) {
			// For example "1,3" gives recordTypes {1, 3}; a blank or null extra leaves recordTypes
			// null, and a non-numeric entry throws NumberFormatException.
			String[] ranges = recordPosParam.split(",");
			
			recordTypes = new int[ranges.length];
			for (int i = 0; i < ranges.length; i++) {
				recordTypes[i] = Integer.valueOf(ranges[i]);
			}
			
		}
	}

	private void addMediumOptions() 
	{
		
		if (recordTypes != null && recordTypes.length > 0) {
			for (int i = 0; i < recordTypes.length; i++) {
				RadioButton button = new RadioButton(this);
				button.setTag(recordTypes[i]);
				// Codes 1 to 4 get a label; any other code yields a button with no text that can
				// still be selected.
				switch (recordTypes[i]) {
				case 1:
					button.setText(R.string.playback_record_type_nvt);
					break;
				case 2:
					button.setText(R.string.playback_record_type_pcnvr);
					break;
				case 3:
					button.setText(R.string.playback_record_type_cvr);
					break;
				case 4:
					button.setText(R.string.playback_record_type_cvm);
					break;
				default:
					break;
				}
				mediumGroup.addView(button);
				// Checking after addView lets the group's listener record the code in
				// selectedMedium.
				if (PlaybackState.recordType == recordTypes[i]) {
					button.setChecked(true);
				}
			}
		}
	}

	private void setupTitleBar() {
		View backView, operationView;  
	    TextView titleTextView;  
	    ImageView operationImageView;
		backView = this.findViewById(R.id.title_back);  
	    titleTextView=(TextView)findViewById(R.id.title_title);  
	    operationView=this.findViewById(R.id.title_operation);
	    operationImageView = (ImageView)this.findViewById(R.id.title_ic_right);
	    operationImageView.setImageDrawable(getResources().getDrawable(R.drawable.list_checkbox_btn));
	    titleTextView.setText(R.string.search_record);
	    operationView.setOnClickListener(this);
	    backView.setOnClickListener(this); 
	}

	
	private void setupMediumGroup() 
	{  
	    datePicker = (DatePicker)findViewById(R.id.playback_date);
	    mediumGroup = (RadioGroup)findViewById(R.id.rg_medium); 
	    mediumGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int radioButtonId = group.getCheckedRadioButtonId();  
				RadioButton rb = (RadioButton)PlaybackSearchActivity.this.findViewById(radioButtonId);
				// The tag holds the Integer code, so a tag of 3 becomes "3" and then 3.
				String recordPosStr = rb.getTag().toString();  
				selectedMedium = Integer.valueOf(recordPosStr);
            }
        });
	}
	@Override
	public void onClick(View v)
	{
	    switch (v.getId())
        {
        case R.id.title_back:
            // Back finishes without setting a result, so the caller receives RESULT_CANCELED.
            this.finish();
            break;
        case R.id.title_operation:
            confirmSelection();
            this.finish();
            break;

        default:
            break;
        }
	}

	private void confirmSelection() 
	{
		datePicker.clearFocus();
		Intent resultIntent = buildResultIntent();
		if (resultIntent == null)
		{
		    setResult(RESULT_CANCELED);
		}
		else
		{
		    setResult(RESULT_OK, resultIntent);
		}
	}

	private Intent buildResultIntent()
	{
		Intent intent = null;
		// Since isSelectionValid returns true, an intent is always built and RESULT_OK is set.
		if (isDateChanged() || isSelectionValid()) 
		{  
			intent = new Intent();
			intent.putExtra("play_back_medium", selectedMedium);
			// The day is sent as local midnight in milliseconds.
			intent.putExtra("play_back_time", getSelectedDate().getTimeInMillis());
			View radioButton = this.findViewById(mediumGroup.getCheckedRadioButtonId());
			// If no button is checked, the id is -1, no view is found, and indexOfChild gives -1.
			int recordPosParam = mediumGroup.indexOfChild(radioButton);
			intent.putExtra("play_back_guid_index", recordPosParam);
		}
		return intent;
	}
	
	private boolean isSelectionValid() {
		return true;
	}

	private boolean isDateChanged() {

		Calendar newDate = getSelectedDate();
		if(newDate == null || initialDate == null)
            return false;
		// Both dates are truncated to midnight, so only a different day counts: an initial 5th and
		// a picked 6th returns true, while the same day returns false.
		if(initialDate.before(newDate) || initialDate.after(newDate))
			return true;
		else
		    return false;
	}

	private Calendar getSelectedDate() 
	{
	    Calendar calendar = Calendar.getInstance();
	    if(datePicker == null) 
	    {
	        calendar = getDefaultDate();
	    } 
	    else
	    {
	        datePicker.requestFocus();
	        calendar.set(Calendar.YEAR, datePicker.getYear());
	        calendar.set(Calendar.MONTH, datePicker.getMonth());
	        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
	        calendar.set(Calendar.HOUR_OF_DAY, 0);
	        calendar.set(Calendar.MINUTE, 0);  
	        calendar.set(Calendar.SECOND, 0);  
	        calendar.set(Calendar.MILLISECOND, 0);  
	    }
	    return calendar;  
	}  

	private Calendar getDefaultDate()
	{
		Calendar c = Calendar.getInstance();
		// Zero means no time was stored, so today is used; otherwise the stored day is used, with
		// 14:30 on a day becoming 00:00:00.000 of that day.
		if(PlaybackState.timeMillis != 0){
			c.setTimeInMillis(PlaybackState.timeMillis); 
		}
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);  
	    c.set(Calendar.SECOND, 0);  
	    c.set(Calendar.MILLISECOND, 0);  
	    return c;
	}  

	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
	}

}
