package com.torsato.remote;

public final class R {
    private R() {
    }

    public static final class color {
        public static int sol_gold = 0x7f06030b;
        public static int sol_ultron_glow = 0x7f060312;
        public static int sol_bg = 0x7f060308;
        public static int sol_surface = 0x7f06030f;
        public static int sol_surface2 = 0x7f060310;
        public static int sol_text = 0x7f060311;
        public static int sol_muted = 0x7f06030c;
        public static int sol_bot_bubble = 0x7f06030a;
        public static int sol_bot_border = 0x7f060309;
        public static int sol_accent = 0x7f060306;
        public static int sol_accent_dark = 0x7f060307;
        public static int sol_user_bubble = 0x7f060313;
        public static int sol_online = 0x7f06030e;
        public static int sol_offline = 0x7f06030d;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_bubble_bot = 0x7f080079;
        public static int bg_bubble_user = 0x7f08007a;
        public static int bg_core_orb = 0x7f08007c;
        public static int bg_consciousness_fill = 0x7f08007b;
        public static int bg_header = 0x7f08007d;
        public static int bg_ultron_header = 0x7f080080;
        public static int bg_input_bar = 0x7f08007e;
        public static int bg_scan_frame = 0x7f08007f;
        public static int ic_launcher = 0x7f0800af;

        private drawable() {
        }
    }

    public static final class id {
        public static int scanButton = 0x7f0901ba;
        public static int galleryList = 0x7f0900e3;
        public static int galleryEmoji = 0x7f0900e1;
        public static int galleryName = 0x7f0900e4;
        public static int galleryAuthor = 0x7f0900e0;
        public static int galleryHint = 0x7f0900e2;
        public static int closeGalleryButton = 0x7f090085;
        public static int toolsProgress = 0x7f090229;
        public static int nameEdit = 0x7f09015d;
        public static int inputPanel = 0x7f090107;
        public static int pairHint = 0x7f09018a;
        public static int pairFirstButton = 0x7f090189;
        public static int rescanLaterButton = 0x7f0901ac;
        public static int planLabel = 0x7f09019b;
        public static int plansContainer = 0x7f09019c;
        public static int updateButton = 0x7f09023e;
        public static int ageEdit = 0x7f090049;
        public static int cityEdit = 0x7f09007e;
        public static int bioEdit = 0x7f090064;
        public static int saveButton = 0x7f0901b4;
        public static int chatList = 0x7f090079;
        public static int attachButton = 0x7f090057;
        public static int headerBar = 0x7f0900ef;
        public static int statusDot = 0x7f0901fa;
        public static int statusText = 0x7f0901fb;
        public static int consciousnessBar = 0x7f09008c;
        public static int titleText = 0x7f090224;
        public static int healthButton = 0x7f0900f1;
        public static int scanStatus = 0x7f0901bb;
        public static int testButton = 0x7f090210;
        public static int backButton = 0x7f09005e;
        public static int serverUrlDisplay = 0x7f0901d2;
        public static int logoutButton = 0x7f09011b;
        public static int imageStyleSpinner = 0x7f090102;
        public static int imagePrompt = 0x7f090101;
        public static int generateImageButton = 0x7f0900e5;
        public static int imagePreview = 0x7f090100;
        public static int progressBar = 0x7f0901a2;
        public static int modelSpinner = 0x7f09013d;
        public static int nameInput = 0x7f09015e;
        public static int phoneEdit = 0x7f090197;
        public static int phoneCodeEdit = 0x7f090196;
        public static int phoneHintText = 0x7f090198;
        public static int phoneVerifyButton = 0x7f090199;
        public static int confirmPhoneButton = 0x7f090089;
        public static int totpSecretText = 0x7f09022f;
        public static int totpCodeEdit = 0x7f09022c;
        public static int totpSetupButton = 0x7f090230;
        public static int confirmTotpButton = 0x7f09008a;
        public static int nameInputLayout = 0x7f09015f;
        public static int emailInput = 0x7f0900c1;
        public static int passwordInput = 0x7f090190;
        public static int totpInputLayout = 0x7f09022e;
        public static int totpInput = 0x7f09022d;
        public static int loginButton = 0x7f09011a;
        public static int registerButton = 0x7f0901a9;
        public static int googleButton = 0x7f0900e9;
        public static int publicIdText = 0x7f0901a5;
        public static int verifiedBadge = 0x7f090242;
        public static int emailText = 0x7f0900c2;
        public static int profileButton = 0x7f0901a1;
        public static int authStatus = 0x7f090059;
        public static int saveModelButton = 0x7f0901b5;
        public static int tokenDisplay = 0x7f090227;
        public static int apiInfoText = 0x7f090053;
        public static int subtitleText = 0x7f090200;
        public static int openSolenEat = 0x7f090175;
        public static int messageInput = 0x7f090138;
        public static int sendButton = 0x7f0901d1;
        public static int voiceButton = 0x7f09024d;
        public static int healthSummary = 0x7f0900f2;
        public static int openSolenTrain = 0x7f090176;
        public static int biometricSwitch = 0x7f090065;
        public static int setAppPinButton = 0x7f0901d3;
        public static int clearAppPinButton = 0x7f09007f;
        public static int messageAvatar = 0x7f090137;
        public static int messageLabel = 0x7f090139;
        public static int messageText = 0x7f09013a;
        public static int attachLabel = 0x7f090058;
        public static int splashOrb = 0x7f0901e5;
        public static int splashTitle = 0x7f0901e8;
        public static int splashVersion = 0x7f0901e9;
        public static int splashStatus = 0x7f0901e7;
        public static int splashProgress = 0x7f0901e6;
        public static int securityButton = 0x7f0901cc;
        public static int securityStatus = 0x7f0901cd;
        public static int usageLabel = 0x7f090240;
        public static int clearCharacterButton = 0x7f090080;
        public static int rescanButton = 0x7f0901ab;
        public static int toolsButton = 0x7f090228;
        public static int upgradeButton = 0x7f09023f;
        public static int versionText = 0x7f090243;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_auth = 0x7f0c001c;
        public static int activity_main = 0x7f0c001f;
        public static int activity_settings = 0x7f0c0023;
        public static int activity_profile = 0x7f0c0021;
        public static int activity_characters_gallery = 0x7f0c001d;
        public static int activity_pairing = 0x7f0c0020;
        public static int activity_subscription = 0x7f0c0025;
        public static int item_message = 0x7f0c003b;
        public static int item_gallery_character = 0x7f0c003a;
        public static int activity_splash = 0x7f0c0024;
        public static int activity_health = 0x7f0c001e;
        public static int activity_tools = 0x7f0c0026;
        public static int activity_security = 0x7f0c0022;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f100025;
        public static int app_title_ultron = 0x7f100026;
        public static int splash_checking = 0x7f100115;
        public static int splash_ready = 0x7f100119;
        public static int splash_download = 0x7f100116;
        public static int splash_install = 0x7f100118;
        public static int splash_download_progress = 0x7f100117;
        public static int splash_sync = 0x7f10011a;
        public static int splash_sync_done = 0x7f10011b;
        public static int splash_awakening = 0x7f100114;
        public static int rescan = 0x7f100101;
        public static int ultron_tagline = 0x7f100127;
        public static int cloud_connecting = 0x7f100047;
        public static int cloud_offline = 0x7f100048;
        public static int offline_hint = 0x7f1000f5;
        public static int thinking = 0x7f100121;
        public static int voice_input = 0x7f10012c;
        public static int voice_prompt = 0x7f10012d;
        public static int voice_denied = 0x7f10012b;
        public static int voice_unavailable = 0x7f10012e;
        public static int attach = 0x7f100029;
        public static int attach_cloud_soon = 0x7f10002a;
        public static int character_active = 0x7f10003e;
        public static int character_cleared = 0x7f100040;
        public static int age = 0x7f10001b;
        public static int app_lock_clear = 0x7f10001d;
        public static int app_lock_cleared = 0x7f10001e;
        public static int app_lock_pin = 0x7f10001f;
        public static int app_lock_pin_new = 0x7f100020;
        public static int app_lock_saved = 0x7f100021;
        public static int app_lock_set = 0x7f100022;
        public static int app_lock_title = 0x7f100023;
        public static int app_lock_wrong = 0x7f100024;
        public static int auth_cloud_hint = 0x7f10002b;
        public static int auth_subtitle = 0x7f10002c;
        public static int back_to_chat = 0x7f10002d;
        public static int bio = 0x7f10002e;
        public static int biometric_login = 0x7f10002f;
        public static int biometric_unavailable = 0x7f100030;
        public static int character_clear = 0x7f10003f;
        public static int check_updates = 0x7f100044;
        public static int city = 0x7f100045;
        public static int confirm_authenticator = 0x7f10005b;
        public static int confirm_code = 0x7f10005c;
        public static int connected = 0x7f10005e;
        public static int create_account = 0x7f10005f;
        public static int desktop_agent_hint = 0x7f100062;
        public static int display_name = 0x7f100063;
        public static int email = 0x7f100064;
        public static int gallery_empty = 0x7f100071;
        public static int gallery_subtitle = 0x7f100072;
        public static int gallery_title = 0x7f100073;
        public static int generate_image = 0x7f100074;
        public static int google_sign_in = 0x7f100078;
        public static int google_web_client_id = 0x7f100079;
        public static int hint_message = 0x7f10007b;
        public static int image_gen_title = 0x7f10007d;
        public static int image_preview = 0x7f10007e;
        public static int image_prompt_hint = 0x7f10007f;
        public static int login = 0x7f10008a;
        public static int logout = 0x7f10008b;
        public static int model_locked = 0x7f1000b2;
        public static int model_pick = 0x7f1000b3;
        public static int model_save = 0x7f1000b4;
        public static int model_saved = 0x7f1000b5;
        public static int not_verified = 0x7f1000f4;
        public static int pair_pc_first = 0x7f1000f6;
        public static int pair_subtitle = 0x7f1000f7;
        public static int password = 0x7f1000f8;
        public static int phone = 0x7f1000fe;
        public static int profile_title = 0x7f1000ff;
        public static int register = 0x7f100100;
        public static int rescan_later = 0x7f100102;
        public static int save = 0x7f100103;
        public static int save_profile = 0x7f100104;
        public static int scan_hint_status = 0x7f100105;
        public static int scan_qr = 0x7f100106;
        public static int security_settings = 0x7f10010b;
        public static int send = 0x7f10010c;
        public static int server_url = 0x7f10010d;
        public static int server_url_hint = 0x7f10010e;
        public static int settings = 0x7f10010f;
        public static int setup_authenticator = 0x7f100110;
        public static int sms_code = 0x7f100113;
        public static int subscribe = 0x7f10011d;
        public static int subscriptions_hint = 0x7f10011e;
        public static int subscriptions_title = 0x7f10011f;
        public static int test_connection = 0x7f100120;
        public static int token = 0x7f100122;
        public static int token_hint = 0x7f100123;
        public static int tools_subtitle = 0x7f100124;
        public static int tools_title = 0x7f100125;
        public static int totp_code = 0x7f100126;
        public static int upgrade_plan = 0x7f100128;
        public static int verified = 0x7f100129;
        public static int verify_phone = 0x7f10012a;
        public static int web_search_toggle = 0x7f10012f;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TorsatoRemote = 0x7f110271;
        public static int Theme_TorsatoSplash = 0x7f110272;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130002;

        private xml() {
        }
    }
}
