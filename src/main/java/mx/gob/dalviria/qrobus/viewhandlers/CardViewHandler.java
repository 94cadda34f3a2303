/*
 * Shows one card as a styled tile and fetches its live balance. setCard reads stored details from
 * the database, then applies the name, number, colors and logo. It resets the status area to a
 * loading state and asks Connector for the card information. The callback fills in the balance or
 * an error and then notifies OnInformation. A tap on the tile is forwarded to OnClick when one is
 * set. The fetched information is also stored on the Card through setCardInformation, so getCard
 * returns it once the callback has run.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Card;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.utils.Utils;

public class CardViewHandler extends ViewHandler {

    private LinearLayout cardBackgroundLayout;
    private ImageView logoImageView;
    private TextView nameTextView;
    private TextView cardTextView;
    private ProgressBar progressBar;
    private TextView errorTextView;
    private TextView balanceTextView;
    private TextView availableBalanceTextView;
    private TextView pendingTextView;
    private TextView gotoValidatorTextView;

    private Card card;

    private OnClick onClick;
    private OnInformation onInformation;

    public CardViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_card, null);
        cardBackgroundLayout = view.findViewById(R.id.cardBackgroundLayout);
        logoImageView = view.findViewById(R.id.logoImageView);
        nameTextView = view.findViewById(R.id.nameTextView);
        cardTextView = view.findViewById(R.id.cardTextView);
        progressBar = view.findViewById(R.id.progressBar);
        errorTextView = view.findViewById(R.id.errorTextView);
        balanceTextView = view.findViewById(R.id.balanceTextView);
        availableBalanceTextView = view.findViewById(R.id.availableBalanceTextView);
        pendingTextView = view.findViewById(R.id.pendingTextView);
        gotoValidatorTextView = view.findViewById(R.id.gotoValidatorTextView);
        view.setOnClickListener(v -> {
            if (onClick == null) {
                return;
            }
            onClick.onClick();
        });
    }

    public void setCard(Card card) {
        this.card = card;
        // load runs before any getter below, so whatever it reads from the readable database is in
        // place when the tile is filled.
        this.card.load(Database.getInstance(getActivity()).getReadableDatabase());
        nameTextView.setText(this.card.getAlias());
        cardTextView.setText(this.card.getTarjeta());
        if (this.card.getTarjeta_detalle() != null) {
            if (this.card.getTarjeta_detalle().getColor_fondo() != null) {
                // Color strings must be in a form Color.parseColor accepts, such as #RRGGBB; a
                // malformed one throws IllegalArgumentException, and a null one leaves the current
                // color.
                cardBackgroundLayout.setBackgroundColor(Color.parseColor(this.card.getTarjeta_detalle().getColor_fondo()));
            }
            if (this.card.getTarjeta_detalle().getColor_texto() != null) {
                // One text color applies to the name, the number and both balance labels; the
                // pending amount and the validator hint keep their layout colors.
                nameTextView.setTextColor(Color.parseColor(this.card.getTarjeta_detalle().getColor_texto()));
                cardTextView.setTextColor(Color.parseColor(this.card.getTarjeta_detalle().getColor_texto()));
                balanceTextView.setTextColor(Color.parseColor(this.card.getTarjeta_detalle().getColor_texto()));
                availableBalanceTextView.setTextColor(Color.parseColor(this.card.getTarjeta_detalle().getColor_texto()));
            }
            if (this.card.getTarjeta_detalle().getLogo() != null && this.card.getTarjeta_detalle().getLogo().length() > 0) {
                // The logo box is half the display width wide and as tall as Utils.getPixels gives
                // for 90; a display 1080 pixels wide gives a width of 540. The download runs only
                // when no local file loads, and it passes no completion callback.
                int width = Utils.getDisplaySize(activity).x / 2;
                int height = Utils.getPixels(activity.getResources(), 90);
                if (!Utils.loadImage(activity, this.card.getTarjeta_detalle().getLogoFileName(), logoImageView, width, height)) {
                    Utils.downloadImage(activity, this.card.getTarjeta_detalle().getLogo(),
                            this.card.getTarjeta_detalle().getLogoFileName(), new Point(width, height), logoImageView, null);
                }
            }
        } else {
            // A missing detail is logged locally and reported to Crashlytics with the card
            // serialized as JSON, and the tile keeps its layout styling; the balance fetch below
            // still runs.
            Log.w(getClass().toString(), "this.card.getTarjeta_detalle() = null");
            FirebaseCrashlytics.getInstance().log("this.card.getTarjeta_detalle() = null " + new Gson().toJson(this.card));
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException());
        }
        // Each request starts from a loading state: the spinner is shown, the error row is gone,
        // the balance row is invisible but keeps its space, the pending block is gone and the
        // validator hint is invisible.
        progressBar.setVisibility(View.VISIBLE);
        ((ViewGroup) errorTextView.getParent()).setVisibility(View.GONE);
        ((ViewGroup) balanceTextView.getParent()).setVisibility(View.INVISIBLE);
        ((ViewGroup) ((ViewGroup) pendingTextView.getParent()).getParent()).setVisibility(View.GONE);
        gotoValidatorTextView.setVisibility(View.INVISIBLE);
        Connector connector = new Connector(getActivity());
        // The callback updates views directly, so it has to be delivered on the thread that owns
        // them.
        connector.getCardInformation(this.card, (code, message, cardInformation) -> {
            progressBar.setVisibility(View.INVISIBLE);
            if (code == Connector.STATUS_OK) {
                this.card.setCardInformation(cardInformation);
                // With STATUS_OK but null information, the balance row stays invisible and no
                // error is shown; only the spinner goes away.
                if (cardInformation != null) {
                    ((ViewGroup) balanceTextView.getParent()).setVisibility(View.VISIBLE);
                    balanceTextView.setText(String.format("$%.1f", cardInformation.getSaldo_actual()));
                    ((ViewGroup) ((ViewGroup) pendingTextView.getParent()).getParent()).setVisibility(cardInformation.isAbono_pendiente() ? View.VISIBLE : View.INVISIBLE);
                    pendingTextView.setText(String.format("$%.1f", cardInformation.getPendiente_validar()));
                    gotoValidatorTextView.setVisibility(cardInformation.isAbono_pendiente() ? View.VISIBLE : View.INVISIBLE);
                }
            } else if (code == Connector.STATUS_NO_INTERNET) {
                ((ViewGroup) errorTextView.getParent()).setVisibility(View.VISIBLE);
                errorTextView.setText(R.string.unable_to_get_the_current_balance);
            } else {
                ((ViewGroup) errorTextView.getParent()).setVisibility(View.VISIBLE);
                errorTextView.setText(message);
            }
            // This runs after every reply whatever the code, so a listener learns that the fetch
            // has ended, not that it succeeded.
            if (onInformation != null) {
                onInformation.onInformation();
            }
        });
    }

    public Card getCard() {
        return card;
    }

    public interface OnClick {
        void onClick();
    }

    public void setOnClick(OnClick onClick) {
        this.onClick = onClick;
    }

    public interface OnInformation {
        void onInformation();
    }

    public void setOnInformation(OnInformation onInformation) {
        this.onInformation = onInformation;
    }

}
