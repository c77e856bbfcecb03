package com.example.winampplayer;

/** @noinspection all*/
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_logo = 2131034114;
        public static int ic_launcher_background = 2131034202;
        public static int ic_launcher_foreground = 2131034203;
    }

    public static final class id {
        private id() {}
        public static int widget_album_art = 2131165378;
        public static int widget_next = 2131165379;
        public static int widget_play_pause = 2131165380;
        public static int widget_prev = 2131165381;
        public static int widget_song_artist = 2131165382;
        public static int widget_song_title = 2131165383;
    }

    public static final class layout {
        private layout() {}
        public static int winamp_widget = 2131296292;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492867;
    }

    public static final class style {
        private style() {}
        public static int Theme_WinampPlayer = 2131558446;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
        public static int winamp_widget_info = 2131689474;
    }
}
