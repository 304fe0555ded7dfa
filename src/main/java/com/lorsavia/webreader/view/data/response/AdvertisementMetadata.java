package com.lorsavia.webreader.view.data.response;

import java.util.List;
import java.util.Map;

/**
 * The advertisements of WSAdvertisement.json, each a map of id, type, imageUrl and linkUrl.
 */
public class AdvertisementMetadata extends WSBase {
    private List<Map<String, String>> advertisements;

    public List<Map<String, String>> getAdvertisements() {
        return advertisements;
    }

    public void setAdvertisements(List<Map<String, String>> advertisements) {
        this.advertisements = advertisements;
    }
}
