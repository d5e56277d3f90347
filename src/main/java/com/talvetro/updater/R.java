package com.talvetro.updater;

public final class R {

    private R() {}

    public static final class xml {
        private xml() {}

        public static int updater_file_paths = 2131558400;
    }
}
