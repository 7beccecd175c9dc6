/*
 * News article parsed by Gson from JSON and used for display and sharing, but never stored: each
 * database method returns null or false. getTitle turns the HTML title into styled text, and
 * getPublishDate converts the seconds timestamp. share builds the message texts from string
 * resources and passes them to QobuzUtils.shareItem.
 */
package com.zalnorex.qobuz.web.entities;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;

import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.zalnorex.qobuz2.R;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Article implements QobuzResponse, QobuzResponseItem {

    @SerializedName("id")
    public String id;
    /**
     * Protected field, read through getTitle, which parses it as HTML.
     */
    @SerializedName("title")
    protected String title;
    @SerializedName("abstract")
    public String summary;
    @SerializedName("description")
    public String description;
    @SerializedName("content")
    public String content;
    @SerializedName("image")
    public String image;
    @SerializedName("thumbnail")
    public String thumbnail;
    @SerializedName("url")
    public String url;
    @SerializedName("published_at")
    public Long publishedAt;
    @SerializedName("source")
    public String source;
    @SerializedName("category")
    public String category;
    @SerializedName("author")
    public String author;
    @SerializedName("extra")
    public Extra[] extra;
    @SerializedName("podcasts")
    public Podcasts podcasts;

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public boolean putInDatabase(Context context) throws RemoteException,
            OperationApplicationException {
        return false;
    }

    public Spanned getTitle() {
        return Html.fromHtml(title);
    }

    /**
     * publishedAt holds seconds while Date needs milliseconds, so 1,500,000,000 becomes
     * 1,500,000,000,000 ms. The multiply runs in long after unboxing, and a null timestamp gives
     * null.
     */
    public Date getPublishDate() {
        return (publishedAt != null ? new Date(publishedAt * 1000) : null);
    }

    public void share(Activity activity) {

        // Both texts use the raw title rather than the parsed one from getTitle; the short text
        // also carries the url.
        final String longText = activity.getString(R.string.share_article_subject, this.title);
        final String shortText = activity.getString(R.string.share_article_text, this.title, this.url);

        QobuzUtils.shareItem(activity, longText, shortText, this.title, this.url, this.image);
    }

    public String toString() {
        return this.title;
    }

    @Override
    public ContentValues getContentValues(boolean isUpdate) {
        return null;
    }

    /**
     * Non-static inner classes for the extra links and the podcast audio file; nothing in this
     * class reads them.
     */
    public class Extra {
        @SerializedName("id")
        public String id;

        @SerializedName("type")
        public String type;
    }

    public class Podcasts {
        @SerializedName("audio_files")
        public AudioFiles audioFiles;

        public class AudioFiles {
            @SerializedName("mp3")
            public String mp3;
        }
    }
}
