package sn.clinique.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int clinique_fond = 0x7f020004;
        public static int  clinique_vert = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_clinique = 0x7f040006;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Clinique = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
    }
}
