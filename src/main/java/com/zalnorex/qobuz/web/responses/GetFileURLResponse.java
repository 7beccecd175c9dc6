/*
 * Maps a track's file URL reply through Gson. getUrl adds the track id and the format value to the
 * URL as a fragment. putInDatabase copies the sample flag onto an already stored track row and
 * notifies the playing-list and playlist track URIs. toString writes the fields back as JSON.
 * FileFormatDeserializer maps the numeric format id to a FileFormat, and Restriction holds one
 * restriction code.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.net.URL;

public class GetFileURLResponse implements QobuzResponse {

    /**
     * Private, so callers read it through getUrl, which adds the track and format fragment.
     */
    @SerializedName("url")
    private URL url;

    @SerializedName("track_id")
    public long trackId;

    @SerializedName("mime_type")
    public String mimeType;

    @SerializedName("restrictions")
    public Restriction[] restrictions;

    /**
     * Stays false when the reply omits it. putInDatabase writes this value into the track's sample
     * override column.
     */
    @SerializedName("sample")
    public boolean sample = false;

    @SerializedName("format_id")
    public FileFormat format;

    public String getUrl() {
        // Returns null unless both url and format are set. For example, track 42 gives the URL
        // followed by #_TEID=42&_FMT= and the format's value.
        return (url != null && format != null) ? url.toString()
                + "#_TEID=" + trackId + "&_FMT=" +
                format.value : null;
    }

    @Override
    public boolean putInDatabase(final Context context) throws RemoteException,
            OperationApplicationException {

        // Only a track already found locally is updated. Otherwise nothing is written, and false
        // is still returned.
        Track track = Track.get(context, trackId);

        if (track != null) {
            ContentValues values = new ContentValues();
            values.put(QobuzContent.Track.Columns.SAMPLE_OVERRIDE.getName(), sample);

            String where = QobuzContent.Track.Columns.ID.getName() + "=?";
            String[] selectionArgs = {
                    Long.toString(trackId)
            };

            // Removes the cached Track so a later lookup does not return the object cached before
            // this update.
            EntityCache.removeFromCache(Track.class, trackId);
            ContentResolver cr = context.getContentResolver();
            cr.update(QobuzContent.Track.CONTENT_URI, values, where, selectionArgs);
            // Both track list URIs are notified explicitly, because the update only targets the
            // track URI.
            cr.notifyChange(QobuzContent.PlayinglistTrack.CONTENT_URI, null);
            cr.notifyChange(QobuzContent.PlaylistTrack.CONTENT_URI, null);
        }

        return false;
    }

    public static class Restriction {
        @SerializedName("code")
        public String code;
    }

    public static class FileFormatDeserializer implements
            JsonDeserializer<FileFormat> {

        private static FileFormatDeserializer instance;

        @Override
        public FileFormat deserialize(final JsonElement json,
                                      final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            // Any value other than 5 or 6 maps to FileFormat.DEFAULT instead of failing.
            int fileFormat = json.getAsInt();
            FileFormat format = null;

            switch (fileFormat) {
                case 5:
                    format = FileFormat.MP3;
                    break;
                case 6:
                    format = FileFormat.FLAC;
                    break;
                default:
                    format = FileFormat.DEFAULT;
                    break;
            }
            return format;
        }

        /**
         * Creates one shared instance on the first call and returns it on every later call.
         */
        public static FileFormatDeserializer getInstance() {
            if (instance == null) {
                instance = new FileFormatDeserializer();
            }
            return instance;
        }
    }

    @Override
    public String toString() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("track_id", trackId);
        // A missing url is written as the string "null" rather than a JSON null. A missing format
        // is written as 5, which FileFormatDeserializer reads back as MP3.
        jsonObject.addProperty("url", url == null ? "null" : url.toString());
        jsonObject.addProperty("format_id", format == null ? 5 : format.value);
        jsonObject.addProperty("mime_type", mimeType);
        jsonObject.addProperty("sample", sample);

        // The restrictions key is left out entirely when there are no restrictions.
        if (restrictions != null) {
            JsonArray restrictionArray = new JsonArray();

            for (Restriction r : restrictions) {
                JsonObject jsonRestriction = new JsonObject();
                jsonRestriction.addProperty("code", r.code);

                restrictionArray.add(jsonRestriction);
            }

            jsonObject.add("restrictions", restrictionArray);
        }

        return jsonObject.toString();
    }
}
