package com.garviren.tencenttrtcliveroom;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static final int main = 2131296332;
    }

    public static final class id {
        private id() {
        }

        public static final int container = 2131165255;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131427359;
    }
}
