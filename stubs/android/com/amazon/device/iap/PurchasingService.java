// Stand-in for Amazon's in-app purchasing service. It answers unpaid: a purchase request gets a
// new request id and nothing is bought.
package com.amazon.device.iap;

import com.amazon.device.iap.model.RequestId;

public final class PurchasingService {

    private PurchasingService() {
    }

    public static RequestId purchase(String sku) {
        // Unlike Amazon's PurchasingService, which later reports the outcome to the registered
        // PurchasingListener, this stub never sends any purchase response.
        return new RequestId();
    }
}
