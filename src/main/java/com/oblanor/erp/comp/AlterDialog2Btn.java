/*
 * Builds and immediately shows a two-button confirmation dialog whose window content is replaced
 * by a custom layout. Subclasses supply onOk and may override onCancel, and each button runs its
 * callback before dismissing the dialog.
 */
package com.oblanor.erp.comp;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblanor.erp.R;

public abstract class AlterDialog2Btn extends AlertDialog.Builder {
	public AlterDialog2Btn(Context context) {
		super(context);
	}
	public AlterDialog2Btn(Context context, String ok, String cancel, String ct)  {
		super(context);

		this.setCustomTitle(null);

		// show() is called inside the constructor, so the dialog is on screen as soon as an
		// instance is created; the view lookups below run against the shown window after its
		// content is set.
		final AlertDialog dialog = this.show();
		dialog.getWindow().setContentView(R.layout.alter_dialog_info);

		final Button btn_ok = (Button)dialog.findViewById(R.id.btn_ok);
		// A null label or content text keeps whatever text the layout defines.
		if (ok != null) {
			btn_ok.setText(ok);
		}
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onOk();
				dialog.dismiss();
			}
		});

		final Button btn_cancel = (Button)dialog.findViewById(R.id.btn_cancel);
		if (cancel != null) {
			btn_cancel.setText(cancel);
		}
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onCancel();
				dialog.dismiss();
			}
		});
		if (ct != null) {
			TextView content = (TextView)dialog.findViewById(R.id.content);
			content.setText(ct);
		}
    };
	public abstract void onOk();
	public void onCancel() {};
}
