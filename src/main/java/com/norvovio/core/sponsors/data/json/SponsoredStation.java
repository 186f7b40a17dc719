/*
 * Gson-mapped entry that links a terminal name to a list of SponsorDetail records; the fields are
 * public, so callers can bypass the getters and setters.
 */
package com.norvovio.core.sponsors.data.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SponsoredStation {

    @SerializedName("terminalName")
    public String terminalName;
    @SerializedName("details")
    public List<SponsorDetail> details;

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public List<SponsorDetail> getDetails() {
        return details;
    }

    public void setDetails(List<SponsorDetail> details) {
        this.details = details;
    }
}
