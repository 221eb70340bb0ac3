/*
 * Asks for an integer in [min, max], prefilled with current, and accepts it only when the confirm
 * check finds it in range; getInputNumber() then returns it, and otherwise returns -1. While the
 * user types, a text watcher replaces values above max with max if neither bound is -1. So -1 for
 * either bound turns live clamping off but not the confirm check. The confirm listener reads
 * numEditor, which is assigned later in onCreate but before any click can arrive.
 */
package com.hp.android.tanggang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hp.android.tanggang.R;
import com.ta.utdid2.android.utils.StringUtils;

public class InputDialog extends Dialog {

	private static int theme = R.style.Translucent_dialog;
	private int num;
	private EditText numEditor;
	private int min;
	private int max;
	private int current;
	private RelativeLayout confirm_btn;

	/**
	 * Set only by a valid confirm and never cleared afterwards, so a caller can tell "no entry"
	 * from an entry of 0.
	 */
	private boolean isNumSet = false;

	public InputDialog(Context context, int min, int max, int current) {
		super(context, theme);
		this.min = min;
		this.max = max;
		this.current = current;
		isNumSet = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_input);

		confirm_btn = (RelativeLayout) findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String cnt = numEditor.getEditableText().toString();

				// Cleared first, so a rejected attempt leaves num at 0; getInputNumber ignores num
				// unless isNumSet is true.
				num = 0;
				if (StringUtils.isEmpty(cnt)) {
					Toast.makeText(getContext(), "输入不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Text beyond the int range is reported as out of range.
					try {
						num = Integer.parseInt(cnt);
					} catch (NumberFormatException e) {
						Toast.makeText(getContext(), "输入不在范围之内",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Both bounds are inclusive: with min 1 and max 99, the values 0 and 100 are
					// rejected while 1 and 99 are accepted.
					if (num > max || num < min) {
						Toast.makeText(getContext(), "输入不在范围之内",
								Toast.LENGTH_SHORT).show();
					} else {
						isNumSet = true;
						dismiss();
					}
				}
			}
		});

		numEditor = (EditText) findViewById(R.id.editText1);

		numEditor.setText(String.valueOf(current));
		// Puts the cursor at the end of the prefilled text, for example after both digits of "12".
		numEditor.setSelection(String.valueOf(current).length());
		numEditor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Acts only when the edit starts at index 2 or later and both bounds are set; text
				// that does not parse as an int is left untouched.
				if (start > 1 && min != -1 && max != -1) {
					int num;
					try {
						num = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
						return;
					}
					if (num > max) {
						String s1 = String.valueOf(max);
						numEditor.setText(s1);
					} else if (num < min) {
						String.valueOf(min);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text that fails to parse leaves markVal at 0, so it is never clamped here. For
				// example, with max 50, typing 75 shows the limit toast and replaces the text with
				// 50; that setText runs this watcher again, which now sees 50 and stops.
				if (s != null && !s.equals("") && min != -1 && max != -1) {
					int markVal = 0;
					try {
						markVal = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
					}

					if (markVal > max) {
						Toast.makeText(getContext(), "数量最大不能超过" + max,
								Toast.LENGTH_SHORT).show();
						numEditor.setText(String.valueOf(max));
					}
				}
			}
		});
	}

	public int getInputNumber() {
		return isNumSet ? num : -1;
	}

}
