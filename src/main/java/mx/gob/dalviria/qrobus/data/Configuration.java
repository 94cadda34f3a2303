/*
 * Stores app settings and server-provided values in one SharedPreferences file named after the
 * app_name string, each under a key taken from a string resource. Setters write with commit, which
 * blocks until the value is on disk. Getters read fresh from the preferences each time, so
 * instances hold no state but the Context and any number of them see the same values. User and
 * Device are stored as Gson JSON, with an empty string meaning none. Other string getters default
 * to an empty string and boolean getters to false.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.UUID;

import mx.gob.dalviria.qrobus.R;

public class Configuration
{
    /**
     * Public constant; no method of this class reads it.
     */
    public static final LatLng DEFAULT_LAT_LNG                          = new LatLng (20.593056, -100.392222);
    /**
     * Needed both to resolve the string-resource keys and to open the preferences file; every
     * accessor goes through it.
     */
    private Context context                                             = null;

    public Configuration (Context context)
    {
        this.context = context;
    }

    /**
     * Creates the device id lazily. When the stored value is missing or empty, it generates a
     * random UUID, appends a fixed suffix, saves the result and returns it. Later calls return the
     * stored value unchanged.
     */
    public String getDeviceId ()
    {
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        SharedPreferences sharedPreferences = context.getSharedPreferences (context.getString (R.string.app_name), 0);
        String deviceId = sharedPreferences.getString (context.getString (R.string.resource_device_id), "");

        if (deviceId.length () == 0)
        {
            deviceId = UUID.randomUUID ().toString () + "20181113115522";
            SharedPreferences.Editor editor = sharedPreferences.edit ();
            editor.putString (context.getString (R.string.resource_device_id), deviceId);
            // commit writes synchronously, so the new id is on disk before it is returned.
            editor.commit ();
        }

        return deviceId;
    }

    /**
     * A null user is stored as an empty string, which getUser reads back as null; passing null is
     * how the user is cleared.
     */
    public void setUser (User user)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_user), user != null ? new Gson ().toJson (user) : "");
        editor.commit ();
    }

    /**
     * Returns null when nothing or an empty string is stored; otherwise Gson rebuilds a User from
     * the JSON written by setUser.
     */
    public User getUser ()
    {
        String json = context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_user), "");

        if (json.length () > 0)
            return new Gson ().fromJson (json, User.class);
        return null;
    }

    /**
     * Uses the same JSON scheme as setUser: passing null stores an empty string and so clears the
     * device.
     */
    public void setDevice (Device device)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_device), device != null ? new Gson ().toJson (device) : "");
        editor.commit ();
    }

    /**
     * Null when no device is stored; otherwise Gson rebuilds the Device written by setDevice.
     */
    public Device getDevice ()
    {
        String json = context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_device), "");

        if (json.length () > 0)
            return new Gson ().fromJson (json, Device.class);
        return null;
    }

    /**
     * The token is stored as given; a null value is written through putString without
     * substitution.
     */
    public void setPushToken (String pushToken)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_push_token), pushToken);
        editor.commit ();
    }

    /**
     * Returns an empty string, not null, when no token has been stored.
     */
    public String getPushToken ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_push_token), "");
    }

    public void setCurp (String curp)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_curp), curp);
        editor.commit ();
    }

    public String getCurp ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_curp), "");
    }

    /**
     * The flag is stored under resource_spotlight_main and read back by isSpotlightMain, which
     * defaults to false until it is first set.
     */
    public void setSpotlightMain (boolean mainActivitySpotlight)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putBoolean (context.getString (R.string.resource_spotlight_main), mainActivitySpotlight);
        editor.commit ();
    }

    public boolean isSpotlightMain ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getBoolean (context.getString (R.string.resource_spotlight_main), false);
    }

    /**
     * Stored under resource_spotlight_around and read by isSpotlightAround, which defaults to
     * false.
     */
    public void setSpotlightAround (boolean selectNearbyBusStopSpotlight)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putBoolean (context.getString (R.string.resource_spotlight_around), selectNearbyBusStopSpotlight);
        editor.commit ();
    }

    public boolean isSpotlightAround ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getBoolean (context.getString (R.string.resource_spotlight_around), false);
    }

    /**
     * Stored under resource_spotlight_route and read by isSpotlightRoute, which defaults to false.
     */
    public void setSpotlightRoute (boolean routeDetailActivitySpotlight)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putBoolean (context.getString (R.string.resource_spotlight_route), routeDetailActivitySpotlight);
        editor.commit ();
    }

    public boolean isSpotlightRoute ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getBoolean (context.getString (R.string.resource_spotlight_route), false);
    }

    /**
     * Only stores the text; this class neither fetches nor validates the address.
     */
    public void setFileDataUrl (String fileDataUrl)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_file_data_url), fileDataUrl);
        editor.commit ();
    }

    public String getFileDataUrl ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_file_data_url), "");
    }

    public void setFileDataMd5Url (String fileDataMd5Url)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_file_data_md5_url), fileDataMd5Url);
        editor.commit ();
    }

    public String getFileDataMd5Url ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_file_data_md5_url), "");
    }

    /**
     * Only keeps the MD5 text it is given; nothing here computes or compares checksums.
     */
    public void setFileDataMd5 (String fileDataMd5)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_file_data_md5), fileDataMd5);
        editor.commit ();
    }

    public String getFileDataMd5 ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_file_data_md5), "");
    }

    /**
     * Kept independently of the data-file entries, under its own key.
     */
    public void setFileBusLocationsUrl (String fileBusLocationsUrl)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_file_bus_locations_url), fileBusLocationsUrl);
        editor.commit ();
    }

    public String getFileBusLocationsUrl ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_file_bus_locations_url), "");
    }

    /**
     * Free text stored as given; getRechargeMessage returns an empty string until it is set.
     */
    public void setRechargeMessage (String message)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_recharge_message), message);
        editor.commit ();
    }

    public String getRechargeMessage ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_recharge_message), "");
    }

    public void setCardsShow (boolean show)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putBoolean (context.getString (R.string.resource_cards_show), show);
        editor.commit ();
    }

    /**
     * Defaults to false when the value has never been set.
     */
    public boolean getCardsShow ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getBoolean (context.getString (R.string.resource_cards_show), false);
    }

    public void setCardsMessage (String message)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_cards_message), message);
        editor.commit ();
    }

    public String getCardsMessage ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_cards_message), "");
    }

    /**
     * The raw image reference; getCardsImageFileName derives the on-disk name from it.
     */
    public void setCardsImage (String image)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_cards_image), image);
        editor.commit ();
    }

    public String getCardsImage ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_cards_image), "");
    }

    /**
     * URL-encodes the stored cards image reference into a single file name; for example, img/a
     * b.png becomes img%2Fa+b.png. An unset value encodes to an empty string, and any exception
     * also yields an empty string.
     */
    public String getCardsImageFileName ()
    {
        try
        {
            return URLEncoder.encode (getCardsImage (), "UTF-8");
        }

        catch (Exception ex)
        {
            return "";
        }
    }

    public void setCardsRecharge (boolean recharge)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putBoolean (context.getString (R.string.resource_cards_recharge), recharge);
        editor.commit ();
    }

    public boolean getCardsRecharge ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getBoolean (context.getString (R.string.resource_cards_recharge), false);
    }

    /**
     * Stored under resource_special_card_enabled; isSpecialCardEnabled defaults to false.
     */
    public void setSpecialCardEnabled (boolean enabled)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putBoolean (context.getString (R.string.resource_special_card_enabled), enabled);
        editor.commit ();
    }

    public boolean isSpecialCardEnabled ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getBoolean (context.getString (R.string.resource_special_card_enabled), false);
    }

    public void setSpecialCardMessage (String message)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_special_card_message), message);
        editor.commit ();
    }

    public String getSpecialCardMessage ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_special_card_message), "");
    }

    /**
     * Stored as given; unlike the cards image, no file-name helper is derived from it here.
     */
    public void setSpecialCardImage (String image)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_special_card_image), image);
        editor.commit ();
    }

    public String getSpecialCardImage ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_special_card_image), "");
    }

    public void setBonusesEnabled (boolean enabled)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putBoolean (context.getString (R.string.resource_bonuses_enabled), enabled);
        editor.commit ();
    }

    /**
     * Defaults to false, so bonuses read as disabled until a value is saved.
     */
    public boolean areBonusesEnabled ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getBoolean (context.getString (R.string.resource_bonuses_enabled), false);
    }

    /**
     * The setter and getter share the key resource_bonus_infography, whose spelling differs from
     * the method names.
     */
    public void setBonusesInfography (String bonusesInfography)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_bonus_infography), bonusesInfography);
        editor.commit ();
    }

    public String getBonusesInfography ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_bonus_infography), "");
    }

    /**
     * Same encoding and empty-string fallback as getCardsImageFileName, applied to the infography
     * reference.
     */
    public String getBonusesInfographyImageFileName ()
    {
        try
        {
            return URLEncoder.encode (getBonusesInfography (), "UTF-8");
        }

        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Stored as plain text under resource_guide_book and returned by getGuideBook, which defaults
     * to an empty string.
     */
    public void setGuideBook (String guideBook)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_guide_book), guideBook);
        editor.commit ();
    }

    public String getGuideBook ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_guide_book), "");
    }

    /**
     * Like the data-file MD5, only stored text; nothing here checks it against getFileCatalogs.
     */
    public void setFileCatalogsMd5 (String fileCatalogsMd5)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_file_catalogs_md5), fileCatalogsMd5);
        editor.commit ();
    }

    public String getFileCatalogsMd5 ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_file_catalogs_md5), "");
    }

    /**
     * Held as a single string; any structure inside it is up to whoever reads it.
     */
    public void setFileCatalogs (String fileCatalogs)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_file_catalogs), fileCatalogs);
        editor.commit ();
    }

    public String getFileCatalogs ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_file_catalogs), "");
    }

    /**
     * Stored under resource_do_not_show_special_card_invitation; the getter defaults to false when
     * the flag has never been set.
     */
    public void setDoNotShowSpecialCardInvitation (boolean doNotShowSpecialCardInvitation)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putBoolean (context.getString (R.string.resource_do_not_show_special_card_invitation), doNotShowSpecialCardInvitation);
        editor.commit ();
    }

    public boolean isDoNotShowSpecialCardInvitation ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getBoolean (context.getString (R.string.resource_do_not_show_special_card_invitation), false);
    }

    /**
     * Stored as plain text; getLandingGuide returns an empty string until it is set.
     */
    public void setLandingGuide (String landingGuide)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences (context.getString (R.string.app_name), 0).edit ();
        editor.putString (context.getString (R.string.resource_landing_guide), landingGuide);
        editor.commit ();
    }

    public String getLandingGuide ()
    {
        return context.getSharedPreferences (context.getString (R.string.app_name), 0).getString (context.getString (R.string.resource_landing_guide), "");
    }
}
