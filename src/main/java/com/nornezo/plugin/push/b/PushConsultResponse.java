package com.nornezo.plugin.push.b;

import java.io.Serializable;

public final class PushConsultResponse implements Serializable {
    private String describe;

    public static void setDescribe(String value) {
        ((PushConsultResponse) null).describe = value;
    }

    public final String toString() {
        return "PushConsultResponse{describe='" + this.describe + '\'' + '}';
    }
}
