package androidx.coordinatorlayout;

public final class R {
  private R() {
  }
  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f030068;
    public static int keylines = 0x7f0300a6;
    public static int layout_anchor = 0x7f0300aa;
    public static int layout_anchorGravity = 0x7f0300ab;
    public static int layout_behavior = 0x7f0300ac;
    public static int layout_dodgeInsetEdges = 0x7f0300ad;
    public static int layout_insetEdge = 0x7f0300ae;
    public static int layout_keyline = 0x7f0300af;
    public static int statusBarBackground = 0x7f0300f5;
    private attr() {
    }
  }
  public static final class id {
    public static int bottom = 0x7f080044;
    public static int end = 0x7f08005f;
    public static int left = 0x7f080072;
    public static int none = 0x7f080087;
    public static int right = 0x7f080093;
    public static int start = 0x7f0800b6;
    public static int top = 0x7f0800da;
    private id() {
    }
  }
  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f0f016d;
    private style() {
    }
  }
  public static final class styleable {
    public static int CoordinatorLayout_keylines = 0x00000000;
    public static int CoordinatorLayout_statusBarBackground = 0x00000001;
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
    public static int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
    public static int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
    public static int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
    public static int[] CoordinatorLayout = {
      0x7f0300a6, 0x7f0300f5
    };
    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f0300aa, 0x7f0300ab, 0x7f0300ac, 0x7f0300ad, 0x7f0300ae, 0x7f0300af
    };
    private styleable() {
    }
  }
}
