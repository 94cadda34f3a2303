/*
 * Sends the app's requests to two backend base URLs and turns the JSON replies into model objects,
 * stored settings and local database rows. Most public methods build a JSON body, call connect,
 * and in the callback check for STATUS_OK, parse the reply, and may write to Configuration or the
 * shared Database before calling the caller's listener with a status, an error text and the parsed
 * data. connect runs doConnect on a background thread when it is called from the main thread and
 * posts the result back to the main thread. From any other thread, doConnect runs and calls back
 * on that same thread. doConnect signs each request with a body digest and an HMAC of the current
 * time, while getCatalogs downloads and unpacks a data archive whenever its published MD5 changes.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.utils.Utils;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

/**
 * Handles requests to the web services.
 */
public class Connector {

    /**
     * Base URL for most endpoints; a JVM system property with the given name replaces the default
     * when set. URL_COMPUTE below works the same way and serves registration, code resend, stop
     * and charge-center images, card adding and ticket saving.
     */
    public static final String URL_RUN = System.getProperty("qrobus.url.run", "https://api.example/");
    public static final String URL_COMPUTE = System.getProperty("qrobus.url.compute", "https://backend.example/ws/");
    /**
     * Key for the HmacSHA256 signature that doConnect computes over the request time; API_KEY is
     * sent unchanged in the api-key header of every request.
     */
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String API_KEY = "YOUR_API_KEY";

    /**
     * Default connect and read timeout in milliseconds, 45 s, copied into the timeout field by the
     * constructor.
     */
    private static final int TIMEOUT = 45000;
    /**
     * Status given to listeners when doConnect throws anywhere during a request; the error text
     * then comes from the check_your_internet_connection string resource.
     */
    public static final int STATUS_NO_INTERNET = -5000;
    /**
     * Replaces an HTTP 200 when the body cannot be used as a successful reply, so listeners see a
     * failure even though the transport itself succeeded.
     */
    public static final int STATUS_APP_ERROR = 699;
    /**
     * Request methods understood by doConnect; every call made from this class passes METHOD_POST.
     */
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_GET = "GET";
    private static final String METHOD_DELETE = "DELETE";

    /**
     * Callbacks parse the reply body only when the status they receive equals this value.
     */
    public static final int STATUS_OK = 200;
    public static final int STATUS_NOT_MODIFIED = 304;

    // members
    private boolean isFromMainThread;
    /**
     * Used to build Configuration, reach the shared Database, resolve file paths and load string
     * resources; it is kept for the life of the Connector.
     */
    private Context context;
    private int timeout;
    //
    public Connector(Context context) {
        // Each instance starts with the 45 s timeout; init and getTickets lower it to 10 s, and
        // the lower value stays on the instance for every later call.
        this.context = context;
        this.timeout = TIMEOUT;
    }

    // listener interfaces
    public interface ResponseNoDataInterface {
        /**
         * Listener contracts for the public methods. status is the HTTP code, STATUS_APP_ERROR,
         * STATUS_NO_INTERNET or -1, and error is a message or an empty string. Any payload is
         * null, 0 or an empty string unless the reply was STATUS_OK and parsed without an
         * exception, so a listener can receive STATUS_OK with a null payload.
         */
        public void onResponse(int status, String error);
    }
    public interface ResponseGetNewsInterface {
        public void onResponse(int status, String error, ArrayList<News> news);
    }
    public interface ResponseGetStopImageInterface {
        public void onResponse(int status, String error, StopImage image);
    }
    public interface ResponseGetChargeCenterImageInterface {
        public void onResponse(int status, String error, ChargeCenterImage image);
    }
    public interface ResponseGetCardTypesInterface {
        public void onResponse(int status, String error, ArrayList<CardType> items);
    }
    public interface ResponseGetCardsInterface {
        public void onResponse(int status, String error, ArrayList<Card> cards);
    }
    public interface ResponseGetCardInformationInterface {
        public void onResponse(int status, String error, CardInformation cardInformation);
    }
    public interface ResponseRechargeCardInterface {
        public void onResponse(int status, String error, String url);
    }
    public interface ResponseGetBonusesInterface {
        public void onResponse(int status, String error, ArrayList<Bonus> bonuses);
    }
    public interface ResponsePurchaseBonusInterface {
        public void onResponse(int status, String error, String url);
    }
    public interface ResponseCardBonusQrInterface {
        public void onResponse(int status, String error, CardBonusQr cardBonusQr);
    }
    public interface ResponseGetProcedureRequirementsInterface {
        /**
         * curpValue comes from the reply's tipo field and tutorsCurp echoes the value the caller
         * passed in. When the callback itself fails, the payload arguments are 0, false, null and
         * null.
         */
        public void onResponse(int status, String error, int curpValue, boolean curpValid, String tutorsCurp, ArrayList<ProcedureRequirement> requirements);
    }
    public interface ResponseSetProcedureInterface {
        public void onResponse(int status, String error, int id);
    }
    public interface ResponseGetProceduresInterface {
        public void onResponse(int status, String error, ArrayList<Procedure> procedures);
    }
    public interface ResponseGetProcedureInterface {
        public void onResponse(int status, String error, ArrayList<ProcedureRequirement> requirements);
    }
    public interface ResponseUploadFileInterface {
        public void onResponse(int status, String error, String file);
    }
    public interface ResponseGetCurpItemsInterface {
        public void onResponse(int status, String error, ArrayList<CurpItem> curpItems);
    }
    public interface ResponseGetTicketTypesInterface {
        public void onResponse(int status, String error, ArrayList<TicketType> ticketTypes);
    }
    public interface ResponseSetTicketInterface {
        public void onResponse(int status, String error, int ticketId);
    }
    public interface ResponseGetTicketsInterface {
        public void onResponse(int status, String error, ArrayList<Ticket> tickets);
    }
    public interface ResponseGetNotificationsInterface {
        public void onResponse(int status, String error, ArrayList<Notification> notifications);
    }
    public interface ResponseGetMapPdfsInterface {
        public void onResponse(int status, String error, ArrayList<MapPdf> mapPdfs);
    }
    public interface ResponseGetBusesInterface {
        public void onResponse(int status, String error, ArrayList<Bus> buses);
    }

    //
    // generic methods
    //
    private interface ConnectInterface {
        /**
         * Internal callback of connect. data is the parsed reply body; it can be non-null even for
         * a non-200 status when the error body was JSON, and it is null when no body could be
         * parsed.
         */
        public void onFinish(int status, String error, JSONObject data);
    }

    /**
     * Registers this device with the backend and refreshes the stored user, device and remote
     * settings from one reply. A missing key in the reply throws inside the callback, so the steps
     * after it are skipped while the earlier writes to Configuration are kept. The listener still
     * receives STATUS_OK in that case.
     */
    public void init(Connector.ResponseNoDataInterface listener) {
        try {

            Configuration conf = new Configuration(this.context);

            JSONObject data = new JSONObject();
            data.put("uid", conf.getDeviceId());
            data.put("so", android.os.Build.FINGERPRINT);
            data.put("device", android.os.Build.MODEL);
            data.put("nombre", "xxx");
            data.put("tipoapp", 2);
            data.put("version", Utils.getApplicationVersion(this.context));

            // Lowers the timeout to 10 s for this call; the field is not restored afterwards.
            this.timeout = 10000;
            this.connect(URL_RUN + "sesion/init/", METHOD_POST, 0, data, (status, error, response) -> {
                if (status == STATUS_OK) {
                    try {
                        Gson gson = new Gson();

                        User user = gson.fromJson(response.getJSONObject("data").getJSONObject("usuario").toString(), User.class);
                        // Gson maps the JSON text of data.usuario onto User. An id of 0 or below
                        // is treated as no signed-in user and clears the stored user instead.
                        if (user.getId() > 0) {

                            conf.setUser(user);

                        } else {

                            conf.setUser(null);

                        }

                        //

                        Device device = gson.fromJson(response.getJSONObject("data").getJSONObject("dispositivo").toString(), Device.class);

                        // The device from data.dispositivo replaces any device stored by an
                        // earlier register, login, resendCode or checkCode, including its
                        // codigo_valido flag, with whatever fields the reply carries.
                        conf.setDevice(device);

                        //

                        conf.setFileDataUrl(response.getJSONObject("config").getString("tar_rutas_paradas"));
                        // Together with the data URL set just above, these are the URLs
                        // getCatalogs reads: the MD5 text is compared with the stored hash, and
                        // the tar archive is downloaded when they differ.
                        conf.setFileDataMd5Url(response.getJSONObject("config").getString("md5_rutas_paradas"));
                        conf.setFileBusLocationsUrl(response.getJSONObject("config").getString("json_ultima_posicion"));
                        conf.setRechargeMessage(response.getJSONObject("config").getString("mensaje_cobro_1"));
                        conf.setCardsShow(response.getJSONObject("config").getBoolean("tarjetas_mostrar"));
                        conf.setCardsMessage(response.getJSONObject("config").getString("tarjetas_texto"));
                        conf.setCardsImage(response.getJSONObject("config").getString("tarjetas_imagen"));
                        conf.setCardsRecharge(response.getJSONObject("config").getBoolean("recargas_mostrar"));
                        conf.setSpecialCardEnabled(response.getJSONObject("config").getBoolean("unidos_mostrar"));
                        conf.setSpecialCardMessage(response.getJSONObject("config").getString("unidos_texto"));
                        conf.setSpecialCardImage(response.getJSONObject("config").getString("unidos_imagen"));
                        conf.setBonusesEnabled(response.getJSONObject("config").getBoolean("activa_bonos"));
                        conf.setBonusesInfography(response.getJSONObject("config").getString("infografia_bonos"));
                        conf.setGuideBook(response.getJSONObject("config").getString("libro_qrobus"));
                        conf.setLandingGuide(response.getJSONObject("config").getString("landing_guia_qrobus"));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            // Exceptions thrown while building the body, such as a JSONException from put, end
            // here, and the listener is never called; most public methods below follow this
            // pattern.
            e.printStackTrace();

        }
    }
    /**
     * Sends the user's fields, serialized by Gson into a JSON body, to the registration endpoint.
     * On STATUS_OK a fresh Device is stored with codigo_valido false and segundos set to the
     * current time in whole seconds; for example, 1,234,567 ms gives 1,234. In this class only
     * checkCode sets the flag back to true.
     */
    public void register(User user, Connector.ResponseNoDataInterface listener) {
        try {

            this.connect(URL_COMPUTE + "sesion/registro/", METHOD_POST, 0, new JSONObject(new Gson().toJson(user)), (status, error, data) -> {
                if (status == STATUS_OK) {
                    try {

                        Device device = new Device();
                        device.setCodigo_valido(false);
                        device.setSegundos(Calendar.getInstance().getTimeInMillis() / 1000);

                        Configuration conf = new Configuration(this.context);
                        conf.setDevice(device);

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }
    /**
     * Starts an SMS session for the phone number. On STATUS_OK it stores the same unvalidated
     * Device as register, replacing whatever device init stored.
     */
    public void login(String phone, Connector.ResponseNoDataInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("telefono", phone);

            this.connect(URL_RUN + "sesion/initSessionSms/", METHOD_POST, 0, data, (status, error, response) -> {
                if (status == STATUS_OK) {
                    try {

                        Device device = new Device();
                        device.setCodigo_valido(false);
                        device.setSegundos(Calendar.getInstance().getTimeInMillis() / 1000);

                        Configuration conf = new Configuration(this.context);
                        conf.setDevice(device);

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }
    /**
     * Asks for a new code with an otherwise empty body; doConnect still adds locale to it. On
     * STATUS_OK the stored Device is reset to unvalidated, with a new send time in seconds.
     */
    public void resendCode(Connector.ResponseNoDataInterface listener) {
        try {

            this.connect(URL_COMPUTE + "sesion/enviaCodigo/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                if (status == STATUS_OK) {
                    try {

                        Device device = new Device();
                        device.setCodigo_valido(false);
                        device.setSegundos(Calendar.getInstance().getTimeInMillis() / 1000);

                        Configuration conf = new Configuration(this.context);
                        conf.setDevice(device);

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }
    /**
     * Validates the code. On STATUS_OK it reads the stored Device, sets codigo_valido to true and
     * writes it back, keeping its other fields such as segundos. Any failure of this local update
     * is only printed, and the listener still sees STATUS_OK.
     */
    public void checkCode(String code, Connector.ResponseNoDataInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("codigo", code);

            this.connect(URL_RUN + "sesion/validaCodigo/", METHOD_POST, 0, data, (status, error, response) -> {
                if (status == STATUS_OK) {
                    try {

                        Configuration conf = new Configuration(this.context);
                        Device device = conf.getDevice();
                        device.setCodigo_valido(true);
                        conf.setDevice(device);

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }
    /**
     * Ends the session on the server, then clears the stored device and user and deletes all local
     * Card rows whatever the status. The app is therefore signed out locally even when the request
     * failed.
     */
    public void logout(Connector.ResponseNoDataInterface listener) {
        try {

            this.connect(URL_RUN + "sesion/endSession/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                try {

                    Configuration conf = new Configuration(this.context);
                    conf.setDevice(null);
                    conf.setUser(null);

                    // Each getWritableDatabase in this class is paired with one
                    // releaseWritableDatabase on the same shared Database instance.
                    SQLiteDatabase db = Database.getInstance(this.context).getWritableDatabase();
                    Card.removeAll(db);
                    Database.getInstance(this.context).releaseWritableDatabase();

                } catch(Exception e) {

                    e.printStackTrace();

                }

                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Sends the push token and reports only the status and error text.
     */
    public void setPushToken(String token, Connector.ResponseNoDataInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("token", token);

            this.connect(URL_RUN + "sesion/tokenPush/", METHOD_POST, 0, data, (status, error, response) -> {
                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    public void getNews(Connector.ResponseGetNewsInterface listener) {
        try {

            this.connect(URL_RUN + "noticias/listado/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                ArrayList<News> news = null;
                if (status == STATUS_OK) {
                    try {

                        // Gson maps the noticias array onto News objects. If the key is missing or
                        // mapping fails, the listener gets STATUS_OK with a null list, so callers
                        // check the list as well as the status.
                        news = new ArrayList<News>(Arrays.asList(new Gson().fromJson(data.getJSONArray("noticias").toString(), News[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, news);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Fetches the two images of a stop by its id and, on STATUS_OK, saves them as a StopImage row
     * before calling the listener.
     */
    public void getStopImage(Stop stop, Connector.ResponseGetStopImageInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("codigo", stop.getId());

            this.connect(URL_COMPUTE + "paradas/informacion/", METHOD_POST, 0, data, (status, error, response) -> {
                // The handle is opened before the status check so that the release after the if
                // block has a matching get whatever the outcome.
                SQLiteDatabase db = Database.getInstance(this.context).getWritableDatabase();

                StopImage stopImage = null;
                if (status == STATUS_OK) {
                    try {

                        stopImage = new StopImage(stop.getId());
                        stopImage.setImage0(response.getJSONObject("parada").getString("imagen_0"));
                        stopImage.setImage180(response.getJSONObject("parada").getString("imagen_180"));
                        stopImage.save(db);

                    } catch(Exception e) {

                        e.printStackTrace();

                    } catch(Error e) {

                        // An Error would skip the release below, so the handle is released here
                        // before rethrowing; an Exception is caught above and reaches the normal
                        // release.
                        Database.getInstance(this.context).releaseWritableDatabase();
                        throw e;

                    }
                }

                Database.getInstance(this.context).releaseWritableDatabase();

                listener.onResponse(status, error, stopImage);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Same flow as getStopImage, except that it reads centro.imagen_0 and centro.imagen_180 and
     * saves a ChargeCenterImage keyed by the charge center's id.
     */
    public void getChargeCenterImage(ChargeCenter chargeCenter, Connector.ResponseGetChargeCenterImageInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("codigo", chargeCenter.getId());

            this.connect(URL_COMPUTE + "paradas/centros/", METHOD_POST, 0, data, (status, error, response) -> {
                SQLiteDatabase db = Database.getInstance(this.context).getWritableDatabase();

                ChargeCenterImage chargeCenterImage = null;
                if (status == STATUS_OK) {
                    try {

                        chargeCenterImage = new ChargeCenterImage(chargeCenter.getId());
                        chargeCenterImage.setImage0(response.getJSONObject("centro").getString("imagen_0"));
                        chargeCenterImage.setImage180(response.getJSONObject("centro").getString("imagen_180"));
                        chargeCenterImage.save(db);

                    } catch(Exception e) {

                        e.printStackTrace();

                    } catch(Error e) {

                        Database.getInstance(this.context).releaseWritableDatabase();
                        throw e;

                    }
                }

                Database.getInstance(this.context).releaseWritableDatabase();

                listener.onResponse(status, error, chargeCenterImage);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Reads the data array of the reply as CardType objects; nothing is stored locally.
     */
    public void getCardTypes(Connector.ResponseGetCardTypesInterface listener) {
        try {

            this.connect(URL_RUN + "tarjetas/tipos/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                ArrayList<CardType> cardTypes = null;
                if (status == STATUS_OK) {
                    try {

                        cardTypes = new ArrayList<CardType>(Arrays.asList(new Gson().fromJson(data.getJSONArray("data").toString(), CardType[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, cardTypes);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Sends the card number, CURP, alias and both photos in one JSON body, with the photos as
     * Base64 text from Utils.imageBase64, so the request grows with the images. The listener gets
     * only the status and error text.
     */
    public void addCard(String card, String curp, String alias, Bitmap front, Bitmap back, Connector.ResponseNoDataInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("tarjeta", card);
            data.put("curp", curp);
            data.put("alias", alias);
            data.put("foto1", Utils.imageBase64(front));
            data.put("foto2", Utils.imageBase64(back));

            this.connect(URL_COMPUTE + "tarjetas/agregar/", METHOD_POST, 0, data, (status, error, response) -> {
                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Replaces the local card table with the server's list. On a parsed STATUS_OK reply all Card
     * rows are removed and each card is saved in order. If a save throws, the cards saved before
     * it stay and the rest are missing until the next successful call, while the listener still
     * receives the full parsed list.
     */
    public void getCards(Connector.ResponseGetCardsInterface listener) {
        try {

            this.connect(URL_RUN + "tarjetas/listado/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                SQLiteDatabase db = Database.getInstance(this.context).getWritableDatabase();

                ArrayList<Card> cards = null;
                if (status == STATUS_OK) {
                    try {

                        cards = new ArrayList<Card>(Arrays.asList(new Gson().fromJson(data.getJSONArray("tarjetas").toString(), Card[].class)));

                        // Removal comes after parsing, so a reply without a valid tarjetas array
                        // leaves the existing rows untouched.
                        Card.removeAll(db);
                        for (Card card : cards) {
                            card.save(db);
                        }

                    } catch(Exception e) {

                        e.printStackTrace();

                    } catch(Error e) {

                        Database.getInstance(this.context).releaseWritableDatabase();
                        throw e;

                    }
                }

                Database.getInstance(this.context).releaseWritableDatabase();

                listener.onResponse(status, error, cards);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Maps the informacion object of the reply onto CardInformation for the given card number;
     * nothing is cached locally.
     */
    public void getCardInformation(Card card, Connector.ResponseGetCardInformationInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("tarjeta", card.getTarjeta());

            this.connect(URL_RUN + "tarjetas/informacion/", METHOD_POST, 0, data, (status, error, response) -> {
                CardInformation cardInformation = null;
                if (status == STATUS_OK) {
                    try {

                        cardInformation = new Gson().fromJson(response.getJSONObject("informacion").toString(), CardInformation.class);

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, cardInformation);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Deletes the card on the server and removes its local row only on STATUS_OK, so a failed
     * request leaves the row in place.
     */
    public void removeCard(Card card, Connector.ResponseNoDataInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("tarjeta", card.getTarjeta());

            this.connect(URL_RUN + "tarjetas/eliminar/", METHOD_POST, 0, data, (status, error, response) -> {

                SQLiteDatabase db = Database.getInstance(this.context).getWritableDatabase();

                if (status == STATUS_OK) {
                    try {

                        card.remove(db);

                    } catch(Exception e) {

                        e.printStackTrace();

                    } catch(Error e) {

                        Database.getInstance(this.context).releaseWritableDatabase();
                        throw e;

                    }
                }

                Database.getInstance(this.context).releaseWritableDatabase();

                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Requests a recharge of the given amount for the card and passes on informacion.link, or null
     * when the status is not OK or the field is missing.
     */
    public void rechargeCard(Card card, double amount, Connector.ResponseRechargeCardInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("tarjeta", card.getTarjeta());
            data.put("total", amount);

            this.connect(URL_RUN + "tarjetas/recarga/", METHOD_POST, 0, data, (status, error, response) -> {
                String url = null;
                if (status == STATUS_OK) {
                    try {

                        url = response.getJSONObject("informacion").getString("link");

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, url);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Bonuses are requested by the card's type id rather than its number, so cards of the same
     * type get the same list.
     */
    public void getBonuses(Card card, Connector.ResponseGetBonusesInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("tarjeta_tipo", card.getCardTypeId());

            this.connect(URL_RUN + "bonos/tipos/", METHOD_POST, 0, data, (status, error, response) -> {
                ArrayList<Bonus> bonuses = null;
                if (status == STATUS_OK) {
                    try {

                        bonuses = new ArrayList<Bonus>(Arrays.asList(new Gson().fromJson(response.getJSONArray("data").toString(), Bonus[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, bonuses);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Buys a bonus for a card and passes on data.link, or null in the same cases as rechargeCard.
     */
    public void purchaseBonus(Card card, Bonus bonus, Connector.ResponsePurchaseBonusInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("tarjeta", card.getTarjeta());
            data.put("bono", bonus.getId());

            this.connect(URL_RUN + "bonos/comprar/", METHOD_POST, 0, data, (status, error, response) -> {
                String url = null;
                if (status == STATUS_OK) {
                    try {

                        url = response.getJSONObject("data").getString("link");

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, url);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Requests a QR for the card of the bonus, and the selfie key is added only when a bitmap is
     * given. On STATUS_OK the QR from data is tagged with the card id and the current ISO
     * timestamp from Utils, then saved locally with the same get and release pairing as
     * getStopImage.
     */
    public void useCardBonus(CardBonus cardBonus, Bitmap selfie, Connector.ResponseCardBonusQrInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("tarjeta", cardBonus.getCardId());
            if (selfie != null) data.put("selfie", Utils.imageBase64(selfie));

            this.connect(URL_RUN + "bonos/qr/", METHOD_POST, 0, data, (status, error, response) -> {
                SQLiteDatabase db = Database.getInstance(this.context).getWritableDatabase();

                CardBonusQr cardBonusQr = null;
                if (status == STATUS_OK) {
                    try {

                        cardBonusQr = new Gson().fromJson(response.getJSONObject("data").toString(), CardBonusQr.class);
                        cardBonusQr.setCardId(cardBonus.getCardId());
                        cardBonusQr.setTimestamp(Utils.nowISOTimestampString());
                        cardBonusQr.save(db);

                    } catch(Exception e) {

                        e.printStackTrace();

                    } catch(Error e) {

                        Database.getInstance(this.context).releaseWritableDatabase();
                        throw e;

                    }
                }

                Database.getInstance(this.context).releaseWritableDatabase();

                listener.onResponse(status, error, cardBonusQr);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Runs the whole request on a background thread, so connect sees a non-main thread and calls
     * back synchronously there. This lets the callback download and unpack catalog files through
     * ProcedureRequirementCatalog.processFile without blocking the UI. Only the final listener
     * call is posted to the main thread. Any exception in the callback, including a missing key,
     * becomes status -1 with the exception's message.
     */
    public void getProcedureRequirements(CardType cardType, String tutorsCurp, Connector.ResponseGetProcedureRequirementsInterface listener) {
        Utils.executeInBackgroundThread(() -> {
            try {

                JSONObject data = new JSONObject();
                data.put("tarjeta_tipo", cardType.getId());
                data.put("curp", tutorsCurp);

                this.connect(URL_RUN + "tramites_rep/requisitos/", METHOD_POST, 0, data, (status, error, response) -> {
                    try {

                        ArrayList<ProcedureRequirement> requirements = new ArrayList<>();
                        int curpValue = 0;
                        boolean curpValid = false;
                        if (status == STATUS_OK) {

                            JSONArray requirementsJson = response.getJSONArray("requisitos");
                            for (int i = 0; i < requirementsJson.length(); i++) {
                                // Logs each requirement's raw JSON at warning level before
                                // anything is parsed.
                                Log.w(this.getClass().toString(), requirementsJson.getJSONObject(i).toString());
                            }

                            // The catalog MD5 and tar URLs come in the reply. processFile runs
                            // before the requirements are parsed, so a failure there skips parsing
                            // and reports -1.
                            ProcedureRequirementCatalog.processFile(this.context,
                                response.getJSONObject("catalogos").getString("url_md5"),
                                response.getJSONObject("catalogos").getString("url_tar"));

                            requirements.addAll(new ArrayList<ProcedureRequirement>(Arrays.asList(new Gson().fromJson(response.getJSONArray("requisitos").toString(), ProcedureRequirement[].class))));
                            curpValue = response.getInt("tipo");
                            curpValid = response.getBoolean("curp_valido");

                        }

                        // The lambda below needs effectively final copies of values assigned
                        // inside the if block.
                        int finalCurpValue = curpValue;
                        boolean finalCurpValid = curpValid;
                        Utils.executeInMainThread(() -> {
                            listener.onResponse(status, error, finalCurpValue, finalCurpValid, tutorsCurp, requirements);
                        });

                    } catch(Exception e) {

                        e.printStackTrace();

                        Utils.executeInMainThread(() -> {
                            listener.onResponse(-1, e.getLocalizedMessage(), 0, false, null, null);
                        });

                    }
                });

            } catch(Exception e) {

                // Only exceptions from building the body reach this catch, and in that case no
                // listener call happens.
                e.printStackTrace();

            }
        });
    }

    /**
     * Creates a new procedure from the CURP values returned by getProcedureRequirements and the
     * filled requirements array. The server's id is passed on, or 0 if the status is not OK or id
     * is missing.
     */
    public void setProcedure(int curpValue, String tutorsCurp, boolean curpValid, JSONArray requirements, Connector.ResponseSetProcedureInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("tipo", curpValue);
            data.put("curp", tutorsCurp);
            data.put("curp_valido", curpValid);
            data.put("requisitos", requirements);

            this.connect(URL_RUN + "tramites_rep/guardar/", METHOD_POST, 0, data, (status, error, response) -> {
                int id = 0;
                if (status == STATUS_OK) {
                    try {

                        id = response.getInt("id");

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, id);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Updates an existing procedure, identified by its id, with a new requirements array; only the
     * status and error text come back.
     */
    public void setProcedure(Procedure procedure, JSONArray requirements, Connector.ResponseNoDataInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("id", procedure.getId());
            data.put("requisitos", requirements);

            this.connect(URL_RUN + "tramites_rep/actualizar/", METHOD_POST, 0, data, (status, error, response) -> {
                listener.onResponse(status, error);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Reads the tramites array of the reply as Procedure objects.
     */
    public void getProcedures(Connector.ResponseGetProceduresInterface listener) {
        try {

            this.connect(URL_RUN + "tramites_rep/listado/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                ArrayList<Procedure> procedures = null;
                if (status == STATUS_OK) {
                    try {

                        procedures = new ArrayList<Procedure>(Arrays.asList(new Gson().fromJson(data.getJSONArray("tramites").toString(), Procedure[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, procedures);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Follows the same background pattern as getProcedureRequirements. The catalog files are
     * processed and requisitos parsed on the worker thread, then the list, or -1 with the
     * exception's message and null, is posted to the main thread.
     */
    public void getProcedure(Procedure procedure, Connector.ResponseGetProcedureInterface listener) {
        Utils.executeInBackgroundThread(() -> {
            try {

                JSONObject data = new JSONObject();
                data.put("id", procedure.getId());

                this.connect(URL_RUN + "tramites_rep/consultar/", METHOD_POST, 0, data, (status, error, response) -> {
                    try {

                        ArrayList<ProcedureRequirement> requirements = new ArrayList<>();
                        if (status == STATUS_OK) {

                            ProcedureRequirementCatalog.processFile(this.context,
                                response.getJSONObject("catalogos").getString("url_md5"),
                                response.getJSONObject("catalogos").getString("url_tar"));

                            requirements.addAll(new ArrayList<ProcedureRequirement>(Arrays.asList(new Gson().fromJson(response.getJSONArray("requisitos").toString(), ProcedureRequirement[].class))));

                        }

                        Utils.executeInMainThread(() -> {
                            listener.onResponse(status, error, requirements);
                        });

                    } catch(Exception e) {

                        e.printStackTrace();

                        Utils.executeInMainThread(() -> {
                            listener.onResponse(-1, e.getLocalizedMessage(), null);
                        });

                    }
                });

            } catch(Exception e) {

                e.printStackTrace();

            }
        });
    }

    /**
     * Reads the content behind the Uri into Base64 before the call, so this work happens on the
     * calling thread. On success the server's file_name is passed on, and an empty string
     * otherwise.
     */
    public void uploadFile(Uri file, Connector.ResponseUploadFileInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("archivo", Utils.externalFileToBase64(this.context, file));

            this.connect(URL_RUN + "tramites_rep/cargarArchivo/", METHOD_POST, 0, data, (status, error, response) -> {
                String fileName = "";
                if (status == STATUS_OK) {
                    try {

                        fileName = response.getString("file_name");

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, fileName);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Bitmap variant of uploadFile. It posts to the same endpoint with the archivo value from
     * Utils.imageBase64 and passes on file_name the same way.
     */
    public void uploadImage(Bitmap image, Connector.ResponseUploadFileInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("archivo", Utils.imageBase64(image));

            this.connect(URL_RUN + "tramites_rep/cargarArchivo/", METHOD_POST, 0, data, (status, error, response) -> {
                String fileName = "";
                if (status == STATUS_OK) {
                    try {

                        fileName = response.getString("file_name");

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, fileName);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Sends the CURP together with the requirement's consecutivo as id_requisito and maps
     * autocompletar_tutor into CurpItem suggestions.
     */
    public void validateCurp(String tutorCurp, ProcedureRequirement procedureRequirement, Connector.ResponseGetCurpItemsInterface listener) {
        try {

            JSONObject data = new JSONObject();
            data.put("curp", tutorCurp);
            data.put("id_requisito", procedureRequirement.getConsecutivo());

            this.connect(URL_RUN + "tramites_rep/validaCurp/", METHOD_POST, 0, data, (status, error, response) -> {
                ArrayList<CurpItem> curpItems = null;
                if (status == STATUS_OK) {
                    try {

                        curpItems = new ArrayList<CurpItem>(Arrays.asList(new Gson().fromJson(response.getJSONArray("autocompletar_tutor").toString(), CurpItem[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, curpItems);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Picks the endpoint from ticketType: 1 uses tickets/tipos/, 2 uses tickets/aclaracion/ and 3
     * uses tickets/bloqueo/. Any other value leaves action empty, so the request goes to URL_RUN
     * itself. Each reply is read from its tipos array.
     */
    public void getTicketTypes(int ticketType, Connector.ResponseGetTicketTypesInterface listener) {
        try {

            String action = "";
            if (ticketType == 1) action = "tickets/tipos/";
            else if (ticketType == 2) action = "tickets/aclaracion/";
            else if (ticketType == 3) action = "tickets/bloqueo/";

            JSONObject data = new JSONObject();

            this.connect(URL_RUN + action, METHOD_POST, 0, data, (status, error, response) -> {
                ArrayList<TicketType> ticketTypes = null;
                if (status == STATUS_OK) {
                    try {

                        ticketTypes = new ArrayList<TicketType>(Arrays.asList(new Gson().fromJson(response.getJSONArray("tipos").toString(), TicketType[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, ticketTypes);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    public void setTicket(int ticketType, String economico, Card card, CardInformation.Use use, CardInformation.Recharge recharge, double latitude, double longitude, ArrayList<TicketTypeRequirement> ticketTypeRequirements, Connector.ResponseSetTicketInterface listener) {
        try {

            JSONObject data = new JSONObject();
            // The id 0, tipo, coordinates and requirements, serialized by Gson into a JSON array,
            // form the common part of every ticket body.
            data.put("id", 0);
            data.put("tipo", ticketType);
            data.put("latitud", latitude);
            data.put("longitud", longitude);
            data.put("requisitos", new JSONArray(new Gson().toJson(ticketTypeRequirements)));

            // The endpoint depends on which identifiers are given, checked in order. A non-null
            // economico wins and posts to tickets/guarda/. Otherwise a non-null card posts to
            // guardaAclaracion/ when use or recharge is set, and to guardaBloqueado/ when neither
            // is. With neither economico nor card, action stays empty, new URL fails inside
            // doConnect, and the listener gets STATUS_NO_INTERNET.
            String action = "";
            if (economico != null) {

                data.put("economico", economico);

                action = URL_COMPUTE + "tickets/guarda/";

            } else if (card != null) {

                data.put("tarjeta", card.getTarjeta());

                if (use != null || recharge != null) {

                    action = URL_COMPUTE + "tickets/guardaAclaracion/";

                    if (use != null) {

                        data.put("fecha", use.getFecha());
                        data.put("monto", use.getMonto());

                    }

                    // Both branches write the same fecha and monto keys, so when use and recharge
                    // are both given, the recharge values replace the use values.
                    if (recharge != null) {

                        data.put("fecha", recharge.getFecha());
                        data.put("monto", recharge.getMonto());

                    }

                } else {

                    action = URL_COMPUTE + "tickets/guardaBloqueado/";

                }

            }

            this.connect(action, METHOD_POST, 0, data, (status, error, response) -> {
                int ticketId = 0;
                if (status == STATUS_OK) {
                    try {

                        ticketId = response.getInt("id");

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, ticketId);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Uses the 10 s timeout, then mirrors the server's tickets into the local table with the same
     * remove-then-save order and get and release pairing as getCards.
     */
    public void getTickets(Connector.ResponseGetTicketsInterface listener) {
        try {

            this.timeout = 10000;
            this.connect(URL_RUN + "tickets/listado/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                SQLiteDatabase db = Database.getInstance(this.context).getWritableDatabase();

                ArrayList<Ticket> tickets = null;
                if (status == STATUS_OK) {
                    try {

                        tickets = new ArrayList<Ticket>(Arrays.asList(new Gson().fromJson(data.getJSONArray("tickets").toString(), Ticket[].class)));

                        Ticket.removeAll(db);
                        for (Ticket ticket : tickets) {
                            // Tickets with an id above 10 are also logged as Gson JSON before they
                            // are saved.
                            if (ticket.getId() > 10) Log.w(this.getClass().toString(), new Gson().toJson(ticket));
                            ticket.save(db);
                        }

                    } catch(Exception e) {

                        e.printStackTrace();

                    } catch(Error e) {

                        Database.getInstance(this.context).releaseWritableDatabase();
                        throw e;

                    }
                }

                Database.getInstance(this.context).releaseWritableDatabase();

                listener.onResponse(status, error, tickets);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Reads notificaciones as Notification objects; nothing is stored locally.
     */
    public void getNotifications(Connector.ResponseGetNotificationsInterface listener) {
        try {

            this.connect(URL_RUN + "notificaciones/listado/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                ArrayList<Notification> notifications = null;
                if (status == STATUS_OK) {
                    try {

                        notifications = new ArrayList<Notification>(Arrays.asList(new Gson().fromJson(data.getJSONArray("notificaciones").toString(), Notification[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, notifications);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Reads documentos as MapPdf objects; nothing is stored locally.
     */
    public void getMapPdfs(Connector.ResponseGetMapPdfsInterface listener) {
        try {

            this.connect(URL_RUN + "documentos/mapas/", METHOD_POST, 0, new JSONObject(), (status, error, data) -> {
                ArrayList<MapPdf> mapPdfs = null;
                if (status == STATUS_OK) {
                    try {

                        mapPdfs = new ArrayList<MapPdf>(Arrays.asList(new Gson().fromJson(data.getJSONArray("documentos").toString(), MapPdf[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, mapPdfs);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Sends the formatted id of each requested line in a rutas array, so two lines give a
     * two-element array and an empty list sends an empty array. The economicos reply is mapped to
     * Bus positions.
     */
    public void getBuses(ArrayList<Line> lines, Connector.ResponseGetBusesInterface listener) {
        try {

            JSONArray linesJson = new JSONArray();
            for (Line line : lines) {

                linesJson.put(line.getFormattedId());

            }

            JSONObject data = new JSONObject();
            data.put("rutas", linesJson);

            this.connect(URL_RUN + "rutas/posicion/", METHOD_POST, 0, data, (status, error, response) -> {
                ArrayList<Bus> buses = null;
                if (status == STATUS_OK) {
                    try {

                        buses = new ArrayList<Bus>(Arrays.asList(new Gson().fromJson(response.getJSONArray("economicos").toString(), Bus[].class)));

                    } catch(Exception e) {

                        e.printStackTrace();

                    }
                }

                listener.onResponse(status, error, buses);
            });

        } catch(Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Refreshes the route and stop data files when the published MD5 changes, entirely on a
     * background thread. It reads the MD5 text from the URL stored by init and compares it with
     * the stored hash. When they differ, it downloads the gzip tar archive, unpacks it to a
     * temporary tar, extracts every entry into the app's files directory, deletes both temporary
     * files, and only then stores the new MD5. The listener always runs on the main thread and
     * gets STATUS_OK also when nothing changed.
     */
    public void getCatalogs(Connector.ResponseNoDataInterface listener) {
        Utils.executeInBackgroundThread(() -> {
            int status = STATUS_OK;
            String error = "";
            try {

                Configuration conf = new Configuration(this.context);

                String currentMd5 = conf.getFileDataMd5();

                URL url = new URL(conf.getFileDataMd5Url());
                InputStream is = url.openStream();
                StringWriter sw = new StringWriter();
                IOUtils.copy(is, sw, "UTF-8");
                is.close();
                // Whitespace and any trailing newline are trimmed so that the text can compare
                // equal to the stored hash.
                String md5 = sw.toString().trim();
                Log.w(this.getClass().toString(), "currentMd5: " + currentMd5 + " md5: " + md5);

                if (!currentMd5.equals(md5)) {

                    Log.w(this.getClass().toString(), "*************** procesa");
                    FileOutputStream fosGz = null;
                    FileOutputStream fosTar = null;
                    File fileGz = context.getFileStreamPath("iqt.tar.gz");
                    File fileTar = context.getFileStreamPath("iqt.tar");
                    // One 4095-byte buffer is reused for the download, the decompression and the
                    // extraction.
                    byte[] buffer = new byte[4095];
                    int n;

                    url = new URL(conf.getFileDataUrl());
                    is = url.openStream();
                    fosGz = new FileOutputStream(fileGz);
                    // read returns -1 at the end of the stream, which ends each copy loop; it
                    // returns 0 only for a zero-length request, which this buffer never makes.
                    while ((n = is.read(buffer, 0, buffer.length)) > 0) {
                        fosGz.write(buffer, 0, n);
                    }
                    fosGz.close();
                    is.close();
                    System.gc();

                    fosTar = new FileOutputStream(fileTar);
                    // The archive is decompressed from the saved file into iqt.tar in a second
                    // pass, so both files exist on disk until the deletes below.
                    GZIPInputStream gzipis = new GZIPInputStream(new BufferedInputStream(new FileInputStream(fileGz)));
                    while ((n = gzipis.read(buffer, 0, buffer.length)) > 0) {
                        fosTar.write(buffer, 0, n);
                    }
                    gzipis.close();
                    fosTar.close();

                    TarEntry entry;

                    TarInputStream tarInputStream = new TarInputStream(new BufferedInputStream(new FileInputStream(fileTar)));
                    // Each entry is written to a file in the app's files directory under the
                    // entry's name, replacing any file already there.
                    while ((entry = tarInputStream.getNextEntry()) != null) {
                        Log.w(this.getClass().toString(), "*********** " + entry.getName());
                        FileOutputStream fos = new FileOutputStream(context.getFileStreamPath(entry.getName()));
                        // TarInputStream reads stop at the end of the current entry, so this inner
                        // loop copies exactly one file.
                        while ((n = tarInputStream.read(buffer, 0, buffer.length)) > 0) {
                            fos.write(buffer, 0, n);
                        }
                        fos.close();
                    }

                    tarInputStream.close();
                    fileTar.delete();
                    fileGz.delete();

                    // Stored last, so a failure at any earlier step leaves the old hash, and the
                    // next call downloads everything again.
                    conf.setFileDataMd5(md5);

                }

            } catch (Exception e) {

                e.printStackTrace();

                // Any failure in the check, the download or the extraction is reported as -1 with
                // the exception's message.
                status = -1;
                error = e.getLocalizedMessage();

            }

            int finalStatus = status;
            String finalError = error;
            // The result is posted to the main thread, and an exception from the listener is
            // printed rather than propagated.
            Utils.executeInMainThread(() -> {
                try {

                    listener.onResponse(finalStatus, finalError);

                } catch(Exception e) {

                    e.printStackTrace();

                }
            });
        });
    }

    //
    // Private methods
    //
    private void connect(String url, String method, int id, JSONObject data, ConnectInterface listener) {
        // Records whether the caller is on the main thread; doConnect reads this field afterwards
        // to decide where to call the listener. From the main thread the network work moves to a
        // background thread and the result is posted back. From any other thread, doConnect runs
        // and calls back synchronously on that thread.
        this.isFromMainThread = Looper.myLooper() == Looper.getMainLooper();
        Log.w(this.getClass().toString(), "isFromMainThread: " + this.isFromMainThread);
        if (this.isFromMainThread) {

            Utils.executeInBackgroundThread(() -> {
                this.doConnect(url, method, id, data, listener);
            });

        } else {

            this.doConnect(url, method, id, data, listener);

        }
    }

    /**
     * Performs one signed HTTP request and ends by calling the listener once, whatever the
     * outcome.
     */
    private void doConnect(String url, String method, int id, JSONObject data, ConnectInterface listener) {

        int status = 0;
        String error = "";
        JSONObject response = null;
        try {

            // Every body gains the device's language code under locale, for example es, before it
            // is serialized and signed.
            data.put("locale", Locale.getDefault().getLanguage());

            byte[] rawData;

            // A positive id is appended as an extra path segment, so a url ending in x/ with id 7
            // ends in x//7. Every caller here passes 0, so the URL is unchanged.
            url = id > 0 ? url + "/" + id : url;

            if (data != null) {

                if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) {

                    // POST and PUT send the JSON text as UTF-8 bytes; the digest below covers
                    // exactly these bytes.
                    rawData = data.toString().getBytes("UTF-8");

                } else if (method.equals(METHOD_GET)) {

                    // GET turns each key into a query parameter encoded with URLEncoder, so
                    // {"q":"a b"} gives ?q=a+b. An int[] value expands to repeated key[] pairs, so
                    // ids [3, 4] give ids[]=3&ids[]=4, and the request body is then empty.
                    String query = "";
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()){
                        String key = keys.next();
                        if (query.length() == 0) query += "?";
                        else query += "&";
                        if (data.get(key).getClass().isArray()) {
                            String separator = "";
                            for (int _id : (int[]) data.get(key)) {
                                query += separator + key + "[]=" + URLEncoder.encode("" + _id, "UTF-8");
                                separator = "&";
                            }
                        } else {
                            query += key + "=" + URLEncoder.encode(data.get(key).toString(), "UTF-8");
                        }
                    }
                    url += query;

                    rawData = "".getBytes("UTF-8");

                } else {

                    rawData = "".getBytes("UTF-8");

                }

            } else {

                rawData = "".getBytes("UTF-8");

            }

            //

            Configuration conf = new Configuration(this.context);
            String fingerprint = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
            // Current time in whole seconds; its decimal text is both sent in x-rym-content-time
            // and signed.
            long timestamp = Calendar.getInstance().getTime().getTime() / 1000;
            // SHA-256 of the exact body bytes, Base64-encoded, with trim removing the line break
            // that Base64.DEFAULT appends.
            String contentDigest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(rawData), Base64.DEFAULT).trim();

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "HmacSHA256"));
            // HMAC-SHA256 keyed with SECRET_KEY over the timestamp text only, so the signature
            // changes every second. The body is tied to the request through the separate digest
            // header.
            String contentSignature = Base64.encodeToString(mac.doFinal((timestamp+"").getBytes("UTF-8")), Base64.DEFAULT).trim();

            //

            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();

            conn.setUseCaches(false);
            conn.setDoInput(true);
            // Both timeouts use the per-instance value: 45 s by default, or 10 s after init or
            // getTickets.
            conn.setConnectTimeout(this.timeout);
            conn.setReadTimeout(this.timeout);
            conn.setRequestMethod(method);

            if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) conn.setDoOutput(true);
            conn.setRequestMethod(METHOD_POST);

            conn.setRequestProperty("api-key", API_KEY);
            // token-app carries the device id stored in Configuration on every request.
            conn.setRequestProperty("token-app", conf.getDeviceId());
            conn.setRequestProperty("x-rym-content-time", timestamp+"");
            conn.setRequestProperty("x-rym-content-digest", contentDigest);
            conn.setRequestProperty("x-rym-content-signature", contentSignature);

            // The server may gzip the reply, which is why both response branches check
            // Content-Encoding.
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            conn.setRequestProperty("Connection", "keep-alive");

            if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) {

                // The body is written only for POST and PUT, matching the setDoOutput call above.
                conn.getOutputStream().write(rawData);
                conn.getOutputStream().close();

            }

            Log.w(this.getClass().toString(), "url: " + url + " rawRequestData: " + new String(rawData, "UTF-8"));

            // Read the response.
            status = conn.getResponseCode();

            // Only an HTTP 200 reply is read from the input stream; any other code reads the error
            // stream, which can be null when the server sent no body.
            if (status == HttpURLConnection.HTTP_OK) {

                boolean isGzipEncoded = false;
                final String encoding = conn.getHeaderField("Content-Encoding");
                // Matches gzip anywhere in the header value after lowercasing, so GZIP and "gzip,
                // br" both switch to GZIPInputStream.
                if (encoding != null && encoding.toLowerCase().contains("gzip")) isGzipEncoded = true;

                InputStream is = isGzipEncoded ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream();
                StringWriter sw = new StringWriter();
                IOUtils.copy(is, sw, "UTF-8");
                is.close();

                String responseText = sw.toString();
                Log.w(this.getClass().toString(), "url: " + url + " response: " + responseText);

                // a response whose status is not "ok", or that has no status, is reported as an
                // application error
                try {

                    response = new JSONObject(responseText);
                    if (!response.getString("status").equals("ok")) status = STATUS_APP_ERROR;
                    // The error field is copied even when status is "ok", so a 200 reply can still
                    // carry a message.
                    if (response.has("error")) error = response.getString("error");

                } catch(Exception e) {

                    e.printStackTrace();
                    // The message keeps the HTTP code, for example "Status: 200 " followed by the
                    // parser's message. response stays set when the text was JSON but lacked the
                    // status key.
                    error = "Status: " + status + " " + e.getLocalizedMessage();
                    status = STATUS_APP_ERROR;

                }

            } else {

                boolean isGzipEncoded = false;
                final String encoding = conn.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.toLowerCase().contains("gzip")) isGzipEncoded = true;

                // On a non-200 code, the reply JSON, if any, is still passed on as data, and its
                // error field becomes the message. If the body cannot be parsed, the message is
                // "Status: " plus the code and the parse error.
                InputStream is = isGzipEncoded ? new GZIPInputStream(conn.getErrorStream()) : conn.getErrorStream();
                if (is != null) {
                    StringWriter sw = new StringWriter();
                    IOUtils.copy(is, sw, "UTF-8");

                    String responseText = sw.toString();
                    Log.w(this.getClass().toString(), "url: " + url + " status: " + status + " response: " + responseText);

                    try {

                        response = new JSONObject(responseText);
                        error = response.getString("error");

                    } catch(Exception e) {

                        e.printStackTrace();
                        error = "Status: " + status + " " + e.getLocalizedMessage();

                    }
                } else {

                    // With no error body, error stays empty and only the HTTP code reaches the
                    // listener.
                    Log.w(this.getClass().toString(), "url: " + url + " status: " + status + " rawRequestData: " + new String(rawData, "UTF-8"));

                }

            }

        } catch(Exception e) {

            Log.w(this.getClass().toString(), "url: " + url + " ex: " + e.getMessage());

            e.printStackTrace();

            // Any exception in the whole request is reported this way, whether it comes from
            // building the URL, encoding, signing, the network or a timeout.
            status = STATUS_NO_INTERNET;
            error = this.context.getString(R.string.check_your_internet_connection);

        }

        System.gc();

        int finalStatus = status;
        String finalError = error;
        JSONObject finalResponse = response;

        // Uses the flag recorded by connect. A main-thread caller gets the callback posted to the
        // main thread, with listener exceptions printed. Otherwise the callback runs right here on
        // the worker thread, and its exceptions propagate to whoever called connect.
        if (this.isFromMainThread) {

            Utils.executeInMainThread(() -> {

                try {

                    listener.onFinish(finalStatus, finalError, finalResponse);

                } catch(Exception e) {

                    e.printStackTrace();

                }
            });

        } else {

            listener.onFinish(finalStatus, finalError, finalResponse);

        }

    }

}
