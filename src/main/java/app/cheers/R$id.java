/*
 * Assigns each name a fixed int constant and holds no other state or behavior. Each field is a
 * static final int set from a literal, so the Java compiler copies the number into every class
 * that reads it instead of loading it from this class at run time. The names are sorted in ASCII
 * character order: uppercase first, then names that start with an underscore, then lowercase. The
 * values rise with that order from 0x7f090000 to 0x7f090358, except in two short stretches where
 * the numbering departs from the name order.
 */
package app.cheers;

/**
 * The class is final and its only constructor is private, so it cannot be subclassed or
 * instantiated and every member is reached statically as R$id.name. Code elsewhere holds copies of
 * these numbers. Changing a value therefore means recompiling every user, or those users keep the
 * old number. Lookups by name through reflection, such as Class.getField, read the current value
 * instead.
 */
public final class R$id {

	/**
	 * Every value shares the high 16 bits 0x7f09, so (id >>> 16) gives 0x7f09 and (id & 0xFFFF)
	 * gives a position from 0 to 856 for each of the 857 fields. With 0x7f in the top byte the
	 * sign bit is clear, so signed and unsigned comparisons of these values agree. As compile-time
	 * constants they may label switch cases, and that only compiles because no two fields share a
	 * number.
	 */
	public static final int ALT = 0x7f090000;

	/**
	 * CTRL sorts before ChasingDots because uppercase 'T' (0x54) has a lower code than lowercase
	 * 'h' (0x68). The ordering is by raw character code, not case-insensitive, and the values
	 * follow it: CTRL is 0x7f090001 and ChasingDots is 0x7f090002.
	 */
	public static final int CTRL = 0x7f090001;

	public static final int ChasingDots = 0x7f090002;

	public static final int Circle = 0x7f090003;

	public static final int CropOverlayView = 0x7f090004;

	public static final int CropProgressBar = 0x7f090005;

	public static final int CubeGrid = 0x7f090006;

	public static final int DoubleBounce = 0x7f090007;

	public static final int FUNCTION = 0x7f090008;

	public static final int FadingCircle = 0x7f090009;

	public static final int FoldingCube = 0x7f09000a;

	public static final int ImageView_image = 0x7f09000b;

	public static final int META = 0x7f09000c;

	public static final int MultiplePulse = 0x7f09000d;

	public static final int MultiplePulseRing = 0x7f09000e;

	public static final int Pulse = 0x7f09000f;

	public static final int PulseRing = 0x7f090010;

	public static final int RotatingCircle = 0x7f090011;

	public static final int RotatingPlane = 0x7f090012;

	public static final int SHIFT = 0x7f090013;

	public static final int SYM = 0x7f090014;

	public static final int ThreeBounce = 0x7f090015;

	public static final int WanderingCubes = 0x7f090016;

	public static final int Wave = 0x7f090017;

	/**
	 * The leading underscore keeps these names legal. byte, double, float, long and short are
	 * reserved Java keywords, so a field named plainly after them would not compile. The
	 * underscore (0x5F) sorts after every uppercase letter and before every lowercase one, which
	 * places this run between Wave (0x7f090017) and the accessibility names.
	 */
	public static final int _byte = 0x7f090018;

	public static final int _double = 0x7f090019;

	public static final int _float = 0x7f09001a;

	public static final int _integer = 0x7f09001b;

	public static final int _long = 0x7f09001c;

	public static final int _short = 0x7f09001d;

	public static final int accessibility_action_clickable_span = 0x7f09001e;

	/**
	 * Because the names are compared as strings, the suffix 10 sorts after 1 and before 2. That
	 * gives accessibility_custom_action_0 = 0x7f09001f, _1 = 0x7f090020, _10 = 0x7f090021, … _19 =
	 * 0x7f09002a, _2 = 0x7f09002b. Adding a loop index to accessibility_custom_action_0 therefore
	 * does not reach the field with that suffix. For example, 0x7f09001f + 2 is
	 * accessibility_custom_action_10, not _2.
	 */
	public static final int accessibility_custom_action_0 = 0x7f09001f;

	public static final int accessibility_custom_action_1 = 0x7f090020;

	public static final int accessibility_custom_action_10 = 0x7f090021;

	public static final int accessibility_custom_action_11 = 0x7f090022;

	public static final int accessibility_custom_action_12 = 0x7f090023;

	public static final int accessibility_custom_action_13 = 0x7f090024;

	public static final int accessibility_custom_action_14 = 0x7f090025;

	public static final int accessibility_custom_action_15 = 0x7f090026;

	public static final int accessibility_custom_action_16 = 0x7f090027;

	public static final int accessibility_custom_action_17 = 0x7f090028;

	public static final int accessibility_custom_action_18 = 0x7f090029;

	public static final int accessibility_custom_action_19 = 0x7f09002a;

	public static final int accessibility_custom_action_2 = 0x7f09002b;

	public static final int accessibility_custom_action_20 = 0x7f09002c;

	public static final int accessibility_custom_action_21 = 0x7f09002d;

	public static final int accessibility_custom_action_22 = 0x7f09002e;

	public static final int accessibility_custom_action_23 = 0x7f09002f;

	public static final int accessibility_custom_action_24 = 0x7f090030;

	public static final int accessibility_custom_action_25 = 0x7f090031;

	public static final int accessibility_custom_action_26 = 0x7f090032;

	public static final int accessibility_custom_action_27 = 0x7f090033;

	public static final int accessibility_custom_action_28 = 0x7f090034;

	public static final int accessibility_custom_action_29 = 0x7f090035;

	public static final int accessibility_custom_action_3 = 0x7f090036;

	public static final int accessibility_custom_action_30 = 0x7f090037;

	public static final int accessibility_custom_action_31 = 0x7f090038;

	public static final int accessibility_custom_action_4 = 0x7f090039;

	public static final int accessibility_custom_action_5 = 0x7f09003a;

	public static final int accessibility_custom_action_6 = 0x7f09003b;

	public static final int accessibility_custom_action_7 = 0x7f09003c;

	public static final int accessibility_custom_action_8 = 0x7f09003d;

	public static final int accessibility_custom_action_9 = 0x7f09003e;

	/**
	 * The digit '0' (0x30) sorts before '_' (0x5F), so action0 takes 0x7f09003f just ahead of
	 * action_ad at 0x7f090040.
	 */
	public static final int action0 = 0x7f09003f;

	public static final int action_ad = 0x7f090040;

	public static final int action_bar = 0x7f090041;

	public static final int action_bar_activity_content = 0x7f090042;

	public static final int action_bar_container = 0x7f090043;

	public static final int action_bar_root = 0x7f090044;

	public static final int action_bar_spinner = 0x7f090045;

	public static final int action_bar_subtitle = 0x7f090046;

	public static final int action_bar_title = 0x7f090047;

	public static final int action_call = 0x7f090048;

	public static final int action_container = 0x7f090049;

	public static final int action_context_bar = 0x7f09004a;

	public static final int action_divider = 0x7f09004b;

	public static final int action_image = 0x7f09004c;

	public static final int action_info = 0x7f09004d;

	public static final int action_menu_divider = 0x7f09004e;

	public static final int action_menu_presenter = 0x7f09004f;

	public static final int action_mode_bar = 0x7f090050;

	public static final int action_mode_bar_stub = 0x7f090051;

	public static final int action_mode_close_button = 0x7f090052;

	public static final int action_text = 0x7f090053;

	public static final int actions = 0x7f090054;

	public static final int activity_chatroom = 0x7f090055;

	public static final int activity_chatroom_list = 0x7f090056;

	public static final int activity_chooser_view_content = 0x7f090057;

	public static final int activity_init = 0x7f090058;

	public static final int actual_content = 0x7f090059;

	public static final int add = 0x7f09005a;

	public static final int adjust_height = 0x7f09005b;

	public static final int adjust_width = 0x7f09005c;

	public static final int admobView = 0x7f09005d;

	public static final int alertTitle = 0x7f09005e;

	public static final int all = 0x7f09005f;

	public static final int always = 0x7f090060;

	public static final int appBarLayout = 0x7f090061;

	public static final int async = 0x7f090062;

	public static final int auto = 0x7f090063;

	public static final int automatic = 0x7f090064;

	public static final int beers = 0x7f090065;

	public static final int beers_icon = 0x7f090066;

	public static final int beginning = 0x7f090067;

	public static final int blocking = 0x7f090068;

	public static final int bottom = 0x7f090069;

	public static final int box_count = 0x7f09006a;

	public static final int browser_actions_header_text = 0x7f09006b;

	public static final int browser_actions_menu_item_icon = 0x7f09006c;

	public static final int browser_actions_menu_item_text = 0x7f09006d;

	public static final int browser_actions_menu_items = 0x7f09006e;

	public static final int browser_actions_menu_view = 0x7f09006f;

	public static final int btn_back = 0x7f090070;

	public static final int button = 0x7f090071;

	public static final int buttonPanel = 0x7f090072;

	public static final int call_dialog = 0x7f090073;

	public static final int call_dialog_title = 0x7f090074;

	public static final int call_dialog_title_loading = 0x7f090075;

	public static final int cancel_action = 0x7f090076;

	public static final int cancel_button = 0x7f090077;

	public static final int cancel_button_fl = 0x7f090078;

	public static final int center = 0x7f090079;

	public static final int centerCrop = 0x7f09007a;

	public static final int centerInside = 0x7f09007b;

	public static final int center_horizontal = 0x7f09007c;

	public static final int center_vertical = 0x7f09007d;

	public static final int check_dialog_profile_gender_age_location = 0x7f09007e;

	public static final int check_dialog_profile_nickname = 0x7f09007f;

	public static final int check_dialog_title = 0x7f090080;

	public static final int checkbox = 0x7f090081;

	public static final int checked = 0x7f090082;

	public static final int chronometer = 0x7f090083;

	public static final int clip_horizontal = 0x7f090084;

	public static final int clip_vertical = 0x7f090085;

	public static final int closeIaaDialogTextView = 0x7f090086;

	public static final int collapseActionView = 0x7f090087;

	public static final int com_facebook_body_frame = 0x7f090088;

	public static final int com_facebook_button_xout = 0x7f090089;

	public static final int com_facebook_device_auth_instructions = 0x7f09008a;

	public static final int com_facebook_fragment_container = 0x7f09008b;

	public static final int com_facebook_login_fragment_progress_bar = 0x7f09008c;

	public static final int com_facebook_smart_instructions_0 = 0x7f09008d;

	public static final int com_facebook_smart_instructions_or = 0x7f09008e;

	public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 0x7f09008f;

	public static final int com_facebook_tooltip_bubble_view_text_body = 0x7f090090;

	public static final int com_facebook_tooltip_bubble_view_top_pointer = 0x7f090091;

	public static final int confirmation_code = 0x7f090092;

	public static final int container = 0x7f090093;

	public static final int content = 0x7f090094;

	public static final int contentPanel = 0x7f090095;

	public static final int coordinator = 0x7f090096;

	public static final int cropImageView = 0x7f090097;

	public static final int crop_image_menu_crop = 0x7f090098;

	public static final int crop_image_menu_flip = 0x7f090099;

	public static final int crop_image_menu_flip_horizontally = 0x7f09009a;

	public static final int crop_image_menu_flip_vertically = 0x7f09009b;

	public static final int crop_image_menu_rotate_left = 0x7f09009c;

	public static final int crop_image_menu_rotate_right = 0x7f09009d;

	public static final int custom = 0x7f09009e;

	public static final int customPanel = 0x7f09009f;

	public static final int dark = 0x7f0900a0;

	public static final int dddd = 0x7f0900a1;

	public static final int decor_content_parent = 0x7f0900a2;

	public static final int default_activity_button = 0x7f0900a3;

	public static final int design_bottom_sheet = 0x7f0900a4;

	public static final int design_menu_item_action_area = 0x7f0900a5;

	public static final int design_menu_item_action_area_stub = 0x7f0900a6;

	public static final int design_menu_item_text = 0x7f0900a7;

	public static final int design_navigation_view = 0x7f0900a8;

	public static final int dialog_button = 0x7f0900a9;

	public static final int disableHome = 0x7f0900aa;

	public static final int display_always = 0x7f0900ab;

	public static final int edit_query = 0x7f0900ac;

	public static final int end = 0x7f0900ad;

	public static final int end_padder = 0x7f0900ae;

	public static final int enterAlways = 0x7f0900af;

	public static final int enterAlwaysCollapsed = 0x7f0900b0;

	public static final int exitUntilCollapsed = 0x7f0900b1;

	public static final int exo_artwork = 0x7f0900b2;

	public static final int exo_content_frame = 0x7f0900b3;

	public static final int exo_controller_placeholder = 0x7f0900b4;

	public static final int exo_duration = 0x7f0900b5;

	public static final int exo_ffwd = 0x7f0900b6;

	public static final int exo_next = 0x7f0900b7;

	public static final int exo_overlay = 0x7f0900b8;

	public static final int exo_pause = 0x7f0900b9;

	public static final int exo_play = 0x7f0900ba;

	public static final int exo_position = 0x7f0900bb;

	public static final int exo_prev = 0x7f0900bc;

	public static final int exo_progress = 0x7f0900bd;

	public static final int exo_rew = 0x7f0900be;

	public static final int exo_shutter = 0x7f0900bf;

	public static final int exo_subtitles = 0x7f0900c0;

	public static final int expand_activities_button = 0x7f0900c1;

	public static final int expanded_menu = 0x7f0900c2;

	public static final int faq_message = 0x7f0900c3;

	public static final int fill = 0x7f0900c4;

	public static final int fill_horizontal = 0x7f0900c5;

	public static final int fill_vertical = 0x7f0900c6;

	public static final int filled = 0x7f0900c7;

	public static final int fit = 0x7f0900c8;

	public static final int fitCenter = 0x7f0900c9;

	public static final int fixed = 0x7f0900ca;

	public static final int fixed_height = 0x7f0900cb;

	public static final int fixed_width = 0x7f0900cc;

	public static final int forever = 0x7f0900cd;

	public static final int fragment_container_view_tag = 0x7f0900ce;

	public static final int ghost_view = 0x7f0900cf;

	public static final int group_divider = 0x7f0900d0;

	public static final int home = 0x7f0900d1;

	public static final int homeAsUp = 0x7f0900d2;

	public static final int iaaDialogHeaderRelativeLayout = 0x7f0900d3;

	public static final int iaaDialogHeaderTextView = 0x7f0900d4;

	public static final int iaaWebView = 0x7f0900d5;

	public static final int iabWaitingText = 0x7f0900d6;

	public static final int icon = 0x7f0900d7;

	public static final int icon_group = 0x7f0900d8;

	public static final int icon_only = 0x7f0900d9;

	public static final int iconics_tag_id = 0x7f0900da;

	public static final int ifRoom = 0x7f0900db;

	public static final int image = 0x7f0900dc;

	public static final int info = 0x7f0900dd;

	public static final int inline = 0x7f0900de;

	public static final int italic = 0x7f0900df;

	public static final int item_touch_helper_previous_elevation = 0x7f0900e0;

	/**
	 * The value directly after this one, 0x7f0900e2, does not belong to the next declared field,
	 * iv_big. It is held by iv_facebook, declared four lines further down.
	 */
	public static final int iv = 0x7f0900e1;

	/**
	 * iv_big, iv_big_background and iv_close_ad hold 0x7f0900e3, 0x7f0900e4 and 0x7f0900e5. This
	 * is one of the two stretches where the value order does not match the declaration order,
	 * because 0x7f0900e2 is held by iv_facebook below.
	 */
	public static final int iv_big = 0x7f0900e3;

	public static final int iv_big_background = 0x7f0900e4;

	public static final int iv_close_ad = 0x7f0900e5;

	/**
	 * iv_facebook fills the 0x7f0900e2 slot between the values of iv and iv_big. Code that assumes
	 * the declaration order equals the value order, for example by scanning for the field whose
	 * value comes next, will step from iv to this field rather than to iv_big.
	 */
	public static final int iv_facebook = 0x7f0900e2;

	/**
	 * Numbering is back in step with the name order here: iv_privacy at 0x7f0900e6 follows
	 * iv_close_ad at 0x7f0900e5.
	 */
	public static final int iv_privacy = 0x7f0900e6;

	public static final int labeled = 0x7f0900e7;

	public static final int large = 0x7f0900e8;

	public static final int largeLabel = 0x7f0900e9;

	public static final int left = 0x7f0900ea;

	public static final int light = 0x7f0900eb;

	public static final int line1 = 0x7f0900ec;

	public static final int line3 = 0x7f0900ed;

	public static final int listMode = 0x7f0900ee;

	public static final int list_item = 0x7f0900ef;

	public static final int ll = 0x7f0900f0;

	public static final int masked = 0x7f0900f1;

	public static final int media_actions = 0x7f0900f2;

	public static final int message = 0x7f0900f3;

	public static final int middle = 0x7f0900f4;

	public static final int mini = 0x7f0900f5;

	public static final int mtrl_child_content_container = 0x7f0900f6;

	public static final int mtrl_internal_children_alpha_tag = 0x7f0900f7;

	public static final int multiply = 0x7f0900f8;

	public static final int my_call_to_action = 0x7f0900f9;

	/**
	 * From here to native_ad_title_tv the names sorted together hold two separate runs of values.
	 * The names native_ad_action_tv, native_ad_large_image_iv, native_ad_privacy_iv,
	 * native_ad_sponsored_tv, native_ad_star_ll, native_ad_text_tv and native_ad_title_tv take
	 * 0x7f0900fa through 0x7f090100, in that order. The other ten native_ad names take 0x7f090101
	 * through 0x7f09010a, also in their own name order.
	 */
	public static final int native_ad_action_tv = 0x7f0900fa;

	/**
	 * native_ad_icon_image opens the second run at 0x7f090101, one past native_ad_title_tv
	 * (0x7f090100), even though it is declared long before that field.
	 */
	public static final int native_ad_icon_image = 0x7f090101;

	/**
	 * native_ad_large_image_iv is 0x7f0900fb, the second value of the first run, right after
	 * native_ad_action_tv at 0x7f0900fa.
	 */
	public static final int native_ad_large_image_iv = 0x7f0900fb;

	public static final int native_ad_ll = 0x7f090102;

	public static final int native_ad_main_image = 0x7f090103;

	public static final int native_ad_main_image_rl = 0x7f090104;

	public static final int native_ad_privacy_image_view = 0x7f090105;

	/**
	 * native_ad_privacy_iv (0x7f0900fc) and native_ad_privacy_image_view (0x7f090105), declared
	 * next to each other, are distinct values from different runs. One cannot stand in for the
	 * other in a comparison or switch case.
	 */
	public static final int native_ad_privacy_iv = 0x7f0900fc;

	public static final int native_ad_rl = 0x7f090106;

	public static final int native_ad_sponsored_textView = 0x7f090107;

	/**
	 * native_ad_sponsored_tv is 0x7f0900fd, while the neighbouring native_ad_sponsored_textView is
	 * 0x7f090107. As with the privacy pair, the two similar names are not interchangeable.
	 */
	public static final int native_ad_sponsored_tv = 0x7f0900fd;

	public static final int native_ad_star_ll = 0x7f0900fe;

	public static final int native_ad_text = 0x7f090108;

	public static final int native_ad_text_tv = 0x7f0900ff;

	public static final int native_ad_title = 0x7f090109;

	public static final int native_ad_title_rl = 0x7f09010a;

	/**
	 * native_ad_title_tv ends the first run at 0x7f090100, directly below native_ad_icon_image at
	 * 0x7f090101. That is why the first run's seven values all sit below the second run's ten.
	 */
	public static final int native_ad_title_tv = 0x7f090100;

	/**
	 * Numbering returns to name order here: 0x7f09010b is one past native_ad_title_rl
	 * (0x7f09010a), the highest value of the second native_ad run.
	 */
	public static final int navigation_header_container = 0x7f09010b;

	public static final int never = 0x7f09010c;

	public static final int never_display = 0x7f09010d;

	public static final int none = 0x7f09010e;

	public static final int normal = 0x7f09010f;

	public static final int notification_background = 0x7f090110;

	public static final int notification_main_column = 0x7f090111;

	public static final int notification_main_column_container = 0x7f090112;

	public static final int off = 0x7f090113;

	public static final int ok_button = 0x7f090114;

	public static final int on = 0x7f090115;

	public static final int onTouch = 0x7f090116;

	public static final int open_graph = 0x7f090117;

	public static final int os_bgimage_notif_bgimage = 0x7f090118;

	public static final int os_bgimage_notif_bgimage_align_layout = 0x7f090119;

	public static final int os_bgimage_notif_bgimage_right_aligned = 0x7f09011a;

	public static final int os_bgimage_notif_body = 0x7f09011b;

	public static final int os_bgimage_notif_title = 0x7f09011c;

	public static final int outline = 0x7f09011d;

	public static final int oval = 0x7f09011e;

	public static final int page = 0x7f09011f;

	public static final int parallax = 0x7f090120;

	public static final int parentPanel = 0x7f090121;

	public static final int parent_matrix = 0x7f090122;

	public static final int pin = 0x7f090123;

	public static final int privacyLl = 0x7f090124;

	/**
	 * progressBar (0x7f090125) and progress_bar (0x7f090126) are separate constants with different
	 * values. An id compared against one will not equal the other.
	 */
	public static final int progressBar = 0x7f090125;

	public static final int progress_bar = 0x7f090126;

	public static final int progress_circular = 0x7f090127;

	public static final int progress_horizontal = 0x7f090128;

	public static final int radio = 0x7f090129;

	public static final int radioGroupLl = 0x7f09012a;

	public static final int rectangle = 0x7f09012b;

	public static final int right = 0x7f09012c;

	public static final int right_icon = 0x7f09012d;

	public static final int right_side = 0x7f09012e;

	public static final int rl = 0x7f09012f;

	public static final int rl_center = 0x7f090130;

	public static final int rl_close = 0x7f090131;

	public static final int rl_container = 0x7f090132;

	public static final int root = 0x7f090133;

	public static final int save_image_matrix = 0x7f090134;

	public static final int save_non_transition_alpha = 0x7f090135;

	public static final int save_scale_type = 0x7f090136;

	public static final int screen = 0x7f090137;

	public static final int scroll = 0x7f090138;

	public static final int scrollIndicatorDown = 0x7f090139;

	public static final int scrollIndicatorUp = 0x7f09013a;

	public static final int scrollView = 0x7f09013b;

	public static final int scrollable = 0x7f09013c;

	public static final int search_badge = 0x7f09013d;

	public static final int search_bar = 0x7f09013e;

	public static final int search_button = 0x7f09013f;

	public static final int search_close_btn = 0x7f090140;

	public static final int search_edit_frame = 0x7f090141;

	public static final int search_go_btn = 0x7f090142;

	public static final int search_mag_icon = 0x7f090143;

	public static final int search_plate = 0x7f090144;

	public static final int search_src_text = 0x7f090145;

	public static final int search_voice_btn = 0x7f090146;

	public static final int select_dialog_listview = 0x7f090147;

	public static final int selected = 0x7f090148;

	public static final int shortcut = 0x7f090149;

	public static final int showCustom = 0x7f09014a;

	public static final int showHome = 0x7f09014b;

	public static final int showTitle = 0x7f09014c;

	public static final int small = 0x7f09014d;

	public static final int smallLabel = 0x7f09014e;

	public static final int snackbar_action = 0x7f09014f;

	public static final int snackbar_text = 0x7f090150;

	public static final int snap = 0x7f090151;

	public static final int snapMargins = 0x7f090152;

	public static final int spacer = 0x7f090153;

	public static final int special_effects_controller_view_tag = 0x7f090154;

	public static final int spin_kit = 0x7f090155;

	public static final int split_action_bar = 0x7f090156;

	public static final int src_atop = 0x7f090157;

	public static final int src_in = 0x7f090158;

	public static final int src_over = 0x7f090159;

	public static final int standard = 0x7f09015a;

	public static final int start = 0x7f09015b;

	public static final int status_bar_latest_event_content = 0x7f09015c;

	public static final int stretch = 0x7f09015d;

	public static final int submenuarrow = 0x7f09015e;

	public static final int submit_area = 0x7f09015f;

	public static final int surface_view = 0x7f090160;

	public static final int tabMode = 0x7f090161;

	public static final int tag_accessibility_actions = 0x7f090162;

	public static final int tag_accessibility_clickable_spans = 0x7f090163;

	public static final int tag_accessibility_heading = 0x7f090164;

	public static final int tag_accessibility_pane_title = 0x7f090165;

	public static final int tag_screen_reader_focusable = 0x7f090166;

	public static final int tag_transition_group = 0x7f090167;

	public static final int tag_unhandled_key_event_manager = 0x7f090168;

	public static final int tag_unhandled_key_listeners = 0x7f090169;

	/**
	 * text, text2 and textBold run 0x7f09016a to 0x7f09016c because the digit '2' (0x32) sorts
	 * before uppercase 'B' (0x42).
	 */
	public static final int text = 0x7f09016a;

	public static final int text2 = 0x7f09016b;

	public static final int textBold = 0x7f09016c;

	public static final int textSpacerNoButtons = 0x7f09016d;

	public static final int textSpacerNoTitle = 0x7f09016e;

	public static final int textStart = 0x7f09016f;

	public static final int text_input_password_toggle = 0x7f090170;

	public static final int textinput_counter = 0x7f090171;

	public static final int textinput_error = 0x7f090172;

	public static final int textinput_helper_text = 0x7f090173;

	public static final int texture_view = 0x7f090174;

	public static final int time = 0x7f090175;

	public static final int title = 0x7f090176;

	public static final int titleDividerNoCustom = 0x7f090177;

	public static final int titleLl = 0x7f090178;

	public static final int title_template = 0x7f090179;

	public static final int toolbar = 0x7f09017a;

	public static final int top = 0x7f09017b;

	public static final int topPanel = 0x7f09017c;

	public static final int touch_outside = 0x7f09017d;

	public static final int transition_current_scene = 0x7f09017e;

	public static final int transition_layout_save = 0x7f09017f;

	public static final int transition_position = 0x7f090180;

	public static final int transition_scene_layoutid_cache = 0x7f090181;

	public static final int transition_transform = 0x7f090182;

	public static final int tv_action_only_can_be_clicked = 0x7f090183;

	public static final int tv_body = 0x7f090184;

	public static final int tv_title = 0x7f090185;

	public static final int twistedEgg = 0x7f090186;

	public static final int uiAccept = 0x7f090187;

	public static final int uiAdInfoRl = 0x7f090188;

	public static final int uiAddFriend = 0x7f090189;

	public static final int uiAddFriendAction = 0x7f09018a;

	public static final int uiAddPhoto = 0x7f09018b;

	public static final int uiAdsActionBtnCover = 0x7f09018c;

	public static final int uiAdsClose = 0x7f09018d;

	/**
	 * The suffix 10 sorts between 1 and 2 here as well, giving uiAdsCloseFingerTest1 = 0x7f09018e,
	 * …Test10 = 0x7f09018f, …Test2 = 0x7f090190 up to …Test9 = 0x7f090197. Computing
	 * uiAdsCloseFingerTest1 + (n - 1) lands on the field with suffix n only for n = 1. For n = 2
	 * it yields Test10.
	 */
	public static final int uiAdsCloseFingerTest1 = 0x7f09018e;

	public static final int uiAdsCloseFingerTest10 = 0x7f09018f;

	public static final int uiAdsCloseFingerTest2 = 0x7f090190;

	public static final int uiAdsCloseFingerTest3 = 0x7f090191;

	public static final int uiAdsCloseFingerTest4 = 0x7f090192;

	public static final int uiAdsCloseFingerTest5 = 0x7f090193;

	public static final int uiAdsCloseFingerTest6 = 0x7f090194;

	public static final int uiAdsCloseFingerTest7 = 0x7f090195;

	public static final int uiAdsCloseFingerTest8 = 0x7f090196;

	public static final int uiAdsCloseFingerTest9 = 0x7f090197;

	public static final int uiAdsRl = 0x7f090198;

	public static final int uiAge = 0x7f090199;

	public static final int uiAgeAndGenderAndDistance = 0x7f09019a;

	public static final int uiAgeGender = 0x7f09019b;

	public static final int uiAgeLabel = 0x7f09019c;

	public static final int uiAgeLl = 0x7f09019d;

	public static final int uiAgeRange = 0x7f09019e;

	public static final int uiAgeRangeText = 0x7f09019f;

	public static final int uiAgeRl = 0x7f0901a0;

	public static final int uiAnnouncement = 0x7f0901a1;

	public static final int uiAnnouncementLl = 0x7f0901a2;

	public static final int uiAnswer0 = 0x7f0901a3;

	public static final int uiAnswer1 = 0x7f0901a4;

	public static final int uiAnswerQuestion = 0x7f0901a5;

	public static final int uiBackgroundLl = 0x7f0901a6;

	public static final int uiBanText = 0x7f0901a7;

	public static final int uiBeers = 0x7f0901a8;

	public static final int uiBeersAndAdRl = 0x7f0901a9;

	public static final int uiBoard = 0x7f0901aa;

	public static final int uiBossImageView = 0x7f0901ab;

	public static final int uiBossTitle = 0x7f0901ac;

	public static final int uiBossView = 0x7f0901ad;

	public static final int uiBtnsSet = 0x7f0901ae;

	public static final int uiButton = 0x7f0901af;

	/**
	 * uiBuyDiamondTv1 through uiBuyDiamondTv4 are consecutive, 0x7f0901b0 to 0x7f0901b3, and so
	 * are uiBuyDisDiamondRl1 to Rl4 (0x7f0901b4 to 0x7f0901b7). Each set has fewer than ten
	 * members, so string order and numeric suffix order agree within it.
	 */
	public static final int uiBuyDiamondTv1 = 0x7f0901b0;

	public static final int uiBuyDiamondTv2 = 0x7f0901b1;

	public static final int uiBuyDiamondTv3 = 0x7f0901b2;

	public static final int uiBuyDiamondTv4 = 0x7f0901b3;

	public static final int uiBuyDisDiamondRl1 = 0x7f0901b4;

	public static final int uiBuyDisDiamondRl2 = 0x7f0901b5;

	public static final int uiBuyDisDiamondRl3 = 0x7f0901b6;

	public static final int uiBuyDisDiamondRl4 = 0x7f0901b7;

	public static final int uiCallState = 0x7f0901b8;

	public static final int uiCallToAction = 0x7f0901b9;

	public static final int uiCallToBoth = 0x7f0901ba;

	public static final int uiCallToFemale = 0x7f0901bb;

	public static final int uiCallToGender = 0x7f0901bc;

	public static final int uiCallToMale = 0x7f0901bd;

	public static final int uiCancel = 0x7f0901be;

	public static final int uiChat = 0x7f0901bf;

	public static final int uiChatroom = 0x7f0901c0;

	public static final int uiChatroomFriendNameStatusRl = 0x7f0901c1;

	public static final int uiChatroomFriendNickname = 0x7f0901c2;

	public static final int uiChatroomFriendOnline = 0x7f0901c3;

	public static final int uiChatroomHint = 0x7f0901c4;

	public static final int uiChatroomLastMessage = 0x7f0901c5;

	public static final int uiChatroomLastMessageTime = 0x7f0901c6;

	public static final int uiChatroomListTitle = 0x7f0901c7;

	public static final int uiChatroomStatus = 0x7f0901c8;

	public static final int uiChatrooms = 0x7f0901c9;

	public static final int uiClosed = 0x7f0901ca;

	public static final int uiClosedCountDown = 0x7f0901cb;

	public static final int uiClosedRl = 0x7f0901cc;

	public static final int uiClosedText = 0x7f0901cd;

	public static final int uiCoin = 0x7f0901ce;

	public static final int uiCoinDiamondLl = 0x7f0901cf;

	public static final int uiCoinTextView = 0x7f0901d0;

	public static final int uiConstellations = 0x7f0901d1;

	public static final int uiConstellationsLabel = 0x7f0901d2;

	public static final int uiConstellationsRl = 0x7f0901d3;

	public static final int uiCostDownDesc0 = 0x7f0901d4;

	public static final int uiCostDownDesc1 = 0x7f0901d5;

	public static final int uiCostDownDesc2 = 0x7f0901d6;

	public static final int uiCountDownText = 0x7f0901d7;

	public static final int uiCountDownTimeText = 0x7f0901d8;

	public static final int uiCountDownTitle = 0x7f0901d9;

	public static final int uiCreatedAt = 0x7f0901da;

	public static final int uiDarkScreenSwitch = 0x7f0901db;

	public static final int uiDecorator = 0x7f0901dc;

	public static final int uiDeletedFrdsDesc = 0x7f0901dd;

	public static final int uiDeletedFrdsRecyclerView = 0x7f0901de;

	public static final int uiDeletedFrdsTitle = 0x7f0901df;

	public static final int uiDetail = 0x7f0901e0;

	/**
	 * uiDiamond1 to uiDiamond4 are 0x7f0901e1 to 0x7f0901e4. The digits sort before 'A', so
	 * uiDiamondAmountTv1 follows at 0x7f0901e5 rather than preceding them.
	 */
	public static final int uiDiamond1 = 0x7f0901e1;

	public static final int uiDiamond2 = 0x7f0901e2;

	public static final int uiDiamond3 = 0x7f0901e3;

	public static final int uiDiamond4 = 0x7f0901e4;

	public static final int uiDiamondAmountTv1 = 0x7f0901e5;

	public static final int uiDiamondAmountTv2 = 0x7f0901e6;

	public static final int uiDiamondAmountTv3 = 0x7f0901e7;

	public static final int uiDiamondAmountTv4 = 0x7f0901e8;

	public static final int uiDiamondDiscountAmount1 = 0x7f0901e9;

	public static final int uiDiamondRl = 0x7f0901ea;

	public static final int uiDiamondRl1 = 0x7f0901eb;

	public static final int uiDiamondRl2 = 0x7f0901ec;

	public static final int uiDiamondRl3 = 0x7f0901ed;

	public static final int uiDiamondRl4 = 0x7f0901ee;

	public static final int uiDiamondTextView = 0x7f0901ef;

	public static final int uiDiamondTop = 0x7f0901f0;

	public static final int uiDiamondTopIcon = 0x7f0901f1;

	public static final int uiDiamondUnlock = 0x7f0901f2;

	/**
	 * uiDiamondsView (0x7f0901f3) comes after uiDiamondUnlock because lowercase 's' sorts after
	 * uppercase 'U'. The uiDis names follow it, since in "uiDi" + 'a' versus 'a' + … the
	 * comparison falls to 'a' < 's' only after uiDiamond*.
	 */
	public static final int uiDiamondsView = 0x7f0901f3;

	public static final int uiDisDiamondAmountTv1 = 0x7f0901f4;

	public static final int uiDisDiamondAmountTv2 = 0x7f0901f5;

	public static final int uiDisDiamondAmountTv3 = 0x7f0901f6;

	public static final int uiDisDiamondAmountTv4 = 0x7f0901f7;

	public static final int uiDiscountDateTv = 0x7f0901f8;

	public static final int uiDiscountDiamond8 = 0x7f0901f9;

	public static final int uiDiscountDiamondLl1 = 0x7f0901fa;

	public static final int uiDiscountDiamondLl2 = 0x7f0901fb;

	public static final int uiDiscountDiamondLl3 = 0x7f0901fc;

	public static final int uiDiscountDiamondLl4 = 0x7f0901fd;

	public static final int uiDiscountDiamondsView = 0x7f0901fe;

	public static final int uiDiscountHeaderText = 0x7f0901ff;

	public static final int uiDivider = 0x7f090200;

	public static final int uiDone = 0x7f090201;

	/**
	 * uiDot1, uiDot2 and uiDot3 are consecutive (0x7f090202 to 0x7f090204), and uiDotsLl follows
	 * at 0x7f090205 because the digits sort before 's'.
	 */
	public static final int uiDot1 = 0x7f090202;

	public static final int uiDot2 = 0x7f090203;

	public static final int uiDot3 = 0x7f090204;

	public static final int uiDotsLl = 0x7f090205;

	public static final int uiDream = 0x7f090206;

	public static final int uiDreamLabel = 0x7f090207;

	public static final int uiDreamRl = 0x7f090208;

	public static final int uiEditText = 0x7f090209;

	public static final int uiEightHour = 0x7f09020a;

	public static final int uiEmptyHint = 0x7f09020b;

	public static final int uiEmptyRl = 0x7f09020c;

	public static final int uiEmptySpace = 0x7f09020d;

	public static final int uiEmptyText = 0x7f09020e;

	public static final int uiEnqueueTitle = 0x7f09020f;

	public static final int uiExchangeEditText = 0x7f090210;

	public static final int uiExchangeText = 0x7f090211;

	public static final int uiExchangeTextButton = 0x7f090212;

	public static final int uiExit = 0x7f090213;

	public static final int uiExpiryTimeText = 0x7f090214;

	public static final int uiFacebook = 0x7f090215;

	public static final int uiFacebookLl = 0x7f090216;

	public static final int uiFacebookLogin = 0x7f090217;

	public static final int uiFacebookLoginButton = 0x7f090218;

	public static final int uiFemale = 0x7f090219;

	public static final int uiFindHeader = 0x7f09021a;

	public static final int uiFindNickname = 0x7f09021b;

	public static final int uiFreePointImageView = 0x7f09021c;

	public static final int uiFreePointRl = 0x7f09021d;

	public static final int uiFreePointText = 0x7f09021e;

	public static final int uiFriendInfo = 0x7f09021f;

	public static final int uiFriendQ = 0x7f090220;

	public static final int uiFriendStatus = 0x7f090221;

	public static final int uiFriendType = 0x7f090222;

	public static final int uiGender = 0x7f090223;

	public static final int uiGenderHint = 0x7f090224;

	public static final int uiGenderLabel = 0x7f090225;

	public static final int uiGenderLl = 0x7f090226;

	public static final int uiGenderRl = 0x7f090227;

	public static final int uiGetRewardTitle = 0x7f090228;

	public static final int uiGo = 0x7f090229;

	public static final int uiGoFbFansPageText = 0x7f09022a;

	public static final int uiGoGooglePlayText = 0x7f09022b;

	public static final int uiGoogleButton = 0x7f09022c;

	public static final int uiGooglePlay = 0x7f09022d;

	public static final int uiHangup = 0x7f09022e;

	public static final int uiHeader = 0x7f09022f;

	public static final int uiHeaderLl = 0x7f090230;

	public static final int uiHeaderText0 = 0x7f090231;

	public static final int uiHeaderText1 = 0x7f090232;

	public static final int uiHeaderText2 = 0x7f090233;

	public static final int uiHint = 0x7f090234;

	public static final int uiHistory = 0x7f090235;

	public static final int uiHistoryHeader = 0x7f090236;

	public static final int uiHistoryHint = 0x7f090237;

	public static final int uiHistoryRecyclerView = 0x7f090238;

	public static final int uiHobbies = 0x7f090239;

	public static final int uiHobbiesLabel = 0x7f09023a;

	public static final int uiHobbiesRl = 0x7f09023b;

	public static final int uiHotLl = 0x7f09023c;

	public static final int uiIabActivityRl = 0x7f09023d;

	public static final int uiIabHint = 0x7f09023e;

	public static final int uiIabOldText = 0x7f09023f;

	public static final int uiIabTextDesc = 0x7f090240;

	public static final int uiIabWaitingText = 0x7f090241;

	public static final int uiIcon = 0x7f090242;

	public static final int uiIconFb = 0x7f090243;

	public static final int uiIconTitleRl = 0x7f090244;

	public static final int uiImage = 0x7f090245;

	public static final int uiImgLeft = 0x7f090246;

	public static final int uiImgRight = 0x7f090247;

	public static final int uiInitTitle = 0x7f090248;

	public static final int uiInterestAge = 0x7f090249;

	public static final int uiInterestConstellation = 0x7f09024a;

	public static final int uiInterestDivider = 0x7f09024b;

	public static final int uiInterestGender = 0x7f09024c;

	public static final int uiInterestHeader = 0x7f09024d;

	public static final int uiInterestLl = 0x7f09024e;

	public static final int uiInterestLocation = 0x7f09024f;

	public static final int uiInterestMessage = 0x7f090250;

	public static final int uiInterestMessageLl = 0x7f090251;

	public static final int uiInterestNickname = 0x7f090252;

	public static final int uiInterestRecyclerView = 0x7f090253;

	public static final int uiInterestStatus = 0x7f090254;

	public static final int uiInterestText = 0x7f090255;

	public static final int uiInterestedByAge = 0x7f090256;

	public static final int uiInterestedByConstellation = 0x7f090257;

	public static final int uiInterestedByDivider = 0x7f090258;

	public static final int uiInterestedByGender = 0x7f090259;

	public static final int uiInterestedByHeader = 0x7f09025a;

	public static final int uiInterestedByLocation = 0x7f09025b;

	public static final int uiInterestedByNickname = 0x7f09025c;

	public static final int uiInterestedByRateText = 0x7f09025d;

	public static final int uiInterestedByStatus = 0x7f09025e;

	public static final int uiInterstitialButton = 0x7f09025f;

	public static final int uiIntroduction = 0x7f090260;

	public static final int uiIntroductionIcon = 0x7f090261;

	public static final int uiIntroductionLabel = 0x7f090262;

	public static final int uiIntroductionRl = 0x7f090263;

	public static final int uiIsVipView = 0x7f090264;

	public static final int uiJob = 0x7f090265;

	public static final int uiJobLabel = 0x7f090266;

	public static final int uiJobLl = 0x7f090267;

	public static final int uiLastMessage = 0x7f090268;

	public static final int uiLastOnlineTimeSwitch = 0x7f090269;

	public static final int uiLeaf = 0x7f09026a;

	public static final int uiLeave = 0x7f09026b;

	public static final int uiLeaveInfo = 0x7f09026c;

	public static final int uiLeft = 0x7f09026d;

	public static final int uiLocation = 0x7f09026e;

	public static final int uiLocationLabel = 0x7f09026f;

	public static final int uiLocationRl = 0x7f090270;

	public static final int uiLoginDoneText = 0x7f090271;

	public static final int uiLooks = 0x7f090272;

	public static final int uiLooksLabel = 0x7f090273;

	public static final int uiLooksRl = 0x7f090274;

	public static final int uiLoveType = 0x7f090275;

	public static final int uiMachine = 0x7f090276;

	public static final int uiMain = 0x7f090277;

	public static final int uiMainImage = 0x7f090278;

	public static final int uiMainRl = 0x7f090279;

	public static final int uiMainScrollView = 0x7f09027a;

	public static final int uiMale = 0x7f09027b;

	public static final int uiMatchChatroomNickname = 0x7f09027c;

	public static final int uiMatchChatroomProfile = 0x7f09027d;

	public static final int uiMatchChatroomStatus = 0x7f09027e;

	public static final int uiMatchHint = 0x7f09027f;

	public static final int uiMatchType = 0x7f090280;

	public static final int uiMessage = 0x7f090281;

	public static final int uiMessageButton = 0x7f090282;

	public static final int uiMessageContent = 0x7f090283;

	public static final int uiMessageDateTime = 0x7f090284;

	public static final int uiMessageEditText = 0x7f090285;

	public static final int uiMessageImage = 0x7f090286;

	public static final int uiMessageTime = 0x7f090287;

	public static final int uiMessages = 0x7f090288;

	public static final int uiModifyNickname = 0x7f090289;

	public static final int uiMore = 0x7f09028a;

	public static final int uiMute = 0x7f09028b;

	public static final int uiMuteImage = 0x7f09028c;

	public static final int uiMuteRl = 0x7f09028d;

	public static final int uiMuteToggleButton = 0x7f09028e;

	public static final int uiMyRating = 0x7f09028f;

	public static final int uiMyRatingBar = 0x7f090290;

	public static final int uiMyStatus = 0x7f090291;

	public static final int uiMyStatusRl = 0x7f090292;

	public static final int uiName = 0x7f090293;

	public static final int uiNew = 0x7f090294;

	public static final int uiNext = 0x7f090295;

	public static final int uiNickname = 0x7f090296;

	public static final int uiNicknameAndMute = 0x7f090297;

	public static final int uiNicknameLabel = 0x7f090298;

	public static final int uiNicknameRl = 0x7f090299;

	public static final int uiOff = 0x7f09029a;

	public static final int uiOfflineMatch = 0x7f09029b;

	public static final int uiOfflineMatchButton = 0x7f09029c;

	public static final int uiOfflineMatchHint = 0x7f09029d;

	public static final int uiOfflineMatchHintText = 0x7f09029e;

	public static final int uiOfflineMatchInfo = 0x7f09029f;

	public static final int uiOfflineMatchItemHeader = 0x7f0902a0;

	public static final int uiOfflineMatchRecyclerView = 0x7f0902a1;

	public static final int uiOfflineMatchText = 0x7f0902a2;

	public static final int uiOfflineMatchTitle = 0x7f0902a3;

	public static final int uiOk = 0x7f0902a4;

	public static final int uiOn = 0x7f0902a5;

	public static final int uiOneHour = 0x7f0902a6;

	/**
	 * uiOption0 to uiOption3 occupy 0x7f0902a7 to 0x7f0902aa without a gap, so uiOption0 + i
	 * matches uiOptioni for i from 0 to 3. uiOptions follows at 0x7f0902ab.
	 */
	public static final int uiOption0 = 0x7f0902a7;

	public static final int uiOption1 = 0x7f0902a8;

	public static final int uiOption2 = 0x7f0902a9;

	public static final int uiOption3 = 0x7f0902aa;

	public static final int uiOptions = 0x7f0902ab;

	public static final int uiPersonalQ = 0x7f0902ac;

	public static final int uiPersonality = 0x7f0902ad;

	public static final int uiPersonalityLabel = 0x7f0902ae;

	public static final int uiPersonalityRl = 0x7f0902af;

	public static final int uiPhoto = 0x7f0902b0;

	public static final int uiPhotoHint = 0x7f0902b1;

	public static final int uiPhotoRl = 0x7f0902b2;

	public static final int uiPointHelpText = 0x7f0902b3;

	public static final int uiPointIcon = 0x7f0902b4;

	public static final int uiPointRl = 0x7f0902b5;

	public static final int uiPointer = 0x7f0902b6;

	public static final int uiPostType = 0x7f0902b7;

	public static final int uiPriceNumber = 0x7f0902b8;

	public static final int uiPriceTitle = 0x7f0902b9;

	public static final int uiProfile = 0x7f0902ba;

	public static final int uiProfileClick = 0x7f0902bb;

	public static final int uiProfileIcon = 0x7f0902bc;

	public static final int uiProfileIconInChatroomList = 0x7f0902bd;

	public static final int uiProgressBar = 0x7f0902be;

	public static final int uiQuestion = 0x7f0902bf;

	/**
	 * The uiQuestion names interleave with their EditText, Label, Ll and Suggestion variants.
	 * uiQuestion0 is 0x7f0902c0 but uiQuestion1 is 0x7f0902c2 and uiQuestion2 is 0x7f0902c7, so
	 * the numbered questions are not one apart.
	 */
	public static final int uiQuestion0 = 0x7f0902c0;

	public static final int uiQuestion0EditText = 0x7f0902c1;

	public static final int uiQuestion1 = 0x7f0902c2;

	public static final int uiQuestion1EditText = 0x7f0902c3;

	public static final int uiQuestion1Label = 0x7f0902c4;

	public static final int uiQuestion1Ll = 0x7f0902c5;

	public static final int uiQuestion1Suggestion = 0x7f0902c6;

	public static final int uiQuestion2 = 0x7f0902c7;

	public static final int uiQuestion2Label = 0x7f0902c8;

	public static final int uiQuestion2Ll = 0x7f0902c9;

	public static final int uiQuestion2Suggestion = 0x7f0902ca;

	public static final int uiQuestionAnswers = 0x7f0902cb;

	public static final int uiQuestionHint = 0x7f0902cc;

	public static final int uiQuestionMatch = 0x7f0902cd;

	public static final int uiQuestionMatchLl = 0x7f0902ce;

	public static final int uiQuestionMatchRecyclerView = 0x7f0902cf;

	public static final int uiQueue = 0x7f0902d0;

	public static final int uiQueueLl = 0x7f0902d1;

	public static final int uiQueueStatus = 0x7f0902d2;

	public static final int uiRange = 0x7f0902d3;

	public static final int uiRateGooglePlayRl = 0x7f0902d4;

	public static final int uiRateResultText = 0x7f0902d5;

	public static final int uiRatingHint = 0x7f0902d6;

	public static final int uiRatingLl = 0x7f0902d7;

	public static final int uiRead = 0x7f0902d8;

	public static final int uiRecommendationAccept = 0x7f0902d9;

	public static final int uiRecommendationNickname = 0x7f0902da;

	public static final int uiRecommendationProfile = 0x7f0902db;

	public static final int uiRecommendationReject = 0x7f0902dc;

	public static final int uiRecommendationRl = 0x7f0902dd;

	public static final int uiRecommendationTitle = 0x7f0902de;

	public static final int uiRegret = 0x7f0902df;

	public static final int uiReject = 0x7f0902e0;

	public static final int uiRejectFriend = 0x7f0902e1;

	public static final int uiRelationLabel = 0x7f0902e2;

	public static final int uiRelationLl = 0x7f0902e3;

	public static final int uiRelations = 0x7f0902e4;

	public static final int uiRemoteUserStatus = 0x7f0902e5;

	public static final int uiReport = 0x7f0902e6;

	public static final int uiRewardedVideoButton = 0x7f0902e7;

	public static final int uiRight = 0x7f0902e8;

	public static final int uiRightEndBtn = 0x7f0902e9;

	public static final int uiRingSwitch = 0x7f0902ea;

	public static final int uiRoulette = 0x7f0902eb;

	public static final int uiSafe = 0x7f0902ec;

	public static final int uiSafeMode = 0x7f0902ed;

	public static final int uiSafeModeHint = 0x7f0902ee;

	public static final int uiSafeModeLabel = 0x7f0902ef;

	public static final int uiSafeModeOff = 0x7f0902f0;

	public static final int uiSafeModeOn = 0x7f0902f1;

	public static final int uiSafeModeRl = 0x7f0902f2;

	public static final int uiScamText = 0x7f0902f3;

	public static final int uiScrollView = 0x7f0902f4;

	public static final int uiSelectAgeLl = 0x7f0902f5;

	public static final int uiSendRl = 0x7f0902f6;

	public static final int uiServiceAvailableContainer = 0x7f0902f7;

	public static final int uiSetting = 0x7f0902f8;

	public static final int uiSettingListView = 0x7f0902f9;

	/**
	 * uiSettingQuestion0 to uiSettingQuestion2 are consecutive, 0x7f0902fa to 0x7f0902fc. They are
	 * unrelated in value to the uiQuestion0 to uiQuestion2 fields above.
	 */
	public static final int uiSettingQuestion0 = 0x7f0902fa;

	public static final int uiSettingQuestion1 = 0x7f0902fb;

	public static final int uiSettingQuestion2 = 0x7f0902fc;

	public static final int uiShowOriginal = 0x7f0902fd;

	public static final int uiSkillType = 0x7f0902fe;

	public static final int uiSnow = 0x7f0902ff;

	public static final int uiSpeakerImage = 0x7f090300;

	public static final int uiSpeakerRl = 0x7f090301;

	public static final int uiSpeakerToggleButton = 0x7f090302;

	public static final int uiSpecialEventCountDownTimer = 0x7f090303;

	public static final int uiSpecialEventImageView = 0x7f090304;

	public static final int uiSpecialEventLl = 0x7f090305;

	public static final int uiSpecialRecommendation = 0x7f090306;

	public static final int uiSpecialRecommendationAndMore = 0x7f090307;

	public static final int uiStartSubscribing = 0x7f090308;

	public static final int uiStarted = 0x7f090309;

	public static final int uiStatus = 0x7f09030a;

	public static final int uiSubDescRecyclerView = 0x7f09030b;

	public static final int uiSubDescText = 0x7f09030c;

	public static final int uiSubHasCanceledText = 0x7f09030d;

	public static final int uiSubIcon1 = 0x7f09030e;

	public static final int uiSubIcon2 = 0x7f09030f;

	public static final int uiSubIcon3 = 0x7f090310;

	public static final int uiSubIconsLl = 0x7f090311;

	/**
	 * uiSubLengthText0 to 2 (0x7f090312 to 0x7f090314) are followed by uiSubOption0 to 2
	 * (0x7f090315 to 0x7f090317), so a suffix offset from either base stays within its own set
	 * only for offsets 0 to 2.
	 */
	public static final int uiSubLengthText0 = 0x7f090312;

	public static final int uiSubLengthText1 = 0x7f090313;

	public static final int uiSubLengthText2 = 0x7f090314;

	public static final int uiSubOption0 = 0x7f090315;

	public static final int uiSubOption1 = 0x7f090316;

	public static final int uiSubOption2 = 0x7f090317;

	/**
	 * uiSubOptionBound0 to 3 run 0x7f090318 to 0x7f09031b. uiSubOptionBoundsLl takes 0x7f09031c
	 * before the uiSubOptionBtn names start at 0x7f09031d, because "Bound" sorts before "Btn" ('o'
	 * < 't').
	 */
	public static final int uiSubOptionBound0 = 0x7f090318;

	public static final int uiSubOptionBound1 = 0x7f090319;

	public static final int uiSubOptionBound2 = 0x7f09031a;

	public static final int uiSubOptionBound3 = 0x7f09031b;

	public static final int uiSubOptionBoundsLl = 0x7f09031c;

	public static final int uiSubOptionBtn0 = 0x7f09031d;

	public static final int uiSubOptionBtn1 = 0x7f09031e;

	public static final int uiSubOptionBtn2 = 0x7f09031f;

	public static final int uiSubOptionsLl = 0x7f090320;

	public static final int uiSubOrderedText = 0x7f090321;

	public static final int uiSubmit = 0x7f090322;

	public static final int uiSubscriptionView = 0x7f090323;

	public static final int uiTabIcon = 0x7f090324;

	public static final int uiTabText = 0x7f090325;

	public static final int uiTabs = 0x7f090326;

	public static final int uiTag = 0x7f090327;

	public static final int uiTags = 0x7f090328;

	public static final int uiText = 0x7f090329;

	public static final int uiTextWrapper = 0x7f09032a;

	public static final int uiThirtyMin = 0x7f09032b;

	public static final int uiTitle = 0x7f09032c;

	public static final int uiToolbar = 0x7f09032d;

	public static final int uiToolbarTitle = 0x7f09032e;

	public static final int uiTopBound = 0x7f09032f;

	/**
	 * uiTotalPriceText0 to 2 are 0x7f090330 to 0x7f090332. uiWeekValueText0 to 2 (0x7f090341 to
	 * 0x7f090343) and uiWeekValueTitle0 to 2 (0x7f090344 to 0x7f090346) are likewise three
	 * consecutive values each.
	 */
	public static final int uiTotalPriceText0 = 0x7f090330;

	public static final int uiTotalPriceText1 = 0x7f090331;

	public static final int uiTotalPriceText2 = 0x7f090332;

	public static final int uiTransparentBackground = 0x7f090333;

	public static final int uiTwentyHour = 0x7f090334;

	public static final int uiType = 0x7f090335;

	public static final int uiTypeLl = 0x7f090336;

	public static final int uiUserPoint = 0x7f090337;

	/**
	 * uiVIPMatch and uiVIPMatchText sort ahead of uiVersion because uppercase 'I' (0x49) has a
	 * lower code than lowercase 'e' (0x65). By the same rule, uiVipMatchHintForFirstTimeUser lands
	 * after uiViewPager.
	 */
	public static final int uiVIPMatch = 0x7f090338;

	public static final int uiVIPMatchText = 0x7f090339;

	public static final int uiVersion = 0x7f09033a;

	public static final int uiVibrateSwitch = 0x7f09033b;

	public static final int uiViewPager = 0x7f09033c;

	public static final int uiVipMatchHintForFirstTimeUser = 0x7f09033d;

	public static final int uiVoice = 0x7f09033e;

	public static final int uiWaitText = 0x7f09033f;

	public static final int uiWaitingNumber = 0x7f090340;

	public static final int uiWeekValueText0 = 0x7f090341;

	public static final int uiWeekValueText1 = 0x7f090342;

	public static final int uiWeekValueText2 = 0x7f090343;

	public static final int uiWeekValueTitle0 = 0x7f090344;

	public static final int uiWeekValueTitle1 = 0x7f090345;

	public static final int uiWeekValueTitle2 = 0x7f090346;

	public static final int uiWhiteBottom = 0x7f090347;

	public static final int uiWifeIcon = 0x7f090348;

	public static final int unchecked = 0x7f090349;

	public static final int uniform = 0x7f09034a;

	public static final int unknown = 0x7f09034b;

	public static final int unlabeled = 0x7f09034c;

	public static final int up = 0x7f09034d;

	public static final int useLogo = 0x7f09034e;

	public static final int view_offset_helper = 0x7f09034f;

	public static final int view_pager_indicator = 0x7f090350;

	public static final int view_tree_lifecycle_owner = 0x7f090351;

	public static final int view_tree_saved_state_registry_owner = 0x7f090352;

	public static final int view_tree_view_model_store_owner = 0x7f090353;

	public static final int visible = 0x7f090354;

	public static final int visible_removing_fragment_view_tag = 0x7f090355;

	public static final int wide = 0x7f090356;

	public static final int withText = 0x7f090357;

	/**
	 * wrap_content holds the largest value, 0x7f090358. With 0x7f090000 as the smallest and 857
	 * fields in all, the 857 values fill that range with no gaps.
	 */
	public static final int wrap_content = 0x7f090358;

	/**
	 * With this the only constructor and declared private, nothing outside the class can call new
	 * R$id(). Combined with the final class modifier, all access goes through the static fields
	 * above.
	 */
	private R$id() {}

}
