package me.ele.foundation;

public final class R {

    public static final class raw {
        public static final int foundation_logo = 0x7F070000;
    }
}
