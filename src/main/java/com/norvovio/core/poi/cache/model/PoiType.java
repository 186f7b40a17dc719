package com.norvovio.core.poi.cache.model;

import com.google.gson.annotations.SerializedName;
import com.norvovio.core.poi.model.LocalizedName;

import java.util.List;

/**
 * A kind of point of interest offered for a city (an element of PoiTypes "types"): its id, which
 * the POIs of the kind carry as their "typeId", its names per language and its pin images.
 */
public class PoiType {

    @SerializedName("id")
    private String typeId;
    @SerializedName("names")
    private List<LocalizedName> names;
    @SerializedName("imageUrl")
    private String imageUrl;
    @SerializedName("selectedImageUrl")
    private String selectedImageUrl;

    public String getTypeId() {
        return typeId;
    }

    /**
     * Null when the JSON carries no "names" key.
     */
    public List<LocalizedName> getNames() {
        return names;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSelectedImageUrl() {
        return selectedImageUrl;
    }
}
