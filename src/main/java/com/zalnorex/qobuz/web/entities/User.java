/*
 * Holds the account profile parsed from JSON: identity, locale codes, names and a credential. The
 * credential's parameters carry streaming-permission flags and id lists for suppliers, format
 * groups, excluded genres and labels. None of this reaches the database here, since
 * updateInDatabase, insertInDatabase and getContentValues all return null.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

public class User implements QobuzResponseItem {
    @SerializedName("id")
    public Long id;
    @SerializedName("login")
    public String login;
    @SerializedName("email")
    public String email;
    @SerializedName("avatar")
    public String avatar;
    @SerializedName("country")
    public String country;
    @SerializedName("country_code")
    public String countryCode;
    @SerializedName("language_code")
    public String languageCode;
    @SerializedName("firstname")
    public String firstName;
    @SerializedName("lastname")
    public String lastName;
    @SerializedName("credential")
    public Credential credential;

    /**
     * No serialized name is given, and its type declares no fields.
     */
    public PlayerSettings playerSettings;

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public ContentValues getContentValues(boolean isUpdate) {
        return null;
    }

    public static class PlayerSettings {

    }

    public static class Credential {
        @SerializedName("id")
        public Long id;
        @SerializedName("label")
        public String label;
        @SerializedName("description")
        public String description;
        @SerializedName("parameters")
        public Parameters parameters;

        /**
         * The four boolean flags default to false when their keys are absent. The id arrays stay
         * null when missing, so readers must tell null apart from an empty list.
         */
        public static class Parameters {
            @SerializedName("lossy_streaming")
            public boolean isLossyStreamingAvailable;
            @SerializedName("lossless_streaming")
            public boolean isLosslessStreamingAvailable;
            @SerializedName("mobile_streaming")
            public boolean isMobileStreamingAvailable;
            @SerializedName("offline_streaming")
            public boolean isOfflineStreamingAvailable;
            @SerializedName("short_label")
            public String shortLabel;
            @SerializedName("color_scheme")
            public ColorScheme colorScheme;
            @SerializedName("included_supplier_ids")
            public long[] includedSupplierIds;
            @SerializedName("included_format_group_ids")
            public long[] includedFormatGroupIds;
            @SerializedName("excluded_genre_ids")
            public long[] excludedGenreIds;
            @SerializedName("included_label_ids")
            public long[] includedLabelIds;

            /**
             * Only the logo string is mapped from the color scheme object.
             */
            public static class ColorScheme {
                @SerializedName("logo")
                public String logo;
            }
        }
    }
}
