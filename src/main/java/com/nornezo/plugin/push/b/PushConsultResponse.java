/*
 * Serializable holder for one describe string; the field is static, so setDescribe changes what
 * toString reports for every instance.
 */
package com.nornezo.plugin.push.b;

import java.io.Serializable;

public final class PushConsultResponse implements Serializable {
    private static String describe;

    public static void setDescribe(String value) {
        PushConsultResponse.describe = value;
    }

    public final String toString() {
        return "PushConsultResponse{describe='" + this.describe + '\'' + '}';
    }
}
