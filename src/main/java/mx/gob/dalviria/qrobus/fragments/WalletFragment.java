/*
 * Shows the wallet screen in one of two modes chosen by Configuration: a not-available message
 * with an optional image, or a stack of saved cards with buttons to add a regular card or request
 * a special one. onViewCreated binds the views, picks the mode, asks Connector to refresh the
 * cards and re-renders when that succeeds, and also renders the stored cards right away. Cards are
 * overlapping views in a RelativeLayout placed by top margin, with the selected card given 255 dp
 * of room and the others 70 dp. The cards, cardViewHandlers and currentCard fields are shared by
 * updateCards, selectCard and the tap handlers built in makeCardViewHandler. onResume puts an
 * add-card action in the host activity's accessory views and onStop clears it.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.animation.LayoutTransition;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Card;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.CardViewHandler;

public class WalletFragment extends Fragment {

    private RelativeLayout cardsLayout, notAvailableLayout;
    private NestedScrollView noCardsScrollView, cardsScrollView;
    private ImageView notAvailableImageView;
    private TextView notAvailableTextView, specialCardTextView;
    private CardView specialCardView;
    private Button addRegularCardButton, requestSpecialCardButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.cardsScrollView = view.findViewById(R.id.cardsScrollView);
        this.cardsLayout = view.findViewById(R.id.cardsLayout);
        this.noCardsScrollView = view.findViewById(R.id.noCardsScrollView);
        this.addRegularCardButton = view.findViewById(R.id.addRegularCardButton);
        this.specialCardView = view.findViewById(R.id.specialCardView);
        this.specialCardTextView = view.findViewById(R.id.specialCardTextView);
        this.requestSpecialCardButton = view.findViewById(R.id.requestSpecialCardButton);
        this.notAvailableLayout = view.findViewById(R.id.notAvailableLayout);
        this.notAvailableImageView = view.findViewById(R.id.notAvailableImageView);
        this.notAvailableTextView = view.findViewById(R.id.notAvailableTextView);

        //SET LAYOUT TRANSITION
        LayoutTransition layoutTransition = this.cardsLayout.getLayoutTransition();
        // Relies on cardsLayout already having a LayoutTransition, since the result is used
        // without a null check; enabling CHANGING animates the margin changes that selectCard
        // makes, over 500 ms.
        layoutTransition.setDuration(500);
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

        // CHECK IF CARDS SHOW
        Configuration configuration = new Configuration(getActivity());
        // In the disabled mode both scroll views are hidden, no button listeners are set and no
        // cards are fetched or drawn.
        if (!configuration.getCardsShow()) {
            this.cardsScrollView.setVisibility(View.GONE);
            this.noCardsScrollView.setVisibility(View.GONE);
            this.notAvailableLayout.setVisibility(View.VISIBLE);


            this.notAvailableTextView.setText(configuration.getCardsMessage());
            // The image is handled only when a URL is configured; a false result from loadImage on
            // the local file name leads to downloading from getCardsImage into that file name,
            // bounded to 200 dp square.
            if (configuration.getCardsImage().length() > 0) {
                //Load Icon

                int maxSize = Utils.getPixels(getActivity().getResources(), 200);

                if (!Utils.loadImage(getActivity(), configuration.getCardsImageFileName(), this.notAvailableImageView, maxSize, maxSize)) {
                    Utils.downloadImage(getActivity(), configuration.getCardsImage(), configuration.getCardsImageFileName(), new Point(maxSize, maxSize), this.notAvailableImageView, null);
                }
            }
        } else {
            // The special-card prompt is visible only when special cards are enabled, but its text
            // is set either way.
            this.specialCardView.setVisibility(configuration.isSpecialCardEnabled() ? View.VISIBLE : View.GONE);
            this.specialCardTextView.setText(configuration.getSpecialCardMessage());


            this.notAvailableLayout.setVisibility(View.GONE);
            this.cardsScrollView.setVisibility(View.VISIBLE);
            // BUTTONS
            this.addRegularCardButton.setOnClickListener(v -> addRegularCard());
            this.requestSpecialCardButton.setOnClickListener(v -> addSpecialCard());
            //CARDS
            Connector connector = new Connector(getActivity());
            // On STATUS_OK the refreshed cards are re-read from the database by updateCards; any
            // other response code leaves the shown cards unchanged, and exceptions from the redraw
            // are printed rather than thrown.
            connector.getCards((responseCode, message, data) -> {
                if (responseCode == Connector.STATUS_OK) {
                    try {
                        updateCards();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Draws the stored cards immediately instead of waiting for the connector's callback.
            updateCards();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host activity is a MainActivity, since the casts below are unchecked.
        getActivity().setTitle(R.string.wallet);
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).hideBackButton();
        ((MainActivity) getActivity()).showTabLayout();

        Configuration configuration = new Configuration(getActivity());
        // The add action is installed only in card mode; the lambda keeps this Configuration
        // instance and reads isSpecialCardEnabled from it at tap time.
        if (configuration.getCardsShow()) {
            ((MainActivity) getActivity()).getAccessoryImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_agregar));
            ((MainActivity) getActivity()).getAccessoryImageView().setOnClickListener(v -> {
                if (configuration.isSpecialCardEnabled()) {
                    // With special cards enabled the user chooses between the two add flows in a
                    // dialog; otherwise a tap goes straight to adding a regular card.
                    new MessageDialog()
                            .setTitle(getString(R.string.add_a_new_card))
                            .setPositive1(getString(R.string.add_regular_card), this::addRegularCard)
                            .setPositive2(getString(R.string.request_a_special_card), this::addSpecialCard)
                            .show(getActivity().getSupportFragmentManager(), "");
                } else {
                    addRegularCard();
                }
            });
            ((MainActivity) getActivity()).getAccessoryTextView().setText(R.string.add_card);
        }

    }

    @Override
    public void onStop() {
        // Clears the accessory image, listener and text so the activity's shared accessory views
        // do not keep acting for this fragment once it stops.
        super.onStop();
        ((MainActivity) getActivity()).getAccessoryImageView().setImageBitmap(null);
        ((MainActivity) getActivity()).getAccessoryImageView().setOnClickListener(null);
        ((MainActivity) getActivity()).getAccessoryTextView().setText("");
    }

    /**
     * The card list last read from the database; the handlers list is kept in stacking order, and
     * null means every card view must be rebuilt.
     */
    private ArrayList<Card> cards;
    private ArrayList<CardViewHandler> cardViewHandlers;
    /**
     * Compared by reference with handler cards, so it must be one of the Card objects held by a
     * handler.
     */
    private Card currentCard;

    /**
     * Restacks every handler view so each starts where the previous one ends: the selected card
     * reserves 255 dp and any other 70 dp. With three cards and the second selected, the top
     * margins become 0, 70 and 325 dp.
     */
    private void selectCard(Card card) {
        currentCard = card;

        int position = 0;
        for (CardViewHandler cardViewHandler : this.cardViewHandlers) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardViewHandler.getView().getLayoutParams();
            layoutParams.setMargins(0, position, 0, 0);
            cardViewHandler.getView().setLayoutParams(layoutParams);
            position += cardViewHandler.getCard() == currentCard ? Utils.getPixels(getResources(), 255) : Utils.getPixels(getResources(), 70);
        }
    }

    /**
     * Reads the stored cards, then either rebuilds all card views, when a shown card's getTarjeta
     * value is missing from the list, or keeps the existing views and appends only cards not yet
     * shown.
     */
    private void updateCards() {
        //GET STORED CARDS
        this.cards = Card.getItems(Database.getInstance(getActivity()).getReadableDatabase());
        //REBUILD IF CARDS WERE REMOVED
        if (this.cardViewHandlers != null) {
            for (CardViewHandler cardViewHandler : this.cardViewHandlers) {
                boolean kept = false;
                for (Card card : this.cards) {
                    // OR-ing across the whole list marks the handler as kept if any stored card
                    // has the same getTarjeta value.
                    kept |= cardViewHandler.getCard().getTarjeta().equals(card.getTarjeta());
                }
                if (!kept) {
                    // Dropping the whole list forces the full rebuild below rather than removing
                    // only the missing view.
                    this.cardViewHandlers.clear();
                    this.cardViewHandlers = null;
                    break;
                }
            }
        }
        //IF NO CARDS SHOW MESSAGE
        if (this.cards.size() == 0) {
            this.noCardsScrollView.setVisibility(View.VISIBLE);
            return;
        } else {
            this.noCardsScrollView.setVisibility(View.GONE);
        }

        //NO REUSE
        if (this.cardViewHandlers == null) {
            this.cardViewHandlers = new ArrayList<>();
            this.cardsLayout.removeAllViews();

            //MAKE CARD VIEW HANDLERS
            int position = 0;
            for (Card card : this.cards) {
                CardViewHandler cardViewHandler = makeCardViewHandler(card);
                this.cardsLayout.addView(cardViewHandler.getView());

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardViewHandler.getView().getLayoutParams();
                layoutParams.setMargins(0, position * Utils.getPixels(getResources(), 70), 0, 0);
                cardViewHandler.getView().setLayoutParams(layoutParams);

                this.cardViewHandlers.add(cardViewHandler);
                position++;
            }
            if (this.cardViewHandlers.size() > 0) {
                selectCard(this.cardViewHandlers.get(this.cardViewHandlers.size() - 1).getCard());
            }
            return;
        }

        //ONLY ADD NEW CARDS
        for (Card card : this.cards) {
            boolean exist = false;
            for (CardViewHandler cardViewHandler : this.cardViewHandlers) {
                if (cardViewHandler.getView().getParent() == null || cardViewHandler.getView().getParent() != this.cardsLayout) {
                    if (cardViewHandler.getView().getParent() != null) {
                        ((ViewGroup) cardViewHandler.getView().getParent()).removeView(cardViewHandler.getView());
                    }
                    this.cardsLayout.addView(cardViewHandler.getView());
                }
                if (cardViewHandler.getCard().getTarjeta().equals(card.getTarjeta())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                // A new card goes below the last handler's view, 255 dp when that card is the
                // selected one and 70 dp otherwise, and is not selected.
                CardViewHandler lastCardViewHandler = this.cardViewHandlers.get(this.cardViewHandlers.size() - 1);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lastCardViewHandler.getView().getLayoutParams();
                // For example, if the last view's top margin is 140 dp and its card is the
                // selected one, the new card's top margin is 140 + 255 = 395 dp, in pixels.
                int position = layoutParams.topMargin + Utils.getPixels(getResources(), lastCardViewHandler.getCard() == currentCard ? 255 : 70);

                CardViewHandler cardViewHandler = makeCardViewHandler(card);
                this.cardsLayout.addView(cardViewHandler.getView());

                layoutParams = (RelativeLayout.LayoutParams) cardViewHandler.getView().getLayoutParams();
                layoutParams.setMargins(0, position, 0, 0);
                cardViewHandler.getView().setLayoutParams(layoutParams);

                this.cardViewHandlers.add(cardViewHandler);
            }
        }
    }

    /**
     * Each handler's tap captures its own card: tapping the already selected card opens its
     * details in a CardFragment, and tapping any other card makes it the selected one and restacks
     * the views.
     */
    private CardViewHandler makeCardViewHandler(Card card) {
        CardViewHandler cardViewHandler = new CardViewHandler(getActivity());
        cardViewHandler.setCard(card);
        cardViewHandler.setOnClick(() -> {
            if (currentCard == card) {
                CardFragment cardFragment = new CardFragment();
                cardFragment.setCard(currentCard);
                Utils.pushFragment(getActivity(), cardFragment, R.id.fragmentLayout, true);
            } else {
                selectCard(card);
            }
        });

        return cardViewHandler;
    }

    private void addRegularCard() {
        // Opens the regular card form in fragmentLayout.
        CardNewFragment cardNewFragment = new CardNewFragment();
        Utils.pushFragment(getActivity(), cardNewFragment, R.id.fragmentLayout, true);
    }

    private void addSpecialCard() {
        // Opens the list of special card types in fragmentLayout.
        SpecialCardTypesFragment specialCardTypesFragment = new SpecialCardTypesFragment();
        Utils.pushFragment(getActivity(), specialCardTypesFragment, R.id.fragmentLayout, true);
    }
}
