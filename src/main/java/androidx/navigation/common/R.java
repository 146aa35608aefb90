package androidx.navigation.common;

public final class R {
  private R() {}

  public static final class attr {
    public static final int action = 0x7f030002;

    public static final int argType = 0x7f03003c;

    public static final int destination = 0x7f030179;

    public static final int enterAnim = 0x7f0301ae;

    public static final int exitAnim = 0x7f0301b9;

    public static final int launchSingleTop = 0x7f03026e;

    public static final int mimeType = 0x7f030311;

    public static final int nullable = 0x7f030356;

    public static final int popEnterAnim = 0x7f030391;

    public static final int popExitAnim = 0x7f030392;

    public static final int popUpTo = 0x7f030393;

    public static final int popUpToInclusive = 0x7f030394;

    public static final int popUpToSaveState = 0x7f030395;

    public static final int restoreState = 0x7f0303b7;

    public static final int route = 0x7f0303bd;

    public static final int startDestination = 0x7f030416;

    public static final int uri = 0x7f0304ee;

    private attr() {}
  }

  public static final class styleable {
    public static final int[] NavAction;

    public static final int NavAction_android_id = 0;

    public static final int NavAction_destination = 1;

    public static final int NavAction_enterAnim = 2;

    public static final int NavAction_exitAnim = 3;

    public static final int NavAction_launchSingleTop = 4;

    public static final int NavAction_popEnterAnim = 5;

    public static final int NavAction_popExitAnim = 6;

    public static final int NavAction_popUpTo = 7;

    public static final int NavAction_popUpToInclusive = 8;

    public static final int NavAction_popUpToSaveState = 9;

    public static final int NavAction_restoreState = 10;

    public static final int[] NavArgument;

    public static final int NavArgument_android_defaultValue = 1;

    public static final int NavArgument_android_name = 0;

    public static final int NavArgument_argType = 2;

    public static final int NavArgument_nullable = 3;

    public static final int[] NavDeepLink;

    public static final int NavDeepLink_action = 1;

    public static final int NavDeepLink_android_autoVerify = 0;

    public static final int NavDeepLink_mimeType = 2;

    public static final int NavDeepLink_uri = 3;

    public static final int[] NavGraphNavigator;

    public static final int NavGraphNavigator_startDestination = 0;

    public static final int[] Navigator;

    public static final int Navigator_android_id = 1;

    public static final int Navigator_android_label = 0;

    public static final int Navigator_route = 2;

    static {
      int[] attrs = new int[11];
      attrs[0] = 16842960;
      attrs[1] = 2130903417;
      attrs[2] = 2130903470;
      attrs[3] = 2130903481;
      attrs[4] = 2130903662;
      attrs[5] = 2130903953;
      attrs[6] = 2130903954;
      attrs[7] = 2130903955;
      attrs[8] = 2130903956;
      attrs[9] = 2130903957;
      attrs[10] = 2130903991;
      NavAction = attrs;
      attrs = new int[4];
      attrs[0] = 16842755;
      attrs[1] = 16843245;
      attrs[2] = 2130903100;
      attrs[3] = 2130903894;
      NavArgument = attrs;
      attrs = new int[4];
      attrs[0] = 16844014;
      attrs[1] = 2130903042;
      attrs[2] = 2130903825;
      attrs[3] = 2130904302;
      NavDeepLink = attrs;
      attrs = new int[1];
      attrs[0] = 2130904086;
      NavGraphNavigator = attrs;
      attrs = new int[3];
      attrs[0] = 16842753;
      attrs[1] = 16842960;
      attrs[2] = 2130903997;
      Navigator = attrs;
    }

    private styleable() {}
  }
}
