package androidx.recyclerview;

public final class R {
    private R() {}

    /** Attributes that can be used with the RecyclerView. */
    public static final class attr {
        private attr() {}

        /** Controls whether fast scroll is enabled. */
        public static final int fastScrollEnabled = 0x7f030080;

        /** Drawable for the horizontal scroll bar thumb. */
        public static final int fastScrollHorizontalThumbDrawable = 0x7f030081;

        /** Drawable for the horizontal scroll bar track. */
        public static final int fastScrollHorizontalTrackDrawable = 0x7f030082;

        /** Drawable for the vertical scroll bar thumb. */
        public static final int fastScrollVerticalThumbDrawable = 0x7f030083;

        /** Drawable for the vertical scroll bar track. */
        public static final int fastScrollVerticalTrackDrawable = 0x7f030084;

        /** The LayoutManager associated with the RecyclerView. */
        public static final int layoutManager = 0x7f0300a4;
        /** Reverses the order of the items and scrolling direction. */
        public static final int reverseLayout = 0x7f0300d6;
        /** The number of columns in a grid. */
        public static final int spanCount = 0x7f0300e3;
        /** When set, the layout will start from the end of the list. */
        public static final int stackFromEnd = 0x7f0300e9;

        /**
         * If the application does not specify the RecyclerView style, this
         * style is used.
         */
        public static final int recyclerViewStyle = 0x7f0300d5;
    }
    /** Dimensions that can be used with the RecyclerView. */
    public static final class dimen {
        private dimen() {}

        /** Default width of the fast scroller. */
        public static final int fastscroll_default_thickness = 0x7f06005a;

        /** Margin around the fast scroller. */
        public static final int fastscroll_margin = 0x7f06005b;

        /** Minimum scrollbar range for which to show the fast scroller. */
        public static final int fastscroll_minimum_range = 0x7f06005c;

        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f060064;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f060065;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f060066;
    }

    /** Ids that can be used with the RecyclerView. */
    public static final class id {
        private id() {}

        public static final int item_touch_helper_previous_elevation = 0x7f080069;
    }

    /** Styles that can be used with the RecyclerView. */
    public static final class styleable {
        private styleable() {}

        /**
         * Attributes that can be specified with RecyclerView.
         *
         *
         * <p>This may also include a LinearLayoutManager's orientation.
         */
        public static final int[] RecyclerView = {
        0x010100c4,
        0x010100eb,
        0x010100f1,
        0x7f030080,
        0x7f030081,
        0x7f030082,
        0x7f030083,
        0x7f030084,
        0x7f0300a4,
        0x7f0300d6,
        0x7f0300e3,
        0x7f0300e9
        };
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
    }

}
