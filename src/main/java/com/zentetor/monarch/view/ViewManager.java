package com.zentetor.monarch.view;

import android.os.Bundle;
import android.view.View;

/**
 * Describes view object handling it's own behavior and state
 */
public interface ViewManager {

	void load(View root, Bundle savedInstanceState);

	void onSaveInstanceState(Bundle outstate);

	void onDestroy();

	void onStop();

	void onStart();

	/**
	 * Returns true when the back press was consumed.
	 */
	boolean onBackPressed();
}
