/*
 * Shows formatted tips one at a time, with next and previous buttons. A checkbox saves the time
 * when tips were turned off, and the box reads as checked for thirty days after that time.
 */
package com.evnerel.socialadstool;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evnerel.socialadstool.db.SATDbManager;

import java.util.Calendar;

public class TipsScreen extends Activity {
	
	private SATDbManager dbManager;
	/**
	 * 30 days is 2,592,000,000 ms. That exceeds the int range, so the L suffix keeps the product
	 * in long arithmetic.
	 */
	static final long monthInterval = 30L * 24 * 60 * 60 * 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.tips);
	   
	   CheckBox doNotShow = (CheckBox)findViewById(R.id.showOnStartup);
	   
	   final SharedPreferences mPrefs = getSharedPreferences("tips", 0);
	   long disableFromPrefs = mPrefs.getLong("disabled", 0);
	   long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
	   // Checked only if the stored time is under thirty days old; the default 0 is far in the
	   // past, so the box starts unchecked.
	   doNotShow.setChecked(currentTimeInMillis - disableFromPrefs < monthInterval);
	   doNotShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking stores 0, so the saved time falls outside the thirty-day window.
				long disableTime = 0;
				if (isChecked) {
					disableTime = Calendar.getInstance().getTimeInMillis();
				}
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putLong("disabled", disableTime);
				editor.commit();
			}
	   });
	   dbManager = new SATDbManager(getApplicationContext());
	   
	   final TextView tip = (TextView)findViewById(R.id.tipsText);
	   // Tip text is HTML, rendered to styled text before display.
	   tip.setText(Html.fromHtml(dbManager.getNextTip(dbManager.currentTipId)));
	   // Links are added again after each setText, because setting new text replaces the earlier
	   // link spans.
	   Linkify.addLinks(tip, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	   Button nextBtn = (Button)findViewById(R.id.tipsNext);
	   nextBtn.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   tip.setText(Html.fromHtml(dbManager.getNextTip(dbManager.currentTipId)));
        	   Linkify.addLinks(tip, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
           }
       });
	   Button prevBtn = (Button)findViewById(R.id.tipsPrevious);
	   prevBtn.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   tip.setText(Html.fromHtml(dbManager.getPrevTip(dbManager.currentTipId)));
        	   Linkify.addLinks(tip, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
           }
       });
	   Button closeBtn = (Button)findViewById(R.id.tipsClose);
	   closeBtn.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   finish();
           }
       });
	}
}
