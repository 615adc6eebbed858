/*
 * Shows the walkthrough screen by inflating its layout, and does nothing else.
 */
package com.lanbetor.antitheftalarm;

import android.app.Activity;
import android.os.Bundle;

public class WalkthroughActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkthrough);
	}
    
}
