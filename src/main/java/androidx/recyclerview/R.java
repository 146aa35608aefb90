package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int fastScrollEnabled = 0x7f0301d6;

    public static final int fastScrollHorizontalThumbDrawable = 0x7f0301d7;

    public static final int fastScrollHorizontalTrackDrawable = 0x7f0301d8;

    public static final int fastScrollVerticalThumbDrawable = 0x7f0301d9;

    public static final int fastScrollVerticalTrackDrawable = 0x7f0301da;

    public static final int layoutManager = 0x7f030272;

    public static final int recyclerViewStyle = 0x7f0303b1;

    public static final int reverseLayout = 0x7f0303b8;

    public static final int spanCount = 0x7f030405;

    public static final int stackFromEnd = 0x7f030414;

    private attr() {}
  }

  public static final class dimen {
    public static final int fastscroll_default_thickness = 0x7f060096;

    public static final int fastscroll_margin = 0x7f060097;

    public static final int fastscroll_minimum_range = 0x7f060098;

    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0600a8;

    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0600a9;

    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0600aa;

    private dimen() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 0x7f080152;

    private id() {}
  }

  public static final class styleable {
    public static final int[] RecyclerView;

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

    static {
      int[] attrs = new int[12];
      attrs[0] = 16842948;
      attrs[1] = 16842987;
      attrs[2] = 16842993;
      attrs[3] = 2130903510;
      attrs[4] = 2130903511;
      attrs[5] = 2130903512;
      attrs[6] = 2130903513;
      attrs[7] = 2130903514;
      attrs[8] = 2130903666;
      attrs[9] = 2130903992;
      attrs[10] = 2130904069;
      attrs[11] = 2130904084;
      RecyclerView = attrs;
    }

    private styleable() {}
  }
}
