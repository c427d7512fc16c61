/*
 * Lists the user's bound bank cards and lets them pick one for withdrawal, bind a new one, or
 * unbind one with a long press. The card list is reloaded from the server on every resume and
 * after every unbind attempt. The adapter supplies an extra row type for adding a card, and every
 * click handler checks the row type first.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortarix.android.R;
import com.nortarix.android.adapter.MyBankCardsAdapter;
import com.nortarix.android.bean.BankCardListDto;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.widget.RecyclerItemClickListener;

public class MyBankCardsActivity extends BaseActivity {
    private RecyclerView mCardsRv;
    private MyBankCardsAdapter mCardsAdapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyBankCardsActivity.class));
    }

    /**
     * The given intent is started as is. prepareIntent provides one aimed at this activity.
     */
    public static void startForResult(Activity context, int requestCode, Intent intent) {
        context.startActivityForResult(intent, requestCode);
    }

    public static Intent prepareIntent(Context context) {
        return new Intent(context, MyBankCardsActivity.class);
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_my_bank_cards);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bank_cards);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume brings in a card the user has just added in BindingBankCardActivity.
        mGetBankCardsProtocol.request();
    }

    private void initUI() {
        mCardsRv = (RecyclerView) findViewById(R.id.cards_rv);
        mCardsRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Starts with no data. Rows appear once mGetBankCardsProtocol delivers a card list.
        mCardsAdapter = new MyBankCardsAdapter(this, null);
        mCardsRv.setAdapter(mCardsAdapter);

        // 设置点击事件监听
        mCardsRv.addOnItemTouchListener(new RecyclerItemClickListener(mCardsRv,
                new RecyclerItemClickListener.SimpleOnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // The add-card row opens the binding screen and keeps this list open, so
                        // the reload in onResume picks up the new card on return.
                        if (mCardsAdapter.getItemViewType(position) == MyBankCardsAdapter.ITEM_TYPE_ADD_NEW_CARD) {
                            BindingBankCardActivity.start(getActivity());
                        } else {
                            // A selected card is handed to the withdrawal screen and this list
                            // closes, so back navigation from withdrawal skips the list.
                            WithdrawCashActivity.startWithBankCard(getActivity(), mCardsAdapter.getItem(position));
                            finish();
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Long presses on the add-card row are ignored, because it has no card to
                        // unbind.
                        if (mCardsAdapter.getItemViewType(position) != MyBankCardsAdapter.ITEM_TYPE_ADD_NEW_CARD) {
                            showUnbindingBankCardDialog(position);
                        }
                    }
                }
        ));
    }

    private void showUnbindingBankCardDialog(final int position) {
        final BankCardListDto.BankCardItemDto cardItemDto = mCardsAdapter.getItem(position);
        DialogUtils.showDialog(this, "是否解绑该银行卡？", null, new DialogUtils.DialogButton[]{
                new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return "解绑";
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        // The item was read when the dialog opened, so a list reload while it is
                        // open does not change which card is unbound.
                        mHttp.postEmptyDTOBlocking(String.format(":payment:/app/card.php?action=delete&id=%s", cardItemDto.id), null,
                                new HttpAPI.Listener<BaseDto>() {

                                    @Override
                                    public void onSuccess(BaseDto result, String message) {
                                        super.onSuccess(result, message);
                                    }

                                    @Override
                                    public void onFail(int status, String message) {
                                        super.onFail(status, message);
                                    }

                                    @Override
                                    public void onDone() {
                                        super.onDone();
                                        // The reload is placed in onDone rather than onSuccess, so
                                        // it is not tied to the unbind having succeeded.
                                        mGetBankCardsProtocol.request();
                                    }
                                });
                    }
                }
        });
    }

    /**
     * This field initializer can be declared after the methods because it is still assigned at
     * construction, before onCreate or onResume can call request().
     */
    private HttpAPI.Protocol<BankCardListDto> mGetBankCardsProtocol = mHttp.createGetDTOProtocol(
            ":payment:/app/card.php?action=mycard", BankCardListDto.class, new HttpAPI.Listener<BankCardListDto>() {
                @Override
                public void onSuccess(BankCardListDto result, String message) {
                    super.onSuccess(result, message);
                    // A null card list leaves the current rows unchanged. The adapter check covers
                    // a response arriving before initUI has created the adapter.
                    if (result.cards != null && mCardsAdapter != null) {
                        mCardsAdapter.setData(result.cards);
                    }
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                }
            });
}
