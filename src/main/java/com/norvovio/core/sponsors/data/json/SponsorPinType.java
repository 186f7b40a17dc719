package com.norvovio.core.sponsors.data.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A kind of sponsored pin: its pin images (normal and selected) and its per-language details,
 * which the points of this type inherit.
 */
public class SponsorPinType {

    @SerializedName("id") private String id;
    @SerializedName("imgUrl") private String imgUrl;
    @SerializedName("selectedImgUrl") private String selectedImgUrl;
    @SerializedName("details") private List<SponsorDetail> details;

    public String getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getSelectedImgUrl() {
        return selectedImgUrl;
    }

    public List<SponsorDetail> getDetails() {
        return details;
    }

    public void setDetails(List<SponsorDetail> details) {
        this.details = details;
    }
}
