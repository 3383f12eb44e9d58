package com.quatelin.turnongpslib;

public final class R {

    private R() {
    }
}
