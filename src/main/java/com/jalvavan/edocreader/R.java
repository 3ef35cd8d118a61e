package com.jalvavan.edocreader;

// Minimal R class

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_vector = 0x7f07005d;
    }
}
