package com.zalnorex.widget;

public final class R {
    public static final class attr {
        public static final int layout_content=0x7f010011;
        public static final int closingHandle=0x7f010012;
        public static final int fontName=0x7f010013;
        public static final int angle=0x7f010014;
        public static final int pivot=0x7f010015;
        public static final int dividerWidth=0x7f010016;
        public static final int headerView=0x7f010018;
        public static final int listView=0x7f010017;
        public static final int lstsIndicatorColor=0x7f010019;
        public static final int lstsUnderlineColor=0x7f01001a;
        public static final int lstsDividerColor=0x7f01001b;
        public static final int lstsIndicatorHeight=0x7f01001c;
        public static final int lstsUnderlineHeight=0x7f01001d;
        public static final int lstsDividerPadding=0x7f01001e;
        public static final int lstsTabPaddingLeftRight=0x7f01001f;
        public static final int lstsScrollOffset=0x7f010020;
        public static final int lstsTabBackground=0x7f010021;
        public static final int lstsShouldExpand=0x7f010022;
        public static final int lstsTextAllCaps=0x7f010023;
        public static final int lstsAnimateListScroll=0x7f010024;
        public static final int ltiAnimateListScroll=0x7f010025;
        public static final int ltiCirclePageIndicatorStyle=0x7f010026;
        public static final int ltiIconPageIndicatorStyle=0x7f010027;
        public static final int ltiLinePageIndicatorStyle=0x7f010028;
        public static final int ltiTitlePageIndicatorStyle=0x7f010029;
        public static final int ltiTabPageIndicatorStyle=0x7f01002a;
        public static final int ltiUnderlinePageIndicatorStyle=0x7f01002b;
        public static final int indicatorColor=0x7f01002c;
        public static final int underlineColor=0x7f01002d;
        public static final int dividerColor=0x7f01002e;
        public static final int indicatorHeight=0x7f01002f;
        public static final int underlineHeight=0x7f010030;
        public static final int dividerPadding=0x7f010031;
        public static final int tabPaddingLeftRight=0x7f010032;
        public static final int scrollOffset=0x7f010033;
        public static final int tabBackground=0x7f010034;
        public static final int shouldExpand=0x7f010035;
        public static final int textAllCaps=0x7f010036;
    }
    public static final class color {
        public static final int background_tab_pressed=0x7f08000a;
        public static final int lsts_background_tab_pressed=0x7f080001;
        public static final int lti__bright_foreground_disabled_holo_light=0x7f080007;
        public static final int lti__bright_foreground_holo_light=0x7f080005;
        public static final int lti__light_theme=0x7f080045;
        public static final int vpi__background_holo_dark=0x7f080002;
        public static final int vpi__background_holo_light=0x7f080003;
        public static final int vpi__bright_foreground_disabled_holo_dark=0x7f080006;
        public static final int vpi__bright_foreground_holo_dark=0x7f080004;
        public static final int vpi__bright_foreground_inverse_holo_dark=0x7f080008;
        public static final int vpi__bright_foreground_inverse_holo_light=0x7f080009;
    }
    public static final class id {
        public static final int top=0x7f070001;
        public static final int bottom=0x7f070003;
        public static final int left=0x7f070000;
        public static final int right=0x7f070002;
    }
    public static final class drawable {
        public static final int psti__background_tab=0x7f02021e;
        public static final int lti__tab_unselected_holo=0x7f0201fa;
        public static final int lti__tab_unselected_focused_holo=0x7f0201f9;
        public static final int vpi__tab_indicator=0x7f020246;
        public static final int lti__tab_selected_pressed_holo=0x7f0201f8;
        public static final int lti__tab_selected_holo=0x7f0201f7;
        public static final int lti__tab_unselected_pressed_holo=0x7f0201fb;
        public static final int lti__tab_selected_focused_holo=0x7f0201f6;
    }
    public static final class layout {
        public static final int icm_menu_item=0x7f030096;
    }
    public static final class dimen {
        public static final int lti__category_visibility_offset=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f090002;
    }
    public static final class style {
        public static final int TextAppearance_ListTabIndicator=0x7f0a0003;
        public static final int Widget=0x7f0a0000;
        public static final int Widget_IconPageIndicator=0x7f0a0004;
        public static final int Widget_ListTabIndicator=0x7f0a0002;
    }
    public static final class styleable {
        public static final int ListTabIndicator_ltiAnimateListScroll=0x00000000;
        public static final int ListTabIndicator_ltiCirclePageIndicatorStyle=0x00000001;
        public static final int ListTabIndicator_ltiIconPageIndicatorStyle=0x00000002;
        public static final int ListTabIndicator_ltiLinePageIndicatorStyle=0x00000003;
        public static final int ListTabIndicator_ltiTabPageIndicatorStyle=0x00000005;
        public static final int ListTabIndicator_ltiTitlePageIndicatorStyle=0x00000004;
        public static final int ListTabIndicator_ltiUnderlinePageIndicatorStyle=0x00000006;
        public static final int[] ListTabIndicator={
            0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028,
            0x7f010029, 0x7f01002a, 0x7f01002b
        };
        public static final int PagerSlidingTabStrip_indicatorColor=0x00000000;
        public static final int PagerSlidingTabStrip_underlineColor=0x00000001;
        public static final int PagerSlidingTabStrip_dividerColor=0x00000002;
        public static final int PagerSlidingTabStrip_indicatorHeight=0x00000003;
        public static final int PagerSlidingTabStrip_underlineHeight=0x00000004;
        public static final int PagerSlidingTabStrip_dividerPadding=0x00000005;
        public static final int PagerSlidingTabStrip_tabPaddingLeftRight=0x00000006;
        public static final int PagerSlidingTabStrip_scrollOffset=0x00000007;
        public static final int PagerSlidingTabStrip_tabBackground=0x00000008;
        public static final int PagerSlidingTabStrip_shouldExpand=0x00000009;
        public static final int PagerSlidingTabStrip_textAllCaps=0x0000000a;
        public static final int[] PagerSlidingTabStrip={
            0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f,
            0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033,
            0x7f010034, 0x7f010035, 0x7f010036
        };
        public static final int ListSlidingTabStrip_lstsIndicatorColor=0x00000000;
        public static final int ListSlidingTabStrip_lstsUnderlineColor=0x00000001;
        public static final int ListSlidingTabStrip_lstsDividerColor=0x00000002;
        public static final int ListSlidingTabStrip_lstsIndicatorHeight=0x00000003;
        public static final int ListSlidingTabStrip_lstsUnderlineHeight=0x00000004;
        public static final int ListSlidingTabStrip_lstsDividerPadding=0x00000005;
        public static final int ListSlidingTabStrip_lstsTabPaddingLeftRight=0x00000006;
        public static final int ListSlidingTabStrip_lstsScrollOffset=0x00000007;
        public static final int ListSlidingTabStrip_lstsTabBackground=0x00000008;
        public static final int ListSlidingTabStrip_lstsShouldExpand=0x00000009;
        public static final int ListSlidingTabStrip_lstsTextAllCaps=0x0000000a;
        public static final int ListSlidingTabStrip_lstsAnimateListScroll=0x0000000b;
        public static final int[] ListSlidingTabStrip={
            0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
            0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
            0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024
        };
        public static final int ListHeaderScroller_listView=0x00000000;
        public static final int ListHeaderScroller_headerView=0x00000001;
        public static final int[] ListHeaderScroller={
            0x7f010017, 0x7f010018
        };
        public static final int Font_android_ellipsize=0x00000000;
        public static final int Font_angle=0x00000002;
        public static final int Font_fontName=0x00000001;
        public static final int Font_pivot=0x00000003;
        public static final int[] Font={
            0x010100ab, 0x7f010013, 0x7f010014, 0x7f010015
        };
        public static final int CustomSlidingContent_layout_content=0x00000000;
        public static final int[] CustomSlidingContent={
            0x7f010011
        };
        public static final int CustomSlidingDrawer_closingHandle=0x00000007;
        public static final int CustomSlidingDrawer_android_handle=0x00000004;
        public static final int CustomSlidingDrawer_android_content=0x00000005;
        public static final int CustomSlidingDrawer_android_allowSingleTap=0x00000003;
        public static final int CustomSlidingDrawer_android_animateOnClick=0x00000006;
        public static final int CustomSlidingDrawer_android_orientation=0x00000000;
        public static final int CustomSlidingDrawer_android_topOffset=0x00000002;
        public static final int CustomSlidingDrawer_android_bottomOffset=0x00000001;
        public static final int[] CustomSlidingDrawer={
            0x010100c4, 0x01010257, 0x01010258, 0x01010259,
            0x0101025a, 0x0101025b, 0x0101025c, 0x7f010012
        };
        public static final int HorizontalListView_android_divider=0x00000001;
        public static final int HorizontalListView_dividerWidth=0x00000003;
        public static final int HorizontalListView_android_fadingEdgeLength=0x00000000;
        public static final int HorizontalListView_android_requiresFadingEdge=0x00000002;
        public static final int[] HorizontalListView={
            0x010100e0, 0x01010129, 0x010103a5, 0x7f010016
        };
        public static final int ToggleImageButton_android_checked=0x00000000;
        public static final int[] ToggleImageButton={
            0x01010106
        };
    }
}
