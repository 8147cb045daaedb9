package com.jalnono.networkmonitor.android;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int button_blue = 0x7f050028;
        public static int button_dark_gray = 0x7f050029;
        public static int button_gray = 0x7f05002a;

        public static int color_card_bg = 0x7f050033;

        public static int color_card_stroke = 0x7f050034;

        public static int color_page_bg = 0x7f050035;

        public static int color_topbar_bg = 0x7f050036;

        public static int dialog_cancel_button_stroke = 0x7f05005d;

        public static int idle_gray = 0x7f050068;

        public static int white = 0x7f0502f0;

        public static int widget_glass_bg = 0x7f0502f1;

        public static int widget_inner_bg = 0x7f0502f2;

        public static int widget_text_primary = 0x7f0502f3;

        public static int widget_text_secondary = 0x7f0502f4;
    }

    public static final class drawable {
        private drawable() {}

        public static int baseline_wifi_24 = 0x7f07007a;

        public static int bg_badge_blue = 0x7f07007b;

        public static int bg_segment_container = 0x7f07007c;

        public static int bg_unlock_hint = 0x7f07007d;

        public static int btn_icon_chip = 0x7f070082;

        public static int dialog_rounded_bg = 0x7f07008c;

        public static int edit_text_rounded = 0x7f07008d;

        public static int encourage = 0x7f07008e;

        public static int glass_card_bg = 0x7f07008f;
        public static int ic_addr = 0x7f070090;
        public static int ic_arrow_back = 0x7f070091;

        public static int ic_camera = 0x7f070099;

        public static int ic_check = 0x7f07009a;

        public static int ic_chevron_right = 0x7f07009b;
        public static int ic_count = 0x7f07009e;

        public static int ic_curve = 0x7f07009f;
        public static int ic_delete = 0x7f0700a0;
        public static int ic_device = 0x7f0700a1;
        public static int ic_error = 0x7f0700a2;

        public static int ic_gateway = 0x7f0700a3;
        public static int ic_history = 0x7f0700a4;
        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int ic_lock = 0x7f0700a8;
        public static int ic_lock_open = 0x7f0700a9;

        public static int ic_pulse = 0x7f0700b1;

        public static int ic_refresh = 0x7f0700b2;

        public static int ic_settings = 0x7f0700b4;

        public static int ic_signal = 0x7f0700b5;

        public static int ic_starry = 0x7f0700b6;

        public static int ic_theater = 0x7f0700b7;
        public static int ic_timer = 0x7f0700b8;

        public static int icon_5g = 0x7f0700b9;
        public static int icon_lte = 0x7f0700ba;

        public static int icon_speedtest = 0x7f0700bb;

        public static int icon_wifi6 = 0x7f0700bc;
        public static int icon_wifi7 = 0x7f0700bd;

        public static int wechat = 0x7f070108;
        public static int widget_bg_white = 0x7f070109;
        public static int widget_btn_blue_bg = 0x7f07010a;
        public static int widget_btn_gray_bg = 0x7f07010b;
        public static int widget_card_bg_white = 0x7f07010c;
        public static int widget_circle_btn = 0x7f07010d;

        public static int widget_glass_bg = 0x7f07010e;
        public static int widget_inner_glass_bg = 0x7f07010f;
        public static int widget_inner_white_bg = 0x7f070110;
    }

    public static final class id {
        private id() {}

        public static int bottomFadeScrim = 0x7f08005e;
        public static int btnAction = 0x7f080063;
        public static int btnAdvUnlock = 0x7f080064;
        public static int btnBack = 0x7f080065;
        public static int btnCancel = 0x7f080066;
        public static int btnCancelDownload = 0x7f080067;
        public static int btnCheckUpdate = 0x7f080068;

        public static int btnClear = 0x7f080069;

        public static int btnConfirm = 0x7f08006a;
        public static int btnCpeRefresh = 0x7f08006b;

        public static int btnDetailClose = 0x7f08006c;
        public static int btnExport = 0x7f08006d;
        public static int btnLoopCancel = 0x7f08006e;
        public static int btnLoopConfirm = 0x7f08006f;

        public static int btnPrivacyAgree = 0x7f080070;

        public static int btnPrivacyDecline = 0x7f080071;

        public static int btnScreenshot = 0x7f080072;

        public static int btnStartContainer = 0x7f080073;

        public static int btnStartText = 0x7f080074;

        public static int btn_widget_ping_start = 0x7f080075;

        public static int btn_widget_speed_go = 0x7f080076;

        public static int cardCpeInclude = 0x7f08007b;

        public static int cardIp1 = 0x7f08007c;
        public static int cardIp2 = 0x7f08007d;
        public static int cardLiveCurve = 0x7f08007e;

        public static int cardMonitorConfig = 0x7f08007f;

        public static int cardMonitorStatus = 0x7f080080;
        public static int cardNetworkDetail = 0x7f080081;
        public static int cardSpacer = 0x7f080082;

        public static int cardTarget1 = 0x7f080083;
        public static int cardTarget2 = 0x7f080084;

        public static int container_dl = 0x7f08009c;

        public static int container_ul = 0x7f08009d;

        public static int detailCurve = 0x7f0800b6;
        public static int dividerHistory = 0x7f0800bf;
        public static int e_delay = 0x7f0800c9;

        public static int etAdvCode = 0x7f0800d6;

        public static int etDeviceName = 0x7f0800d7;

        public static int etExternalIp = 0x7f0800d8;

        public static int etGatewayIp = 0x7f0800d9;

        public static int etTotalCount = 0x7f0800da;
        public static int g_delay = 0x7f0800ef;

        public static int gapDetailContext = 0x7f0800f0;
        public static int glassNavBar = 0x7f0800f3;
        public static int glassNavContainer = 0x7f0800f4;

        public static int glowRingView = 0x7f0800f5;
        public static int historyContainer = 0x7f0800fe;

        public static int ivAdvLockedIcon = 0x7f080111;

        public static int ivAdvancedMasterIcon = 0x7f080112;

        public static int ivCpeIcon = 0x7f080113;
        public static int ivDemoIcon = 0x7f080114;
        public static int ivDetailDevice = 0x7f080115;
        public static int ivDetailNet = 0x7f080116;

        public static int ivInfo = 0x7f080117;

        public static int ivNetIcon = 0x7f080118;

        public static int ivNetTypeIcon = 0x7f080119;

        public static int ivNewUiIcon = 0x7f08011a;

        public static int ivPingCurveIcon = 0x7f08011b;
        public static int ivPulseIcon = 0x7f08011c;

        public static int ivRouterStatusCardIcon = 0x7f08011d;

        public static int ivStarryIcon = 0x7f08011e;
        public static int ivTargetIcon = 0x7f08011f;
        public static int ivUpdateBadge = 0x7f080120;

        public static int ivUpstreamGatewayIcon = 0x7f080121;

        public static int layoutAdvInput = 0x7f080126;

        public static int layoutAdvLocked = 0x7f080127;

        public static int layoutAdvUnlocked = 0x7f080128;

        public static int layoutUpload = 0x7f080129;

        public static int layout_speed_values = 0x7f08012a;

        public static int liveCurveView = 0x7f080133;
        public static int llNetParams = 0x7f080134;
        public static int lockOverlay = 0x7f080135;

        public static int mainScrollView = 0x7f080137;
        public static int mainTitleBar = 0x7f080138;
        public static int nav_management = 0x7f080174;
        public static int nav_monitor = 0x7f080175;
        public static int nav_speed = 0x7f080176;
        public static int pbPageLoad = 0x7f080198;
        public static int progressDownload = 0x7f08019f;

        public static int rowAdvLockHeader = 0x7f0801ab;

        public static int rowAdvancedMaster = 0x7f0801ac;

        public static int rowDemoMode = 0x7f0801ad;
        public static int rowDetailContext = 0x7f0801ae;
        public static int rowHistory = 0x7f0801af;

        public static int rowMyInfo = 0x7f0801b0;

        public static int rowPingCurve = 0x7f0801b1;
        public static int rowRouterStatusCard = 0x7f0801b2;

        public static int rowStarryTheme = 0x7f0801b3;
        public static int rowUpstreamGateway = 0x7f0801b4;
        public static int settingsContent = 0x7f0801db;

        public static int spaceBackgroundView = 0x7f0801eb;

        public static int speedHeaderBar = 0x7f0801ee;

        public static int speedRootColumn = 0x7f0801ef;
        public static int swatch1 = 0x7f080205;
        public static int swatch2 = 0x7f080206;
        public static int switchAdvancedFeatures = 0x7f080207;

        public static int switchCpeCard = 0x7f080208;
        public static int switchDemoMode = 0x7f080209;
        public static int switchNewUi = 0x7f08020a;
        public static int switchPingCurve = 0x7f08020b;
        public static int switchRouterStatusCard = 0x7f08020c;
        public static int switchStarryTheme = 0x7f08020d;
        public static int switchUpstreamGateway = 0x7f08020e;
        public static int tabPing = 0x7f080210;
        public static int tabSpeed = 0x7f080211;

        public static int tvAdvDesc = 0x7f08023f;

        public static int tvAdvLockedLabel = 0x7f080240;

        public static int tvAdvUnlockHint = 0x7f080241;

        public static int tvAdvancedMasterLabel = 0x7f080242;

        public static int tvAdvancedMasterSubtitle = 0x7f080243;

        public static int tvAppVersion = 0x7f080244;
        public static int tvClientUuid = 0x7f080245;

        public static int tvConfigTitle = 0x7f080246;

        public static int tvCpeLabel = 0x7f080247;
        public static int tvCpeLastUpdated = 0x7f080248;
        public static int tvCpeLbl00 = 0x7f080249;
        public static int tvCpeLbl01 = 0x7f08024a;
        public static int tvCpeLbl02 = 0x7f08024b;
        public static int tvCpeLbl10 = 0x7f08024c;
        public static int tvCpeLbl11 = 0x7f08024d;
        public static int tvCpeLbl12 = 0x7f08024e;
        public static int tvCpeLbl20 = 0x7f08024f;
        public static int tvCpeLbl21 = 0x7f080250;
        public static int tvCpeLbl22 = 0x7f080251;
        public static int tvCpeRefreshMode = 0x7f080252;
        public static int tvCpeSubtitle = 0x7f080253;
        public static int tvCpeTitle = 0x7f080254;
        public static int tvCpeToggleLabel = 0x7f080255;
        public static int tvCpeVal00 = 0x7f080256;
        public static int tvCpeVal01 = 0x7f080257;
        public static int tvCpeVal02 = 0x7f080258;
        public static int tvCpeVal10 = 0x7f080259;
        public static int tvCpeVal11 = 0x7f08025a;
        public static int tvCpeVal12 = 0x7f08025b;
        public static int tvCpeVal20 = 0x7f08025c;
        public static int tvCpeVal21 = 0x7f08025d;

        public static int tvCpeVal22 = 0x7f08025e;
        public static int tvCpeValue = 0x7f08025f;
        public static int tvCurveTitle = 0x7f080260;
        public static int tvCurveValue1 = 0x7f080261;
        public static int tvCurveValue2 = 0x7f080262;

        public static int tvDemoSubtitle = 0x7f080263;

        public static int tvDemoToggleLabel = 0x7f080264;

        public static int tvDetailContent = 0x7f080265;
        public static int tvDetailDevice = 0x7f080266;
        public static int tvDetailMeta = 0x7f080267;
        public static int tvDetailNet = 0x7f080268;
        public static int tvDetailTime = 0x7f080269;
        public static int tvDetailTitle = 0x7f08026a;

        public static int tvDeviceModel = 0x7f08026b;

        public static int tvDeviceNameLabel = 0x7f08026c;

        public static int tvDlLabel = 0x7f08026d;
        public static int tvDlUnit = 0x7f08026e;
        public static int tvDownloadProgress = 0x7f08026f;
        public static int tvDownloadSpeed = 0x7f080270;
        public static int tvDownloadTitle = 0x7f080271;
        public static int tvHistoryEmpty = 0x7f080272;
        public static int tvHistoryEntryTitle = 0x7f080273;
        public static int tvHistoryTitle = 0x7f080274;
        public static int tvInfoTitle = 0x7f080275;
        public static int tvInstallDays = 0x7f080276;
        public static int tvIp1Label = 0x7f080277;
        public static int tvIp2Label = 0x7f080278;
        public static int tvLabel = 0x7f080279;
        public static int tvLangSwitch = 0x7f08027a;
        public static int tvLastDeadTime = 0x7f08027b;
        public static int tvLegend1 = 0x7f08027c;
        public static int tvLegend2 = 0x7f08027d;
        public static int tvLinkPrivacy = 0x7f08027e;
        public static int tvLinkService = 0x7f08027f;
        public static int tvLiveCurveTitle = 0x7f080280;
        public static int tvLoopMessage = 0x7f080281;
        public static int tvLoopTitle = 0x7f080282;

        public static int tvMyInfoEntryTitle = 0x7f080283;

        public static int tvNetBadge = 0x7f080284;

        public static int tvNetDetail = 0x7f080285;
        public static int tvNetEnv = 0x7f080286;
        public static int tvNetNoConn = 0x7f080287;

        public static int tvNetP1Lbl = 0x7f080288;
        public static int tvNetP1Val = 0x7f080289;
        public static int tvNetP2Lbl = 0x7f08028a;
        public static int tvNetP2Val = 0x7f08028b;
        public static int tvNetP3Lbl = 0x7f08028c;
        public static int tvNetP3Val = 0x7f08028d;
        public static int tvNetP4Lbl = 0x7f08028e;
        public static int tvNetP4Val = 0x7f08028f;
        public static int tvNetSsid = 0x7f080290;

        public static int tvNewUiLabel = 0x7f080291;

        public static int tvNewUiSubtitle = 0x7f080292;

        public static int tvNoCurve = 0x7f080293;
        public static int tvOutageCount = 0x7f080294;
        public static int tvPing = 0x7f080295;
        public static int tvPingCountLabel = 0x7f080296;

        public static int tvPingCurveLabel = 0x7f080297;

        public static int tvPingCurveSubtitle = 0x7f080298;

        public static int tvRouterStatusCardLabel = 0x7f080299;

        public static int tvRouterStatusCardSubtitle = 0x7f08029a;

        public static int tvServerNode = 0x7f08029b;
        public static int tvSettingsTitle = 0x7f08029c;

        public static int tvStarryLabel = 0x7f08029d;

        public static int tvStarrySubtitle = 0x7f08029e;

        public static int tvStatus = 0x7f08029f;
        public static int tvStopMessage = 0x7f0802a0;
        public static int tvStopTitle = 0x7f0802a1;
        public static int tvTargetDelay = 0x7f0802a2;
        public static int tvTargetTitle = 0x7f0802a3;
        public static int tvTimer = 0x7f0802a4;
        public static int tvTitle = 0x7f0802a5;

        public static int tvTitleIp1 = 0x7f0802a6;
        public static int tvTitleIp2 = 0x7f0802a7;

        public static int tvTitleText = 0x7f0802a8;

        public static int tvUlLabel = 0x7f0802a9;
        public static int tvUlUnit = 0x7f0802aa;
        public static int tvUploadSpeed = 0x7f0802ab;

        public static int tvUpstreamGatewayIp = 0x7f0802ac;

        public static int tvUpstreamGatewayLabel = 0x7f0802ad;

        public static int tvValue = 0x7f0802ae;

        public static int tv_w_e_delay = 0x7f0802af;

        public static int tv_w_e_l_val = 0x7f0802b0;

        public static int tv_w_e_r_val = 0x7f0802b1;
        public static int tv_w_e_s_val = 0x7f0802b2;
        public static int tv_w_g_delay = 0x7f0802b3;
        public static int tv_w_g_l_val = 0x7f0802b4;
        public static int tv_w_g_r_val = 0x7f0802b5;
        public static int tv_w_g_s_val = 0x7f0802b6;
        public static int tv_widget_dl = 0x7f0802b7;
        public static int tv_widget_ip1_title = 0x7f0802b8;
        public static int tv_widget_ip2_title = 0x7f0802b9;
        public static int tv_widget_ping = 0x7f0802ba;
        public static int tv_widget_status = 0x7f0802bb;
        public static int tv_widget_ul = 0x7f0802bc;
        public static int unitTargetLost = 0x7f0802bf;
        public static int unitTargetRate = 0x7f0802c0;
        public static int unitTargetSent = 0x7f0802c1;
        public static int unit_e_l = 0x7f0802c2;
        public static int unit_e_r = 0x7f0802c3;
        public static int unit_e_s = 0x7f0802c4;
        public static int unit_g_l = 0x7f0802c5;
        public static int unit_g_r = 0x7f0802c6;
        public static int unit_g_s = 0x7f0802c7;
        public static int viewWebCover = 0x7f0802cc;
        public static int waterFillView = 0x7f0802d5;
        public static int webViewManagement = 0x7f0802d6;
        public static int widget_ping_root = 0x7f0802d8;
        public static int widget_speed_root = 0x7f0802d9;
    }

    public static final class layout {
        private layout() {}

        public static int activity_history = 0x7f0b001c;

        public static int activity_main = 0x7f0b001d;

        public static int activity_management = 0x7f0b001e;

        public static int activity_ping_detail = 0x7f0b001f;

        public static int activity_settings = 0x7f0b0020;

        public static int activity_speed_test = 0x7f0b0021;

        public static int card_cpe_status = 0x7f0b0022;

        public static int card_network_detail = 0x7f0b0023;

        public static int card_ping_target = 0x7f0b0024;

        public static int dialog_download_progress = 0x7f0b0035;

        public static int dialog_loop_confirm = 0x7f0b0036;
        public static int dialog_my_info = 0x7f0b0037;

        public static int dialog_my_info_pure = 0x7f0b0038;

        public static int dialog_privacy_detail = 0x7f0b0039;
        public static int dialog_privacy_policy = 0x7f0b003a;
        public static int dialog_stop_confirm = 0x7f0b003b;

        public static int glass_nav_bar = 0x7f0b003c;

        public static int glass_nav_bar_include = 0x7f0b003d;

        public static int item_cpe_cell = 0x7f0b003e;
        public static int item_unit = 0x7f0b003f;
        public static int widget_ping = 0x7f0b007d;
        public static int widget_speed = 0x7f0b007e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int RoundedDialog = 0x7f10013e;

        public static int RoundedDialogShape = 0x7f10013f;

        public static int Theme_NetworkMonitor = 0x7f10026a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;

        public static int data_extraction_rules = 0x7f120001;

        public static int file_paths = 0x7f120002;

        public static int network_security_config = 0x7f120003;

        public static int widget_ping_info = 0x7f120004;

        public static int widget_speed_info = 0x7f120005;
    }
}
