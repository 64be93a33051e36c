/*
 * Takes the data URI that launched this activity and saves it to the private preferences file
 * "PREF_NAME": with a companyname query parameter, the "ac" and "companyname" values are saved;
 * otherwise the whole URI string becomes Access_URL. It then opens MainActivity and closes itself.
 */
package com.elbelio.jobcanth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SchemeActivity extends Activity {

	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The launching intent must carry a data URI, since the next line uses it right away.
		Uri uri = getIntent().getData();
		Log.d("jobcan", uri.toString());

		if (uri.getQueryParameter("companyname") != null) {
			Log.d("jobcan", "Data : " + uri);

			String companyname = uri.getQueryParameter("companyname");
			String ac_token = uri.getQueryParameter("ac");
			Log.d("jobcan", "companyname : " + companyname);
			Log.d("jobcan", "AccessLink : " + ac_token);

			prefs = this.getSharedPreferences(
					"PREF_NAME", Activity.MODE_PRIVATE);
			editor = prefs.edit();
			editor.putString("Access_URL", ac_token);
			editor.putString("Company_Name", companyname);
			// commit() writes synchronously, so the values are saved before MainActivity starts.
			editor.commit();

			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);

		} else {
			Log.i("Check", "Data : " + uri);

			prefs = this.getSharedPreferences(
					"PREF_NAME", Activity.MODE_PRIVATE);
			editor = prefs.edit();
			// Company_Name is left as it was, so any earlier value remains.
			editor.putString("Access_URL", uri.toString());
			editor.commit();

			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
		}
		finish();
	}

}
