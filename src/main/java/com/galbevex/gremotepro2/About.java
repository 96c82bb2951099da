/*
 * Shows a full-screen about screen with no title bar. It fills the version label with a fixed
 * string. Tapping the back label closes the activity, and tapping the changelog label shows a
 * Changelog that takes this activity as its context.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class About extends Activity {

	TextView BackButton;
	TextView ChangelogButton;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android only accepts window feature
		// requests before any content is added and throws afterwards.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		setContentView(R.layout.about);

		TextView VersionLabel = (TextView)findViewById(R.id.id_lab_version);
		VersionLabel.setText("GRemotePro v1.6.3.10");
		
		BackButton = (TextView)findViewById(R.id.id_about_back);
		BackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				About.this.finish();
			}
		});

		ChangelogButton = (TextView)findViewById(R.id.id_about_changelog);
		ChangelogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Changelog changelog = new Changelog(About.this);
				changelog.show();
			}
		});

	}
}
