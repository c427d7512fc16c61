/*
 * Shows the replies attached to one target, given as a type and an id, and lets the user post,
 * answer, delete or report replies. The target comes from intent extras or from URI query
 * parameters. One shared GET protocol is pointed at the first page and shows cached data at once,
 * then refreshes if the cache is not fresh. Pull-to-refresh goes back to the first page and marks
 * the request "initial", while load-more follows the server's "next" link; both end in
 * updateListView. After a successful post or delete, the list reloads and an EventBus event is fed
 * fresh reply data for the sense.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ReplyAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ReplyDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.ReportUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class ReplyListActivity extends BaseActivity implements SwipeRefreshBase.OnRefreshListener,
		SwipeRefreshBase.OnLoadMoreListener, ReplyAdapter.ReplyAdapterListener{
	private static final String TAG = ReplyListActivity.class.getSimpleName();

	public static final String TARGET_TYPE_SENSE = "sense";

	private SwipeRefreshListView mSwipeLv;
	private ReplyAdapter mAdapter;
	private View mEmptyView;
	EditText mSendEt;
	TextView mSendTv;

	/**
	 * These keys name the intent extras and, in parseArgument, the URI query parameters too.
	 */
	private static final String EXTRA_TARGET_TYPE = "target_type";
	private static final String EXTRA_TARGET_ID = "target_id";
	private static final String EXTRA_TARGET_START_REPLY = "start_reply";

	Handler mHandler;
	/**
	 * When not null, the user is answering another reply, and this text leads the input box;
	 * mReplyToId holds that reply's id, with 0 meaning no reply is being answered.
	 */
	String mReplyPrefix;
	long mReplyToId;

	private String mTargetType;
	private long mTargetId;
	private boolean mIsShowKeyboard = false;

	/**
	 * Holds the last posted scroll runnable weakly, so that a newer scroll request can remove it
	 * before it runs.
	 */
	WeakReference<Runnable> postRunnable = null;

	/**
	 * Removes any earlier runnable still queued on the list view, then posts r at once when time
	 * is 0, or else after time ms. A null r only cancels, so only the latest scroll request in
	 * updateListView takes effect.
	 */
	void postInViewAndCancelPrevious(Runnable r, int time) {
		// remove old postRunnable
		if (postRunnable != null) {
			Runnable sr = postRunnable.get();
			if (sr != null) {
				mSwipeLv.getRefreshableView().removeCallbacks(sr);
			}
		}
		if (r != null) {
			// add the new one
			postRunnable = new WeakReference<Runnable>(r);
			if (time == 0) {
				mSwipeLv.getRefreshableView().post(r);
			} else {
				mSwipeLv.getRefreshableView().postDelayed(r, time);
			}
		}
	}

	/**
	 * Returns without starting anything for a null context or an id of 0 or below. The id goes in
	 * as an int extra, which parseArgument reads with getIntExtra.
	 */
	public static void startSenseReply(Context context, int senseId, boolean needShowKeyboard) {
		if (context == null || senseId <= 0) {
			return;
		}
		Intent intent = new Intent(context, ReplyListActivity.class);
		intent.putExtra(EXTRA_TARGET_TYPE, TARGET_TYPE_SENSE);
		intent.putExtra(EXTRA_TARGET_ID, senseId);
		intent.putExtra(EXTRA_TARGET_START_REPLY, needShowKeyboard);
		context.startActivity(intent);
	}

	/**
	 * The URL is left empty here because initView and onRefresh set urlTemplate and urlArgs before
	 * any request is made.
	 */
	private HttpAPI.Protocol<ReplyDto.ReplyResultsDto> mReplyListProtocol = mHttp
			.withCacheControl(86400000)
			.createGetDTOProtocol("",// the last part of the URL
 ReplyDto.ReplyResultsDto.class,
					new HttpAPI.Listener<ReplyDto.ReplyResultsDto>() {

						@Override
						public void onSuccess(ReplyDto.ReplyResultsDto result, String message) {
							super.onSuccess(result, message);
							// Only requests started by onRefresh carry the "initial" marker, so
							// other responses append to the list instead of replacing it.
							updateListView("initial".equals(state.customValue), 0);
						}

						@Override
						public void onDone() {
							super.onDone();
							// Stops the pull-to-refresh indicator once the request is done.
							mSwipeLv.setRefreshing(false);
						}
					});

	// Activity
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_list);
		parseArgument();
		initView();
		// This runs after initView because showKeyboard needs mSendEt.
		if(mIsShowKeyboard) {
			showKeyboard();
		}
	}
	
	private void parseArgument() {
		Uri uri = getIntent().getData();
		if (uri == null) {
			mTargetType = getIntent().getStringExtra(EXTRA_TARGET_TYPE);
			mTargetId = getIntent().getIntExtra(EXTRA_TARGET_ID, 0);
			mIsShowKeyboard = getIntent().getBooleanExtra(EXTRA_TARGET_START_REPLY, false);
		} else {
			// For a URI, Integer.parseInt throws NumberFormatException on a missing or non-numeric
			// target_id, which leaves the id at 0.
			mTargetType = uri.getQueryParameter(EXTRA_TARGET_TYPE);
			try {
				mTargetId = Integer.parseInt(uri.getQueryParameter(EXTRA_TARGET_ID));
			} catch (NumberFormatException e) {
				mTargetId = 0;
			}
			String startReply = uri.getQueryParameter(EXTRA_TARGET_START_REPLY);
			// Only "1" or "true", in any case, turn the keyboard on. For example "TRUE" does, but
			// "yes" does not.
			if ("1".equalsIgnoreCase(startReply) || "true".equalsIgnoreCase(startReply)) {
				mIsShowKeyboard = true;
			}
		}
		// A missing type or an id of 0 ends the activity.
		if (StringUtils.isEmpty(mTargetType) || mTargetId == 0) {
			finish();
			return;
		}
	}

	private void initView() {
		mHandler = new Handler();

		mEmptyView = findViewById(R.id.empty_view);
		mSendEt = (EditText)findViewById(R.id.send_et);
		mSendTv = (TextView)findViewById(R.id.send_button_tv);
		mSendEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// If the text is shorter than the prefix, the user has deleted into it, so reply
				// mode is dropped completely. For a 12-character prefix, one backspace leaves 11
				// characters, which is less than 12. The setText("") call fires this watcher again
				// with the prefix now null, which sets the button back to its normal color.
				if(mReplyPrefix != null && mSendEt.getText().length() < mReplyPrefix.length()) {
					// delete reply prefix
					mReplyPrefix = null;
					mReplyToId = 0;
					mSendEt.setText("");
				} else {					
					if (!TextUtils.isEmpty(mSendEt.getText().toString())) {
						mSendTv.setTextColor(getResources().getColor(R.color.text_blue));
					} else {
						mSendTv.setTextColor(getResources().getColor(R.color.send_btn_normal));
					}
				}
			}
		});
		mSendTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				sendReply(mSendEt.getText().toString());
			}
		});

		mAdapter = new ReplyAdapter(this);
		mSwipeLv = (SwipeRefreshListView)findViewById(R.id.swipe_lv);
		mSwipeLv.setRefreshing(false);
		mSwipeLv.setOnRefreshListener(this);
		mSwipeLv.setSwipeRefreshEnabled(true, true);
		mSwipeLv.setLoadMorePosition(true);
		mSwipeLv.setHasLoadMore(true);
		mSwipeLv.setOnLoadMoreListener(this);

		mSwipeLv.getRefreshableView().setAdapter(mAdapter);

		// With type "sense" and id 42, this gives the first page, "/replies/sense/42".
		mReplyListProtocol.urlTemplate = "/replies/%s/%s";
		mReplyListProtocol.urlArgs = new Object[] {mTargetType, mTargetId};
		// Cached replies are shown at once, and the scroll to the bottom waits 50 ms.
		if (mReplyListProtocol.loadCacheIfExists()) {
			updateListView(true, 50);
		}
		// When the cache is missing or stale, a refresh is started, and onRefresh then requests
		// the first page.
		if (!mReplyListProtocol.isDataFreshEnough()) {
			mSwipeLv.doRefreshing(10);
		}
	}
	
	public void onChooseBody (final ReplyDto reply) {
		// Takes the author id from the nested user when there is one, or else from user_id.
		// Tapping one's own reply does nothing.
		long replyUserId = 0;
		if (reply.user != null) {
			replyUserId = reply.user.getUserId();
		} else {
			replyUserId = reply.user_id;
		}
		if (replyUserId != LocalUserInfoUtils.getUserID()) {
			
		} else {
			return;
		}
		mReplyToId = reply.id;
		mReplyPrefix = String.format("回复 \u2063%s\u2063: ", reply.user == null ? "" : reply.user.username == null ? "" : reply.user.username);
		
		mSendEt.setText(mReplyPrefix);
		final long replyIdToChoose = reply.id;
		// Two chained 20 ms posts: the first shows the keyboard, and the second then scrolls the
		// list to the chosen reply.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				showKeyboard();				
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Searches from the last item backward and selects the match nearest the
						// bottom.
						for(int i = mAdapter.getCount() - 1; i > -1; i--) {
							final ReplyDto data = (ReplyDto)mAdapter.getItem(i);
							if(data != null && data.id == replyIdToChoose) {
								mSwipeLv.getRefreshableView().setSelection(i);
								break;
							}
						}
					}
				}, 20);				
			}
		}, 20);
	}
	
	void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mSendEt.requestFocus();
		// If showSoftInput reports failure, the soft input is toggled instead. The cursor then
		// moves to the end, so typing goes after any prefix.
		if (!imm.showSoftInput(mSendEt, InputMethodManager.SHOW_FORCED)) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		mSendEt.setSelection(mSendEt.getText().length());
	}
	
	void sendReply(String content) {
		// Text that is empty or only whitespace is rejected with a toast.
		if (content.trim().length() == 0) {
			Toast.makeText(getActivity(), "请输入评论内容", Toast.LENGTH_LONG).show();
			return;
		}
		if (mReplyPrefix != null) {
			// In reply mode, the part after the prefix must also have content. The prefix followed
			// by spaces is rejected, but the full text, prefix included, is what gets sent.
			String replyContent = content.length() < mReplyPrefix.length() ? "" : content.substring(mReplyPrefix.length());
			if (replyContent.trim().length() == 0) {
				Toast.makeText(getActivity(), "请输入回复内容", Toast.LENGTH_LONG).show();
				return;
			}
		}
		Map<String, String> params = HttpAPI.map("target_type",
				mTargetType, "target_id", "" + mTargetId, "content", content);
		// reply_to_id is sent only when the user is answering a reply.
		if (mReplyToId != 0) {
			params.put("reply_to_id", "" + mReplyToId);
		}

		InputMethodUtils.hideInputMethod(getActivity(), mSendEt);
		
		mHttp.postDTOBlocking("/reply/create", params, BaseDto.class, new HttpAPI.Listener<BaseDto>(){
			@Override
			public void onSuccess(BaseDto result, String message) {
				// On success, the input and reply state are cleared and the list reloads from the
				// first page.
				super.onSuccess(result, StringUtils.isEmpty(message) ? "评论发表成功" : message);				
				mSendEt.setText("");
				mReplyPrefix = null;
				mReplyToId = 0;
				mSwipeLv.doRefreshing(10);
				// sense reply changed, notify to sense list.
				notifySenseReplyChanged(mTargetId);
			}
		});
	}

	private void notifySenseReplyChanged(long senseId) {
		// Fetches the sense by id and posts an event whose handler copies its recent_replies and
		// replies into each sense object that the listeners pass in.
		mHttp.getDTO(String.format("/sense/%s", senseId), ChannelSenseDto.class, new HttpAPI.Listener<ChannelSenseDto>() {
			@Override
			public void onSuccess(final ChannelSenseDto result, String message) {
				EventBus.getDefault().post(new CommonSenseViewCreator.SenseListShouldRefreshEvent(Long.parseLong(result.id), new CommonSenseViewCreator.SenseListShouldRefreshEvent.SenseHandler() {
					@Override
					public void handleSense(ChannelSenseDto sense) {
						sense.recent_replies = result.recent_replies;
						sense.replies = result.replies;
					}
				}));
			}
		});
	}

	private void updateListView(boolean initial, int delay) {
		// Replies from blacklisted users are filtered out, and null is passed when the protocol
		// has no data yet.
		List<ReplyDto> replies = BlackListUtils.filterBlackUserReplies(SameApplication.sameApp, mReplyListProtocol.getData() != null ? mReplyListProtocol.getData().results : null);
		if (initial) {
			// The empty view is updated only on an initial load; appended pages leave it as it is.
			mEmptyView.setVisibility(replies.size() == 0 ? View.VISIBLE : View.GONE);
		}
		if (replies.size() > 0) {
			final ListView lv = mSwipeLv.getRefreshableView();
			// This is captured before new items are added, so the view can keep the same distance
			// from the bottom. With 20 rows and the last visible at 19, it is 1; after 10 more
			// rows, newPosition is 30 - 1 = 29.
			final int lastVisiblePositionFromBottom = lv.getCount() - lv.getLastVisiblePosition();
			if (initial) {
				// An initial load replaces the list; any other load appends to it.
				mAdapter.replies.clear();
			}
			for(ReplyDto r : replies) {
				mAdapter.replies.add(r);
			}
			mAdapter.notifyDataSetChanged();
			if (initial) {
				mSwipeLv.clearLoadMoreStatus();
				postInViewAndCancelPrevious(new Runnable() {
					@Override
					public void run() {
						lv.setSelection(lv.getCount() - 1);
					}
				}, delay);
			} else {
				postInViewAndCancelPrevious(new Runnable() {
					@Override
					public void run() {
						int newPosition = lv.getCount() - lastVisiblePositionFromBottom;
						// Out-of-range positions are skipped, so setSelection never gets an
						// invalid index.
						if (newPosition >= 0 && newPosition < lv.getCount())
							lv.setSelection(newPosition);
					}
				}, 0);
			}
		} else {
			// An empty initial result clears the list and cancels any pending scroll.
			if (initial) {
				mAdapter.replies.clear();
				mAdapter.notifyDataSetChanged();
				mSwipeLv.clearLoadMoreStatus();
				postInViewAndCancelPrevious(null, 0);
			}
		}
		// Load-more stays on only while the server returns a non-empty "next" link.
		if (mReplyListProtocol.getData() != null && !TextUtils.isEmpty(mReplyListProtocol.getData().next)) {
			mSwipeLv.setHasLoadMore(true);
		} else {
			mSwipeLv.setHasLoadMore(false);
		}
	}

	@Override
	protected String getBaseTitle() {
		return "评论";
	}

	@Override
	public void onLoadMore() {
		if (mReplyListProtocol.getData() != null && StringUtils.isNotEmpty(mReplyListProtocol.getData().next)) {
			// Only the template changes; onRefresh restores the first-page template and its args.
			mReplyListProtocol.urlTemplate = mReplyListProtocol.getData().next;
			mReplyListProtocol.request();
		}
	}

	@Override
	public void onRefresh() {
		mReplyListProtocol.urlTemplate = "/replies/%s/%s";
		mReplyListProtocol.urlArgs = new Object[]{mTargetType, mTargetId};
		// Marks this request so that onSuccess treats it as a replacing load.
		mReplyListProtocol.request().customValue = "initial";
	}

	@Override
	public void onChooseDelete(final ReplyDto data) {
		// Deletes the reply with a blocking request, then reloads and refreshes the sense named by
		// the reply's own target_id.
		mHttp.requestDTO(Request.Method.DELETE, String.format("/reply/%s", data.id), null, BaseDto.class, HttpAPI.STYLE_BLOCKED, new HttpAPI.Listener<BaseDto>() {
			@Override
			public void onSuccess(BaseDto result, String message) {
				super.onSuccess(result, StringUtils.isEmpty(message) ? "评论删除成功" : message);
				mSwipeLv.doRefreshing(10);
				// sense reply changed, notify to sense list.
				notifySenseReplyChanged(data.target_id);
			}
		});
	}

	@Override
	public void onChooseReport(final ReplyDto data) {
		ReportUtils.getInstance().showReportDialog(this, mHttp, ReportUtils.REPORT_TYPE_REPLY, data.id);
	}
}
