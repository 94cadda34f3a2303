/*
 * Builds a recharge tile whose tap runs a three-step flow. First a confirmation dialog shows the
 * configured recharge message, then CardRechargeDialog collects a card and an amount, and then
 * Connector sends the recharge request. While the request runs, a non-cancellable spinner covers
 * the screen. The reply either opens the returned URL in a Custom Tab or shows the connector's
 * message in an error dialog. Every dialog goes through the support fragment manager, so the
 * activity must be an AppCompatActivity.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.kaopiz.kprogresshud.KProgressHUD;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.dialogs.CardRechargeDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;

public class CardRechargeViewHandler extends ViewHandler {

    public CardRechargeViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_card_recharge, null);
        view.setOnClickListener(v -> {
            // Configuration is created at tap time, so the dialog shows the recharge message
            // current at that moment rather than at construction.
            Configuration configuration = new Configuration(getActivity());
            MessageDialog dialog = new MessageDialog();
            dialog.setTitle(configuration.getRechargeMessage())
                    .setPositive1(getActivity().getString(R.string.recharge), () -> {
                        CardRechargeDialog rechargeDialog = new CardRechargeDialog();
                        rechargeDialog.setOnAmount((card, amount) -> {
                            // The user cannot cancel the spinner, and only the rechargeCard
                            // callback dismisses it, so the screen stays blocked until that
                            // callback arrives.
                            KProgressHUD loading = KProgressHUD.create(getActivity())
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setCancellable(false)
                                    .setAnimationSpeed(2)
                                    .setDimAmount(.5f)
                                    .show();
                            Connector connector = new Connector(getActivity());
                            connector.rechargeCard(card, amount, (code, message, url) -> {
                                loading.dismiss();
                                // Any code other than STATUS_OK, including a no-internet result,
                                // shows the connector's message with a close button whose action
                                // is empty.
                                if (code == Connector.STATUS_OK) {
                                    Log.w(getClass().toString(), url);
                                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                                    customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                                } else {
                                    MessageDialog messageDialog = new MessageDialog();
                                    messageDialog.setNegativeTitle(getActivity().getString(R.string.error))
                                            .setMessage(message)
                                            .setNegative(getActivity().getString(R.string.close), () -> {
                                            })
                                            .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
                                }
                            });
                        });
                        rechargeDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
                    }).setNegative(getActivity().getString(R.string.cancel), () -> {
            }).show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
        });
    }

}
