/*
 * Field name helpers of the checkout application.
 */
package kd.fi.fcc.common.constant;

public final class FCCField {

    private FCCField() {
    }

    /** The property giving the id of basedata field f. */
    public static String id_(String f) {
        return f + "_id";
    }
}
