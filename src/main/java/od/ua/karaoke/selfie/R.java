package od.ua.karaoke.selfie;

public final class R {

    private R() {}

    public static final class drawable {
        public static int bg_badge = 0x7F07004F;
        public static int bg_dialog_card = 0x7F070050;
        public static int btn_rec_idle = 0x7F070059;
        public static int btn_rec_recording = 0x7F07005A;
        public static int rec_ring = 0x7F07006E;

        private drawable() {}
    }

    public static final class id {
        public static int btnAutoConnect = 0x7F080041;
        public static int btnGrantPermission = 0x7F080042;
        public static int btnOffset0 = 0x7F080043;
        public static int btnOffset250 = 0x7F080044;
        public static int btnOffset500 = 0x7F080045;
        public static int btnPickVideo = 0x7F080046;
        public static int btnRefreshTakes = 0x7F080047;
        public static int btnStartCameraOverlay = 0x7F080048;
        public static int btnStopOverlay = 0x7F080049;
        public static int btnUploadVideo = 0x7F08004A;
        public static int btnY100 = 0x7F08004B;
        public static int btnY40 = 0x7F08004C;
        public static int btnY60 = 0x7F08004D;
        public static int btnY80 = 0x7F08004E;
        public static int cardPermission = 0x7F080050;
        public static int containerTakesList = 0x7F080057;
        public static int layoutMyVideosSection = 0x7F080077;
        public static int layoutSelectedVideo = 0x7F080078;
        public static int pbUpload = 0x7F080089;
        public static int tvEmptyTakes = 0x7F0800C4;
        public static int tvLeadOffset = 0x7F0800C5;
        public static int tvLiveBadge = 0x7F0800C6;
        public static int tvNetworkInfo = 0x7F0800C7;
        public static int tvPermissionDesc = 0x7F0800C8;
        public static int tvPermissionTitle = 0x7F0800C9;
        public static int tvSelectedVideoInfo = 0x7F0800CA;
        public static int tvTrackArtist = 0x7F0800CB;
        public static int tvTrackTitle = 0x7F0800CC;
        public static int tvUploadStatus = 0x7F0800CD;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7F0B001C;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;
        public static int ic_launcher_round = 0x7F0C0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7F0D001C;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7F0E0005;

        private style() {}
    }
}
