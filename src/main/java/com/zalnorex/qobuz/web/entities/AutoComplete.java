/*
 * Plain Gson holder for one autocomplete suggestion: its offset, id, type and label, with no
 * behaviour.
 */
package com.zalnorex.qobuz.web.entities;

import com.google.gson.annotations.SerializedName;

public class AutoComplete {

    @SerializedName("offset")
    public Integer offset;
    @SerializedName("id")
    public String id;
    @SerializedName("type")
    public String type;
    @SerializedName("label")
    public String label;
}
