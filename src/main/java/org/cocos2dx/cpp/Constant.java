/*
 * Groups the integer result codes for a billing connection and for a product lookup. The handler
 * sends PRODUCT_NULL when the billing connection cannot start.
 */
package org.cocos2dx.cpp;

public class Constant {
    //BILLING_CONNECTION
    public interface BILLING_CONNECTION {
        int OK = 0;
        int FAILED = 1;
        int CANCEL = 2;
    }

    public interface BILLING_PRODUCT {
        int PRODUCT_NULL = 0;

        int PRODUCT_EMPTY = 1;

        int PRODUCT_GET = 2;

        int CONNECTION_FAIL = 3;
    }

}
