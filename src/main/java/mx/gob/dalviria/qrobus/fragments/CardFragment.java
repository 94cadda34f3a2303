/*
 * Shows one card's detail screen: it embeds the card's own view, wires the recharge, bonuses,
 * block and remove buttons, and lists the card's uses and recharges newest first. setCard must be
 * called before the view is created, because onViewCreated pops the fragment at once when no card
 * is set. The recharge and bonus buttons work only when the matching Configuration flag is on;
 * otherwise they are hidden. Remote actions go through Connector callbacks while a non-cancellable
 * progress HUD blocks the screen, and the HUD is dismissed inside each callback outcome.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collections;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Card;
import mx.gob.dalviria.qrobus.data.CardBonus;
import mx.gob.dalviria.qrobus.data.CardInformation;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.dialogs.CardRechargeDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.TicketTypesDialog;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.CardMovementRowViewHandler;
import mx.gob.dalviria.qrobus.viewhandlers.CardViewHandler;

public class CardFragment extends Fragment {
    /**
     * Supplied by setCard; its getCardInformation() is the only source of the movement list.
     */
    private Card card;
    private RelativeLayout cardLayout;
    private CardView rechargeCardView;
    private CardView blockCardView;
    private CardView removeCardView;
    private LinearLayout movementsLayout;
    private CardView bonusesCardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Nothing can be shown without a card, so the fragment removes itself and returns before
        // any view lookup.
        if (card == null) {
            Utils.popFragment(getActivity());
            return;
        }

        cardLayout = view.findViewById(R.id.cardLayout);
        rechargeCardView = view.findViewById(R.id.rechargeCardView);
        bonusesCardView = view.findViewById(R.id.bonusesCardView);
        blockCardView = view.findViewById(R.id.blockCardView);
        removeCardView = view.findViewById(R.id.removeCardView);
        movementsLayout = view.findViewById(R.id.movementsLayout);

        CardViewHandler cardViewHandler = new CardViewHandler(getActivity());
        cardViewHandler.setCard(card);
        // When the card view reports information, the movement list is rebuilt from
        // card.getCardInformation(), so rows can appear after the first empty draw.
        cardViewHandler.setOnInformation(() -> updateMovements());
        cardLayout.addView(cardViewHandler.getView());
        Configuration configuration = new Configuration(getActivity());
        // The flag is read once here; recharge() reads it again at click time.
        if (configuration.getCardsRecharge()) {
            rechargeCardView.setOnClickListener(view1 -> recharge());
        } else {
            rechargeCardView.setVisibility(View.GONE);
        }
        if (configuration.areBonusesEnabled()) {
            bonusesCardView.setOnClickListener(view1 -> {
                SQLiteDatabase sqLiteDatabase = Database.getInstance(getActivity()).getReadableDatabase();
                // Show the first current bonus if there is one, otherwise the bonus list
                for (CardBonus cardBonus : CardBonus.getCurrentItems(sqLiteDatabase, card)) {
                    CardBonusQrFragment cardBonusQrFragment = new CardBonusQrFragment();
                    cardBonusQrFragment.setCardBonus(cardBonus);
                    // Returning right after the push means only the first current bonus is opened;
                    // the bonus list is reached only when the loop has no items.
                    Utils.pushFragment(getActivity(), cardBonusQrFragment, R.id.fragmentLayout, true);
                    return;
                }
                BonusesFragment bonusesFragment = new BonusesFragment();
                bonusesFragment.setCard(card);
                Utils.pushFragment(getActivity(), bonusesFragment, R.id.fragmentLayout, true);
            });
        } else {
            bonusesCardView.setVisibility(View.GONE);
        }
        blockCardView.setOnClickListener(view1 -> block());
        removeCardView.setOnClickListener(view1 -> removeCard());

        // Initial fill; if the card has no information yet, the list stays empty until the
        // information callback fires.
        updateMovements();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The casts below require the hosting activity to be a MainActivity.
        getActivity().setTitle(R.string.card);

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
    }

    /**
     * Wraps every use and every recharge in a CardMovement so both kinds share one list, sorts it
     * by date, then replaces the rows. With null information nothing changes and earlier rows
     * stay; any exception is printed and the layout keeps whatever it held.
     */
    private void updateMovements() {
        try {
            if (null != card.getCardInformation()) {
                ArrayList<CardMovement> movements = new ArrayList<>();

                for (CardInformation.Use use: card.getCardInformation().getUsos()) {
                    CardMovement cardMovement = new CardMovement();
                    cardMovement.use = use;
                    movements.add(cardMovement);
                }
                for (CardInformation.Recharge recharge: card.getCardInformation().getRecargas()) {
                    CardMovement cardMovement = new CardMovement();
                    cardMovement.recharge = recharge;
                    movements.add(cardMovement);
                }
                // Newest movements first
                Collections.sort(movements, (o1, o2) -> {
                    String d1 = "";
                    if (null != o1.use) {
                        d1 = o1.use.getFecha();
                    } else if (null != o1.recharge) {
                        d1 = o1.recharge.getFecha();
                    }
                    String d2 = "";
                    if (null != o2.use) {
                        d2 = o2.use.getFecha();
                    } else if (null != o2.recharge) {
                        d2 = o2.recharge.getFecha();
                    }

                    return d2.compareTo(d1);
                });

                // Clearing first keeps repeated calls from the information callback from
                // duplicating rows.
                movementsLayout.removeAllViews();
                for (CardMovement movement: movements) {
                    // Each row receives the card and exactly one of use or recharge, matching how
                    // the CardMovement was filled.
                    CardMovementRowViewHandler cardMovementRowViewHandler = new CardMovementRowViewHandler(getActivity(), null);
                    cardMovementRowViewHandler.setCard(card);
                    if (null != movement.use)
                        cardMovementRowViewHandler.setUse(movement.use);
                    else if (null != movement.recharge)
                        cardMovementRowViewHandler.setRecharge(movement.recharge);
                    movementsLayout.addView(cardMovementRowViewHandler.getView());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs in three steps: a confirmation dialog titled with the configured recharge message, then
     * CardRechargeDialog for the amount, then Connector.rechargeCard. A STATUS_OK reply carries a
     * URL that opens in a Custom Tab; any other status shows the returned message in an error
     * dialog.
     */
    private void recharge() {
        Configuration configuration = new Configuration(getActivity());
        // Re-checked at click time, so a flag turned off after the view was built stops the flow
        // here.
        if (!configuration.getCardsRecharge())
            return;
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setTitle(configuration.getRechargeMessage());
        messageDialog.setPositive1(getActivity().getString(R.string.recharge), () -> {
            CardRechargeDialog cardRechargeDialog = new CardRechargeDialog();
            cardRechargeDialog.setCard(card);
            // The lambda's card argument is not used; inside a lambda, this.card is the fragment's
            // field, and that card is sent.
            cardRechargeDialog.setOnAmount((card, amount) -> {
                // Non-cancellable, so the user cannot act until the Connector callback dismisses
                // it.
                KProgressHUD khud = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                Connector connector = new Connector(getActivity());
                connector.rechargeCard(this.card, amount, (statusCode, message, url) -> {
                   // Dismissed before branching so the HUD closes on both success and error.
                   khud.dismiss();
                   if (statusCode == Connector.STATUS_OK) {
                       Log.w(getClass().toString(), url);
                       CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                       customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                   } else {
                       MessageDialog messageDialog1 = new MessageDialog();
                       messageDialog1.setNegativeTitle(getActivity().getString(R.string.error));
                       messageDialog1.setMessage(message);
                       messageDialog1.setNegative(getActivity().getString(R.string.close), () -> {
                       });
                       messageDialog1.show(getActivity().getSupportFragmentManager(), "");
                   }
                });
            });
            cardRechargeDialog.show(getActivity().getSupportFragmentManager(), "");
        });
        messageDialog.setNegative(getActivity().getString(R.string.cancel), () -> {
        });
        messageDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Opens the ticket-type dialog with type 3; the chosen type starts a new ticket for this card
     * on the fragment stack.
     */
    private void block() {
        TicketTypesDialog ticketTypesDialog = new TicketTypesDialog();
        ticketTypesDialog.setType(3);
        ticketTypesDialog.setOnSelect(ticketType -> {
            TicketNewFragment ticketNewFragment = new TicketNewFragment();
            ticketNewFragment.setTicketType(ticketType);
            ticketNewFragment.setCard(card);
            Utils.pushFragment(getActivity(), ticketNewFragment, R.id.fragmentLayout, true);
        });
        ticketTypesDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * The destructive action sits on the negative button labelled remove. After a successful
     * removal the card list is fetched again before popping, and the HUD stays up until that fetch
     * answers; the pop happens whatever status getCards returns.
     */
    private void removeCard() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setTitle(getActivity().getString(R.string.sure_you_want_to_remove_this_card));
        messageDialog.setNegative(getActivity().getString(R.string.remove), () -> {
            KProgressHUD khud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            Connector connector = new Connector(getActivity());
            connector.removeCard(card, (statusCode, message) -> {
                if (statusCode == Connector.STATUS_OK) {
                    connector.getCards((statusCode1, message1, cards) -> {
                        khud.dismiss();
                        Utils.popFragment(getActivity());
                    });
                } else {
                    khud.dismiss();
                    // On failure the server message is shown as a toast and the screen stays open.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        });
        messageDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Must be called before the fragment is shown; onViewCreated reads the field without waiting.
     */
    public void setCard(Card card) {
        this.card = card;
    }

    /**
     * Holds exactly one of use or recharge, the other left null; the sort and the row binding both
     * test use first.
     */
    private static class CardMovement {
        public CardInformation.Use use;
        public CardInformation.Recharge recharge;
    }
}
