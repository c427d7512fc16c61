/*
 * Lets the user choose how a new card channel records entries (one-key, number with a unit, or
 * picture), each confirmed through a dialog, or open a preview channel for a mode. Channel name
 * and category arrive in the fragment arguments at creation and are kept in fields. A confirmed
 * choice calls doTransaction, which packs them with a mode code into a Bundle for the hosting
 * CreateNewChannelActivity. The number mode builds its own input dialog whose cancel and send
 * buttons also route to onClick, so mDialog and mUnitEt are set there before those two cases can
 * run.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.ToastUtil;

public class ChooseNewCardChannelModeFragment extends BaseFragment implements
		View.OnClickListener {

	private View mOneKeyBtn;
	/**
	 * Copied from the arguments in onCreateView and written back into the outgoing Bundle by
	 * doTransaction, together with mCate.
	 */
	private String mChannelName;
	private String mCate;
	/**
	 * Number-mode input dialog, rebuilt on every tap of the number option; the cancel and send
	 * cases read it along with mUnitEt.
	 */
	private Dialog mDialog;
	private View mDlgContentView;
	private EditText mUnitEt;

	private View mOneKeyPreviewV;

	private View mNumberBtn;

	private View mNumberPreviewV;

	private View mPicBtn;

	private View mPicPreviewV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = getLayoutInflater().inflate(
				R.layout.fragment_choose_new_card_channel_mode, null);
		// Without arguments both fields stay null and are later put into the Bundle as null.
		if (getArguments() != null) {
			mChannelName = getArguments().getString("channel_name");
			mCate = getArguments().getString("cate");
		}
		initUI(contentView);
		return contentView;
	}

	private void initUI(View contentView) {
		mOneKeyBtn = contentView.findViewById(R.id.one_key_punch_ll);
		mOneKeyBtn.setOnClickListener(this);
		mOneKeyPreviewV = contentView.findViewById(R.id.one_key_preview_ll);
		mOneKeyPreviewV.setOnClickListener(this);

		mNumberBtn = contentView.findViewById(R.id.number_punch_ll);
		mNumberBtn.setOnClickListener(this);
		mNumberPreviewV = contentView.findViewById(R.id.number_preview_ll);
		mNumberPreviewV.setOnClickListener(this);

		mPicBtn = contentView.findViewById(R.id.picture_punch_ll);
		mPicBtn.setOnClickListener(this);
		mPicPreviewV = contentView.findViewById(R.id.picture_preview_ll);
		mPicPreviewV.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		// One listener serves both the fragment's own views and the buttons inside the number
		// dialog, so the cases cover ids from two layouts.
		switch (v.getId()) {
			case R.id.one_key_punch_ll:
				// One-key mode needs no input; confirming sends mode code "0" with no unit.
				DialogUtils.showDialog(getActivity(),
						getString(R.string.dialog_create_one_key_punch_title),
						null, new DialogUtils.DialogButton[] { new DialogUtils.DialogButton() {
							@Override
							public String getTitle() {
								return getString(R.string.dialog_title_confirm_ok);
							}

							@Override
							public void onClick(Dialog dialog) {
								doTransaction("0");
							}
						} });
				break;
			case R.id.btn_cancel:
				// The dialog is dismissed only while its owner activity is alive, but the keyboard
				// is hidden whenever that activity exists, even if it is finishing.
				if (mDialog != null && mDialog.isShowing()) {
					Activity ownerActivity = mDialog.getOwnerActivity();
					if (ownerActivity != null && !ownerActivity.isFinishing()) {
						mDialog.dismiss();
					}
					if (ownerActivity != null && mUnitEt != null) {
						InputMethodUtils.hideInputMethod(ownerActivity,
								mUnitEt);
					}
				}
				break;
			case R.id.btn_send:
				// Empty input is caught here and gets its own toast. Nonempty input then meets the
				// format check, so "kg" passes while "k g" or "1,2" shows the format toast and
				// leaves the dialog open.
				if (mUnitEt != null && !TextUtils.isEmpty(mUnitEt.getText())) {
					String unit = mUnitEt.getText().toString();
					// unit: 1 to 5 characters, no commas or whitespace
					if (!unit.matches("^[^\\,\\s]{1,5}$")) {
						ToastUtil.showToast(getActivity(),
								R.string.toast_number_punch_unit_format_error,
								Toast.LENGTH_SHORT);
						break;
					}
					if (mDialog != null && mDialog.isShowing()) {
						Activity ownerActivity = mDialog.getOwnerActivity();
						if (ownerActivity != null
								&& !ownerActivity.isFinishing()) {
							mDialog.dismiss();
						}
						if (ownerActivity != null) {
							InputMethodUtils.hideInputMethod(ownerActivity);
						}
					}
					// Example: a unit of "km" reaches doTransaction as mode "1" with unit "km".
					doTransaction("1", mUnitEt.getText().toString());
				} else {
					ToastUtil.showToast(getActivity(),
							R.string.toast_number_punch_unit_empty,
							Toast.LENGTH_SHORT);
				}
				break;
			case R.id.number_punch_ll:
				mDlgContentView = getLayoutInflater().inflate(
						R.layout.dialog_punch_card_input, null);
				mDialog = DialogUtils.createCustomDialog(getActivity(),
						mDlgContentView);
				mDialog.setOwnerActivity(getActivity());
				((TextView) mDlgContentView.findViewById(R.id.dialog_title_tv))
						.setText(R.string.dialog_create_number_punch_title);
				mUnitEt = ((EditText) mDlgContentView
						.findViewById(R.id.input_et));
				mUnitEt.setHint(R.string.dialog_number_punch_hint);
				// Caps typed input at 5 characters, matching the upper bound of the send-time
				// check.
				mUnitEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						5) });
				Button cancelBtn = ((Button) mDlgContentView
						.findViewById(R.id.btn_cancel));
				cancelBtn.setOnClickListener(this);

				Button commitBtn = ((Button) mDlgContentView
						.findViewById(R.id.btn_send));
				commitBtn.setOnClickListener(this);

				// The dialog is shown only if the activity set as owner is present and not
				// finishing.
				if (mDialog.getOwnerActivity() != null
						&& !mDialog.getOwnerActivity().isFinishing()) {
					mDialog.show();
				}
				break;
			case R.id.picture_punch_ll:
				// Picture mode, like one-key, sends no unit, here with mode code "2".
				DialogUtils.showDialog(getActivity(),
						getString(R.string.dialog_create_picture_punch_title),
						null, new DialogUtils.DialogButton[] { new DialogUtils.DialogButton() {
							@Override
							public String getTitle() {
								return getString(R.string.dialog_title_confirm_ok);
							}

							@Override
							public void onClick(Dialog dialog) {
								doTransaction("2");
							}
						} });
				break;
			// preview buttons open an example channel of each mode
			case R.id.one_key_preview_ll:
				if (getActivity() != null) {
					Intent i = new Intent(getActivity(),
							ChannelInfoActivity.class);
					i.putExtra("channel_id", 1143517L);
					startActivity(i);
				}
				break;
			case R.id.number_preview_ll:
				if (getActivity() != null) {
					Intent i = new Intent(getActivity(),
							ChannelInfoActivity.class);
					i.putExtra("channel_id", 1143516L);
					startActivity(i);
				}
				break;
			case R.id.picture_preview_ll:
				if (getActivity() != null) {
					Intent i = new Intent(getActivity(),
							ChannelInfoActivity.class);
					i.putExtra("channel_id", 1143545L);
					startActivity(i);
				}
				break;
		}

	}

	/**
	 * Unitless variant; passing null makes the other overload drop any unit key.
	 */
	private void doTransaction(String mode) {
		doTransaction(mode, null);
	}

	/**
	 * The host activity must be CreateNewChannelActivity; any other host fails the cast with
	 * ClassCastException.
	 */
	private void doTransaction(String mode, String unit) {
		// When arguments exist, that same Bundle is filled in, so these entries are added on top
		// of whatever the caller passed.
		Bundle data = getArguments();
		if (data == null) {
			data = new Bundle();
		}
		data.putString("channel_name", mChannelName);
		data.putString("cate", mCate);
		data.putString("mode", mode);
		// Removing the key on empty keeps a unit left over in the arguments from travelling with
		// mode "0" or "2".
		if (!TextUtils.isEmpty(unit)) {
			data.putString("unit", unit);
		} else {
			data.remove("unit");
		}
		((CreateNewChannelActivity) getActivity()).doTransaction(CreateNewChannelActivity.STATE_CREATE_NEW_CHANNEL, data);
	}

}
