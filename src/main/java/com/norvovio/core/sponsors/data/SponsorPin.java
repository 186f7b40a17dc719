package com.norvovio.core.sponsors.data;

import com.norvovio.core.sponsors.data.json.SponsorDetail;
import com.norvovio.core.util.PointOfInterest;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Map pin for a sponsor location. Label, type id, position and details are set one by one after
 * construction, so each can be null until its setter runs.
 */
public class SponsorPin implements PointOfInterest {

    private List<SponsorDetail> mDetails;

    private String mTypeId;
    private String mLabel;
    private LatLng mPosition;

    @Override
    public String getName() {
        // Always null for sponsor pins; the text for the pin is kept in the label.
        return null;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.mLabel = label;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        this.mPosition = position;
    }

    /**
     * @return the typeId
     */
    public String getTypeId() {
        return mTypeId;
    }

    /**
     * @param typeId the typeId to set
     */
    public void setTypeId(String typeId) {
        this.mTypeId = typeId;
    }

    /**
     * @return the details
     */
    public List<SponsorDetail> getDetails() {
        return mDetails;
    }

    /**
     * @param details the details to set
     */
    public void setDetails(List<SponsorDetail> details) {
        // Stores the caller's list itself, not a copy.
        this.mDetails = details;
    }

}
