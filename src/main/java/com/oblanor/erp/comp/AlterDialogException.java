/*
 * Builds and immediately shows a one-button message dialog on the given activity. It reuses
 * AlterDialog2Btn's window layout with the cancel button hidden, and the OK button dismisses it.
 */
package com.oblanor.erp.comp;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblanor.erp.R;

public class AlterDialogException extends AlertDialog.Builder {
	public AlterDialogException(Context context, String ct) {
		super(context);

		final AlertDialog dialog = this.show();
		dialog.getWindow().setContentView(R.layout.alter_dialog_info);

		Button btn_ok = (Button)dialog.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_cancel).setVisibility(View.GONE);

		TextView content = (TextView)dialog.findViewById(R.id.content);
		content.setText(ct);
	}
}
