/*
 * Shows a scrollable text dump of the beacon diagnostic state and refreshes it whenever a local
 * diagnostic broadcast arrives. The layout is built in code in onCreate, which fills the text once
 * and then registers a receiver whose every callback re-reads the saved state through updateDiag;
 * onDestroy unregisters that same receiver.
 */
package fr.zenrevan.ibeacon.platform.diagnostic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;

public class DiagnosticActivity extends Activity {
	private TextView			diag;
	private BroadcastReceiver	diagReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.TOP);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.setTitle("RSiBeacon platform diagnostic");
        
        // Creating the diagnostic text view
        ScrollView sView = new ScrollView(this);
        this.diag = new TextView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        sView.addView(this.diag, params);
        linearLayout.addView(sView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(linearLayout, layoutParams);

        // Fills the text before the receiver exists, so the screen is not blank until the first
        // broadcast arrives.
        this.updateDiag();
        
        // add broadcast listener for any diagnosticUpdate
        this.diagReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateDiag();
            }
        };
        // Listens only for the in-process local broadcast sent after the diagnostic state is
        // saved; the same receiver reference must reach unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.diagReceiver, new IntentFilter(RSiBeaconManager.DIAGNOSTIC_BROADCAST));
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.diagReceiver);
		super.onDestroy();
	}
	
	public void updateDiag() {
		
		// Loads a fresh copy from shared preferences on each call instead of keeping one, so the
		// text shows whatever was last committed by the service side.
		RSiBeaconDiagnosticControler diagnosticControler = RSiBeaconDiagnosticControler.getFromLocalDefault(this);
		String value = diagnosticControler.echo();
		this.diag.setText(value);
	}
}
