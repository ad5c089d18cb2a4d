/*
 * Debug screen where a user types an IPv4 address as four separate fields plus a port, then hands
 * the result back to the activity that opened it. The layout is inflated into the base activity's
 * content area. The add button builds the address and returns it through setResult as the "ip" and
 * "port" extras before the screen closes, so the caller must have started this screen for a
 * result.
 */
package com.fenmevik.remote.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenmevik.remote.BaseActivity;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StringUtils;

import java.util.ArrayList;

public class AddActivity extends BaseActivity {
	@Override
	protected void onCreateContentView(LayoutInflater inflater, ViewGroup contentParent,
			int contentId) {
		inflater.inflate(R.layout.act_add, contentParent, true);
		
		final EditText ip1Field = findViewById(R.id.edt_ip1);
		final EditText ip2Field = findViewById(R.id.edt_ip2);
		final EditText ip3Field = findViewById(R.id.edt_ip3);
		final EditText ip4Field = findViewById(R.id.edt_ip4);
		final EditText portField = findViewById(R.id.edt_port);
		
		ip3Field.requestFocus();
		
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String ip1 = ip1Field.getText().toString();
				String ip2 = ip2Field.getText().toString();
				String ip3 = ip3Field.getText().toString();
				String ip4 = ip4Field.getText().toString();
				
				String ip = ip1+"."+ip2+"."+ip3+"."+ip4;
				// 16000 is the fallback passed to parseInt with the port text.
				int port = StringUtils.parseInt(portField.getText().toString(), 16000);
				
				Intent data = new Intent();
				data.putExtra("ip", ip);
				data.putExtra("port", port);
				setResult(RESULT_OK, data);

				finish();
			}
		});
	}

	@Override
	protected boolean enableAdBanner() {
		return false;
	}

	@Override
	protected ArrayList<ActionMenu> getActionMenus() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("[DEBUG] IP로 추가");
	}
}
