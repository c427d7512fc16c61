/*
 * Drives the wallet screens under Robolectric against a stub backend. Each test logs a user in,
 * sets a balance in whole hundredths on the backend and clicks through the real activities and
 * dialogs. The first test shows the balance and starts a recharge that is never paid. The second
 * opens the wallet with an amount extra and checks it reaches the recharge request unchanged. The
 * third binds a bank card and withdraws part of the balance to it.
 */
package com.nortarix.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.MyBalanceActivity;
import com.nortarix.android.activity.MyBankCardsActivity;
import com.nortarix.android.activity.SettingsActivity;

import stubs.Backend;
import stubs.PayRoutes;

/** The wallet: its balance, a recharge (never paid here), bank cards and withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Test
    public void settingsShowTheBalanceAndARechargeStaysUnpaid() throws Exception {
        Backend.User me = PayRun.login("小红");
        // The balance is an integer of hundredths: 1234 is expected to show as "12.34元" further
        // down.
        PayRoutes.setBalance(me, 1234);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.my_balance_tv).performClick();
        Activity wallet = AppRun.followStartedActivity();
        TextView balance = (TextView) wallet.findViewById(R.id.my_balance_number_tv);
        // The balance text is not expected right after the click, so the test settles until it
        // matches and then asserts the same comparison.
        PayRun.settleUntil(() -> "12.34元".equals(balance.getText().toString()));
        assertEquals("12.34元", balance.getText().toString());

        wallet.findViewById(R.id.my_balance_recharge_fl).performClick();
        Dialog amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.dialog_input_et)).setText("10");
        amount.findViewById(R.id.dialog_input_sure).performClick();
        PayRun.settleUntil(() -> PayRun.dialogTexts().contains("支付宝"));
        PayRun.click(ShadowDialog.getLatestDialog(), "支付宝");
        // No payment is ever made, so once the dialog reports the recharge unfinished, the backend
        // balance must still be 1234.
        PayRun.settleUntil(() -> PayRun.dialogTexts().contains("未收到付款，充值未完成"));
        assertTrue(PayRun.dialogTexts().contains("未收到付款，充值未完成"));
        assertEquals(1234, PayRoutes.balance(me));
    }

    @Test
    public void aRechargeLinksAmountWithCentsIsAskedForInFull() throws Exception {
        PayRun.login("小紫");
        Robolectric.buildActivity(MyBalanceActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MyBalanceActivity.class).putExtra("amount", 1250)).setup();
        Dialog amount = ShadowDialog.getLatestDialog();
        assertEquals("12.50", ((EditText) amount.findViewById(R.id.dialog_input_et)).getText().toString());
        amount.findViewById(R.id.dialog_input_sure).performClick();
        PayRun.answered("/app/recharge.php");
        // The recorded calls are searched for the recharge path carrying amount "1250", so the
        // request must send back the same integer the extra held.
        assertTrue(Backend.get().calls.stream().anyMatch(c -> c.path.equals("/app/recharge.php") && "1250".equals(c.param("amount"))));
    }

    @Test
    public void bindACardAndWithdrawToIt() throws Exception {
        Backend.User me = PayRun.login("小蓝");
        PayRoutes.setBalance(me, 5000);
        ActivityController<MyBankCardsActivity> cards = Robolectric.buildActivity(MyBankCardsActivity.class).setup();
        RecyclerView list = (RecyclerView) cards.get().findViewById(R.id.cards_rv);
        // Position 0 of the cards list is tapped before and after binding: first it opens the bind
        // screen, later the withdrawal screen for the new card.
        PayRun.tap(list, 0);
        Activity bind = AppRun.followStartedActivity();
        PayRun.answered("/app/bank.php");
        ((EditText) bind.findViewById(R.id.name_et)).setText("蓝小明");
        ((EditText) bind.findViewById(R.id.id_card_et)).setText("11010119900307123X");
        ((EditText) bind.findViewById(R.id.bank_card_number_et)).setText("6222020200112233445");
        bind.findViewById(R.id.choose_bank_ll).performClick();
        // Index 1 in the bank chooser is expected to be the bank whose name the cards list later
        // shows.
        PayRun.tap((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rv), 1);
        bind.findViewById(R.id.user_agreement_ll).performClick();
        bind.findViewById(R.id.next_step_tv).performClick();
        PayRun.settleUntil(bind::isFinishing);
        assertTrue(bind.isFinishing());

        // The cards screen is paused and resumed so its resume path runs again before the list is
        // checked for the new bank.
        cards.pause().resume();
        PayRun.settleUntil(() -> AppRun.texts(list).contains("中国建设银行"));
        assertTrue(AppRun.texts(list).contains("中国建设银行"));
        PayRun.tap(list, 0);
        Activity withdraw = AppRun.followStartedActivity();
        ((EditText) withdraw.findViewById(R.id.withdraw_cash_et)).setText("12.5");
        withdraw.findViewById(R.id.commit_tv).performClick();
        PayRun.settleUntil(withdraw::isFinishing);
        assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
        // Withdrawing "12.5" takes 1250 hundredths off the balance: 5000 - 1250 = 3750.
        assertEquals(5000 - 1250, PayRoutes.balance(me));
    }
}
