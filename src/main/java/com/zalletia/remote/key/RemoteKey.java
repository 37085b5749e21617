package com.zalletia.remote.key;

public enum RemoteKey {
    ;

    public int getCode() {
        return 0;
    }
}
