/*
 * Holds one purchase as a value fixed in the constructor, read back by WSSubscription into the
 * request body's user, product_id, token, payload, date_start and date_end fields.
 */
package com.veldato.controlmovil.geoposition.webservices.models;

/**
 * A purchased subscription as WSSubscription sends it. userId is the user's phone number;
 * dateStart and dateEnd are in seconds.
 */
public class Subscription {

    private String userId;
    private String productId;
    private String token;
    private String payload;
    /**
     * Example: Steps passes System.currentTimeMillis() / 1000 here and that plus 3600 as dateEnd,
     * a subscription ending one hour after it starts.
     */
    private long dateStart;
    private long dateEnd;

    public Subscription(String userId, String productId, String token, String payload, long dateStart, long dateEnd) {
        this.userId = userId;
        this.productId = productId;
        this.token = token;
        this.payload = payload;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
    }

    public String getUserId() {
        return userId;
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }

    public String getPayload() {
        return payload;
    }

    public long getDateStart() {
        return dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }
}
