/*
 * Shows a static screen with a title in a custom font loaded from assets. Each time the screen
 * resumes, it reports the app install through the Facebook SDK. Its one button closes the screen.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.zalvitix.constant.Constant;

import com.facebook.Settings;

public class Coming_Soon_Activity extends Activity
{
	private TextView title;
	private Button main_menu;
	private Typeface typeface1;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.coming_soon_xml);
		title=(TextView) findViewById(R.id.epi_pur_title);
		main_menu=(Button) findViewById(R.id.main_menu);
		
		// The font is loaded once per creation, but it is applied in onResume. This works because
		// onResume always runs after onCreate, so the field is already set.
		typeface1 = Typeface.createFromAsset(getAssets(),
				"fonts/coalition_v2.ttf");
		
		main_menu	.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					finish();						
				}
			});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), Constant.FACEBOOK_APPID);
		title.setTypeface(typeface1);
		
	}
}
