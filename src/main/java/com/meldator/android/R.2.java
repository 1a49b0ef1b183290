package com.meldator.android;

public final class R {
    private R() {
    }
}
