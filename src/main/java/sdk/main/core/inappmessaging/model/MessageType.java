/*
 * Kinds of in-app message layout; CouponMessage always reports COUPON.
 */
package sdk.main.core.inappmessaging.model;

/** Message type */
public enum MessageType {
    UNSUPPORTED,
    MODAL,
    IMAGE_ONLY,
    BANNER,
    CARD,
    COUPON
}
