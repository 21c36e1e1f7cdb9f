/*
 * Hosts the library screen by placing one LibraryFragment straight into the window's content view,
 * with the action bar's up arrow leading back to the main screen.
 */
package com.zentetor.monarch.ui.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zentetor.monarch.app.BaseActivity;
import com.zentetor.monarch.ui.MainActivity;

/**
 * Library activity
 */
public class LibraryActivity extends BaseActivity {

	//
	// Life cycle
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Added only on a fresh start, because after recreation the fragment manager restores the
		// existing fragment and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(), new LibraryFragment()).commit();
		}
	}

	//
	// Fragment replacement
	//

	@Override
	protected int getFragmentContainerId() {
		return android.R.id.content;
	}

	//
	// Menu
	//

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onHomeSelected();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void onHomeSelected() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes activities above an existing MainActivity rather than pushing a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
